/*
 * Checks plugin.xml against the sources from two sides. The first test loads each named class
 * without initialising it and requires each icon path to be a file. The second gathers quoted ids
 * from the Java sources under src/main/java and fails, listing them, when plugin.xml or its help
 * contexts file declares none of them.
 */
package de.lanritro.xslteditor.core;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import de.lanritro.xslteditor.core.model.Type;

/**
 * plugin.xml against the code: every class it names exists, every id the code uses is declared.
 */
public class PluginXmlTest {
	/**
	 * Group 1 is the id without its quotes; because dots are allowed, a prefix literal such as
	 * "de.lanritro.xe." matches too.
	 */
	private static final Pattern ID_LITERAL = Pattern.compile("\"(de\\.lanritro\\.(xe|xslteditor\\.core)\\.[A-Za-z0-9_.]+)\"");

	private static Document read(final String file) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(file));
	}

	@Test
	public void everyClassNamedInPluginXmlExists() throws Exception {
		final NodeList all = read("plugin.xml").getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			final Element e = (Element) all.item(i);
			for (final String attribute : new String[] { "class", "contributorClass", "matchingStrategy" }) {
				if (e.hasAttribute(attribute)) {
					// Passing false skips static initialisation, so only the class's presence is
					// checked; a missing class fails with ClassNotFoundException.
					Class.forName(e.getAttribute(attribute), false, getClass().getClassLoader());
				}
			}
			if (e.hasAttribute("icon")) {
				assertTrue(e.getAttribute("icon"), new File(e.getAttribute("icon")).isFile());
			}
		}
	}

	@Test
	public void everyIdTheCodeUsesIsDeclared() throws Exception {
		final Set<String> declared = new HashSet<>();
		final Document plugin = read("plugin.xml");
		final NodeList all = plugin.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			// An element without an id adds the empty string, which no matched literal can equal.
			declared.add(((Element) all.item(i)).getAttribute("id"));
		}
		final Element helpContexts = (Element) plugin.getElementsByTagName("contexts").item(0);
		// Only the first contexts element is read, and its file path is taken relative to the
		// working directory.
		final NodeList contexts = read(helpContexts.getAttribute("file")).getElementsByTagName("context");
		for (int i = 0; i < contexts.getLength(); i++) {
			// Help ids are qualified by the plugin name: plugin p and context a give "p.a".
			declared.add(helpContexts.getAttribute("plugin") + "." + ((Element) contexts.item(i)).getAttribute("id"));
		}

		final Set<String> used = new HashSet<>();
		try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
			files.filter(f -> f.toString().endsWith(".java")).forEach(f -> {
				// This calls read(Path), which wraps IOException unchecked because the lambda
				// cannot throw it.
				final Matcher m = ID_LITERAL.matcher(read(f));
				while (m.find()) {
					used.add(m.group(1));
				}
			});
		}
		// contextmenu/Insert: "de.lanritro.xe." + the type for inserts ON a node, + ELEMENTSIBLING
		used.remove("de.lanritro.xe.");
		used.add("de.lanritro.xe.ELEMENTSIBLING");
		for (final Type type : new Type[] { Type.ATTRIBUTE, Type.COMMENT, Type.ELEMENT, Type.NAMESPACE,
				Type.PROCESSING_INSTRUCTION, Type.TEXT, Type.XSL_ATTRIBUTE, Type.XSL_ELEMENT, Type.XSL_COPYOF,
				Type.XSL_FOREACH, Type.XSL_IF, Type.XSL_VALUEOF, Type.XSL_VARIABLE, Type.XSL_WHEN, Type.XSL_CHOOSE,
				Type.XSL_OTHERWISE }) {
			used.add("de.lanritro.xe." + type);
		}
		// What remains is exactly the used but undeclared ids.
		used.removeAll(declared);
		assertTrue("not declared: " + used, used.isEmpty());
	}

	private static String read(final Path file) {
		try {
			return Files.readString(file);
		} catch (final IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
