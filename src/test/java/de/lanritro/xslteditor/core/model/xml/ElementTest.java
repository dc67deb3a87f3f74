/*
 * Checks the xml model under a parsed stylesheet. Prefixes are looked up through nested
 * declarations, including when a value-of's XPath is evaluated against a source document. Writing
 * maps namespace URIs to declared prefixes and rejects undeclared namespaces and duplicate
 * attributes. The XSLT element classes decide which of their attributes count as internal.
 */
package de.lanritro.xslteditor.core.model.xml;

import static de.lanritro.xslteditor.core.Workbench.parse;
import static de.lanritro.xslteditor.core.Workbench.written;
import static org.junit.Assert.*;

import de.lanritro.xslteditor.core.MissingNamespaceException;
import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.xslt.Doc;
import de.lanritro.xslteditor.core.model.xslt.Sort;
import de.lanritro.xslteditor.core.model.xslt.Template;
import de.lanritro.xslteditor.core.model.xslt.ValueOf;

import java.io.File;
import java.nio.file.Files;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Namespace scope, internal attributes and writing of the xml model under the stylesheet.
 */
public class ElementTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * s is bound to urn:outer on the stylesheet and rebound to urn:inner on out. The xe.source
	 * processing instruction supplies the source locator that doc.getSource() returns.
	 */
	static final String XSL = """
			<?xe.source src.xml#a?>
			<xsl:stylesheet xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:s="urn:outer" version="2.0">\
			<xsl:template match="/" name="main"><out xmlns:s="urn:inner" x="1"><xsl:value-of select="s:a/s:b" separator=","/>\
			<xsl:for-each select="s:a/s:b"><xsl:sort select="." order="descending" foo="bar"/></xsl:for-each>\
			</out></xsl:template></xsl:stylesheet>""";

	@Test
	public void prefixesResolveToTheNearestDeclarationAlsoInXPaths() throws Exception {
		File src = tmp.newFile("src.xml");
		// The sample uses prefix o for urn:inner, so the stylesheet's s:a/s:b can match it only by
		// URI.
		Files.writeString(src.toPath(), "<o:a xmlns:o='urn:inner'><o:b/></o:a>");
		Doc doc = parse(new File(tmp.getRoot(), "map.xsl").toURI().toURL(), XSL);
		Template template = doc.getRootTemplate();
		Element out = (Element) template.getChildren().get(0);
		ValueOf valueOf = (ValueOf) out.getChildren().get(0);
		assertEquals("urn:inner", valueOf.getNamespaceURI("s"));
		assertEquals("urn:outer", template.getNamespaceURI("s"));
		assertSame(doc.getRootElement(), valueOf.getNamespace("urn:outer").getParent());
		// o is declared only in the source file, never in the stylesheet, so no URI is found for
		// it.
		assertNull(valueOf.getNamespaceURI("o"));

		Document source = new Document();
		source.setURL(doc.getURL());
		source.setSchemaLocator(doc.getSource(), true);
		// With the source root as the template's current node, select s:a/s:b yields the single b
		// element of the sample.
		template.setCurrentNode(source.getRootElement());
		assertEquals(1, valueOf.getCurrentNodeList().size());
		assertEquals(new QName("urn:inner", "b"), valueOf.getCurrentNodeList().get(0).getName());
	}

	@Test
	public void writingUsesTheDeclaredPrefixAndRefusesUndeclaredNamespaces() throws Exception {
		Template template = parse(null, XSL).getRootTemplate();
		// The QName carries the undeclared prefix other. Writing must use s instead, the prefix
		// declared for urn:outer on the stylesheet.
		Element added = new Element(new QName("urn:outer", "x", "other"));
		template.appendChild(added);
		assertTrue(written(template), written(template).endsWith("<s:x></s:x></xsl:template>"));

		Element foreign = new Element(new QName("urn:unknown", "y", "u"));
		added.appendChild(foreign);
		try {
			written(template);
			fail();
		} catch (MissingNamespaceException e) {
			// The exception identifies the node whose namespace has no declaration.
			assertSame(foreign, e.getSourceNode());
		}
		// Removed so that the next failure comes only from the duplicate attribute.
		added.removeChild(foreign);

		added.appendAttribute(new Attribute(new QName("n"), "1"));
		// Two attributes named n make writing fail with a plain XMLStreamException, not the
		// namespace one.
		added.appendAttribute(new Attribute(new QName("n"), "2"));
		try {
			written(template);
			fail();
		} catch (XMLStreamException e) {
			assertFalse(e instanceof MissingNamespaceException);
		}
	}

	@Test
	public void internalAttributesOfXslt1And2Elements() throws Exception {
		Template template = parse(null, XSL).getRootTemplate();
		Element out = (Element) template.getChildren().get(0);
		ValueOf valueOf = (ValueOf) out.getChildren().get(0);
		Sort sort = (Sort) ((Element) out.getChildren().get(1)).getChildren().get(0);

		assertTrue(template.getAttribute(Constants.MATCH).isInternal());
		assertTrue(template.getAttribute(Constants.NAME).isInternal());
		assertTrue(valueOf.getAttribute(Constants.SELECT).isInternal());
		// separator is XSLT 2.0 only and not known to the 1.0 value-of
		assertFalse(valueOf.getAttribute(new QName("separator")).isInternal());
		assertTrue(sort.getAttribute(Constants.SELECT).isInternal());
		assertTrue(sort.getAttribute(new QName("order")).isInternal());
		assertFalse(sort.getAttribute(new QName("foo")).isInternal());
		assertFalse(out.getAttribute(new QName("x")).isInternal());
		// The same name on a free-standing attribute is not internal, so being internal depends on
		// the element that owns the attribute.
		assertFalse(new Attribute(Constants.SELECT, ".").isInternal());
	}
}
