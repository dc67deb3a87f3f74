#!/bin/bash
# Starts the Eclipse 4.26 IDE workbench of the Debian packages with the XSL Editor plug-in.
#
#   scripts/start-workbench.sh [--install DIR] [--jar JAR] [--bundle PATH]... [-data WORKSPACE]
#                              [ECLIPSE ARGS...]
#
#   --install  runtime folder, rebuilt on every start
#              (default: ${XDG_CACHE_HOME:-$HOME/.cache}/xslteditor-workbench)
#   --jar      the plug-in bundle, a jar or a folder (default: target/classes, which `mvn compile`
#              makes a complete bundle, else the jar `mvn package` put in target/)
#   --bundle   one more bundle (jar or folder), e.g. a test fragment
#   -data      the workspace (default: a fresh folder under ${TMPDIR:-/tmp})
#   Any other argument goes to Eclipse. The workbench opens on $DISPLAY.
#
# It installs nothing. It needs the Debian packages of the Eclipse platform, WTP XML, EMF/XSD,
# SWT (with its JNI packages), felix-scr, osgi-compendium, bcprov/bcpg, jaxen, xerces, and
# draw2d and org.eclipse.xsd.edit in the local Maven repository (`mvn package` fetches both).
set -e

ECLIPSE=/usr/lib/eclipse/plugins
SHARE=/usr/share/java
M2=${M2_REPO:-$HOME/.m2/repository}
PROJECT=$(cd "$(dirname "$0")/.." && pwd)
INSTALL=${XDG_CACHE_HOME:-$HOME/.cache}/xslteditor-workbench
JAR=
DATA=
BUNDLE=()
ARGS=()
while [ $# -gt 0 ]; do
	case "$1" in
	--install) INSTALL=$2; shift 2 ;;
	--jar) JAR=$2; shift 2 ;;
	--bundle) BUNDLE+=("$2"); shift 2 ;;
	-data) DATA=$2; shift 2 ;;
	*) ARGS+=("$1"); shift ;;
	esac
done
if [ -z "$JAR" ]; then
	JAR=$PROJECT/target/classes
	[ -f "$JAR/META-INF/MANIFEST.MF" ] || JAR=$(ls -t "$PROJECT"/target/de.lanritro.xslteditor.core-*.jar 2>/dev/null | head -1)
fi
[ -e "$JAR" ] || { echo "No plug-in bundle: run 'mvn package' first, or pass --jar JAR" >&2; exit 1; }
EXTRA=("$JAR" "$M2/org/eclipse/draw2d/3.2.100-v20070529/draw2d-3.2.100-v20070529.jar"
	"$M2/org/eclipse/emf/org.eclipse.xsd.edit/2.10.0/org.eclipse.xsd.edit-2.10.0.jar" "${BUNDLE[@]}")
[ -n "$DATA" ] || DATA=$(mktemp -d "${TMPDIR:-/tmp}/xslteditor-ws.XXXXXX")

mkdir -p "$INSTALL"
INSTALL=$(cd "$INSTALL" && pwd)
P=$INSTALL/plugins
rm -rf "$P" "$INSTALL/configuration"
mkdir -p "$P" "$INSTALL/configuration"
BUNDLES=()

# the packages of a jar, comma-separated, each followed by $2
packages() {
	jar tf "$1" | grep '/[^/]*\.class$' | grep -v '^META-INF/' | sed 's#/[^/]*$##' | sort -u \
		| tr / . | sed "s/\$/$2/" | paste -sd,
}

# a manifest-only bundle $1_$2 around the jar $3, with the headers $4...
wrapper() {
	mkdir -p "$P/$1_$2/META-INF"
	{
		printf 'Manifest-Version: 1.0\nBundle-ManifestVersion: 2\n'
		printf 'Bundle-SymbolicName: %s\nBundle-Version: %s\n' "$1" "$2"
		printf 'Bundle-ClassPath: external:%s\n' "$(readlink -f "$3")"
		printf '%s\n' "${@:4}"
	} | awk '{ while (length($0) > 72) { print substr($0, 1, 72); $0 = " " substr($0, 73) } print }' \
		> "$P/$1_$2/META-INF/MANIFEST.MF"
	BUNDLES+=("$1_$2")
}

# the Eclipse bundles, the third-party bundles and the extra bundles
for f in "$ECLIPSE"/*.jar; do
	ln -s "$f" "$P/"
	case "${f##*/}" in
	org.eclipse.osgi_*|org.eclipse.equinox.launcher_*|org.eclipse.equinox.console_*) ;;
	*) BUNDLES+=("${f##*/}") ;;
	esac
done
for j in org.apache.felix.scr atinject-jsr330-api geronimo-annotation-1.3-spec icu4j jna jna-platform \
		xml-apis-ext batik-css batik-util batik-i18n batik-gui-util commons-jxpath servlet-api xz \
		xercesImpl xml-resolver jaxen; do
	ln -s "$SHARE/$j.jar" "$P/"
	BUNDLES+=("$j.jar")
done
for f in "${EXTRA[@]}"; do
	ln -s "$(readlink -f "$f")" "$P/"
	BUNDLES+=("${f##*/}")
done

# Debian's swt4.jar holds SWT 4.26 (3.122) but its manifest says 3.114.100
wrapper org.eclipse.swt 3.122.0.debian "$SHARE/swt4.jar" \
	"Export-Package: $(packages "$SHARE/swt4.jar" | sed 's/\.internal[^,]*/&;x-internal:=true/g')" \
	'DynamicImport-Package: org.eclipse.swt.accessibility2, org.mozilla.xpcom' \
	'Eclipse-ExtensibleAPI: true' 'SWT-WS: gtk' 'SWT-OS: linux'

# the OSGi compendium APIs, one bundle per service as Eclipse expects them
CMPN=$SHARE/osgi.cmpn.jar
FW='org.osgi.framework;version="[1.6,2)"'
wrapper org.osgi.service.cm 1.6.1 "$CMPN" "Import-Package: $FW" \
	'Export-Package: org.osgi.service.cm;version=1.6.0,org.osgi.service.cm.annotations;version=1.0.0'
wrapper org.osgi.service.component 1.5.0.debian-r7 "$CMPN" \
	"Import-Package: $FW,org.osgi.dto,org.osgi.framework.dto" \
	"Export-Package: $(printf 'org.osgi.service.component%s;version=1.4.0,' '' .annotations .propertytypes \
		.runtime .runtime.dto | sed 's/,$//')"
wrapper org.osgi.service.event 1.4.1 "$CMPN" "Import-Package: $FW" \
	'Export-Package: org.osgi.service.event;version=1.4.0,org.osgi.service.event.annotations;version=1.4.0,org.osgi.service.event.propertytypes;version=1.4.0'
wrapper org.osgi.service.metatype 1.4.1 "$CMPN" "Import-Package: $FW" \
	'Export-Package: org.osgi.service.metatype;version=1.4.0,org.osgi.service.metatype.annotations;version=1.4.0'
wrapper org.osgi.service.prefs 1.1.1 "$CMPN" 'Export-Package: org.osgi.service.prefs;version=1.1.1'
wrapper org.osgi.service.device 1.1.1 "$CMPN" "Import-Package: $FW" 'Export-Package: org.osgi.service.device;version=1.1.0'
wrapper org.osgi.service.provisioning 1.2.0 "$CMPN" 'Export-Package: org.osgi.service.provisioning;version=1.2.0'
wrapper org.osgi.service.upnp 1.2.1 "$CMPN" 'Export-Package: org.osgi.service.upnp;version=1.2.0'
wrapper org.osgi.service.useradmin 1.1.1 "$CMPN" "Import-Package: $FW" 'Export-Package: org.osgi.service.useradmin;version=1.1.0'
wrapper org.osgi.service.wireadmin 1.0.2 "$CMPN" "Import-Package: $FW" 'Export-Package: org.osgi.service.wireadmin;version=1.0.1'
wrapper org.osgi.util.function 1.1.0 "$CMPN" 'Export-Package: org.osgi.util.function;version=1.1.0'
wrapper org.osgi.util.promise 1.1.1 "$CMPN" 'Export-Package: org.osgi.util.promise;version=1.1.1' \
	'Import-Package: org.osgi.util.function;version="[1.1,2)"'
wrapper org.eclipse.osgi.util 3.7.100.debian "$CMPN" "Import-Package: $FW,javax.xml.parsers" \
	'Export-Package: org.osgi.util.measurement;version=1.0.2,org.osgi.util.position;version=1.0.1,org.osgi.util.xml;version=1.0.2'

# Bouncy Castle for p2
wrapper bcprov 1.72.0.debian "$SHARE/bcprov.jar" "Export-Package: $(packages "$SHARE/bcprov.jar" ';version=1.72.0')"
wrapper bcpg 1.72.0.debian "$SHARE/bcpg.jar" "Export-Package: $(packages "$SHARE/bcpg.jar" ';version=1.72.0')" \
	'Require-Bundle: bcprov;bundle-version="1.72.0"'

LIST=
for b in "${BUNDLES[@]}"; do
	case "$b" in
	org.apache.felix.scr.jar|org.eclipse.equinox.common_*|org.eclipse.equinox.event_*) b=$b@2:start ;;
	org.eclipse.core.runtime_*) b=$b@4:start ;;
	esac
	LIST=$LIST${LIST:+,}reference:file:$b
done
cat > "$INSTALL/configuration/config.ini" <<EOF
osgi.framework=file\:plugins/$(cd "$P" && ls -d org.eclipse.osgi_*.jar)
osgi.bundles=$LIST
eclipse.application=org.eclipse.ui.ide.workbench
eclipse.pluginCustomization=$INSTALL/configuration/plugin_customization.ini
EOF
cat > "$INSTALL/configuration/plugin_customization.ini" <<EOF
org.eclipse.urischeme/skipAutoRegistration=true
org.eclipse.ui.ide/EXIT_PROMPT_ON_CLOSE_LAST_WINDOW=false
EOF

export NO_AT_BRIDGE=1
exec "${JAVA:-java}" -Xmx1g -jar "$(ls -d "$P"/org.eclipse.equinox.launcher_*.jar)" -install "$INSTALL" \
	-configuration "$INSTALL/configuration" -data "$DATA" -nosplash -consoleLog "${ARGS[@]}"
