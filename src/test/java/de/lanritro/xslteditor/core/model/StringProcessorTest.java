/*
 * Checks StringProcessor in both directions. writeNodes turns a mixed selection of model nodes
 * into text, and the parse methods read text back into nodes. Prefixes in that text are resolved
 * against the namespaces in scope at a given element. The shared stylesheet binds s on the root
 * and t on out, so the results show which scope a prefix was resolved from.
 */
package de.lanritro.xslteditor.core.model;

import static de.lanritro.xslteditor.core.Workbench.parse;
import static org.junit.Assert.*;

import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Comment;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xslt.Doc;
import de.lanritro.xslteditor.core.model.xslt.Sort;
import de.lanritro.xslteditor.core.model.xslt.ValueOf;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.junit.Test;

/**
 * The clipboard text of copied nodes and the nodes typed into the edit dialogs.
 */
public class StringProcessorTest {

	/**
	 * out carries an xmlns:t declaration, the attribute s:a, a value-of, a sort and a comment.
	 * These are the five kinds copied in the first test. The trailing backslashes join the lines
	 * without newlines.
	 */
	static final String XSL = """
			<xsl:stylesheet xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:s="urn:s" version="2.0">\
			<xsl:template match="/"><out xmlns:t="urn:t" s:a="1"><xsl:value-of select="s:b"/>\
			<xsl:sort select="."/><!-- c --></out></xsl:template></xsl:stylesheet>""";

	static Element out() throws Exception {
		Doc doc = parse(null, XSL);
		return (Element) doc.getRootTemplate().getChildren().get(0);
	}

	@Test
	public void copiedNodesArePastedBackWithTheirKindsAndNamespaces() throws Exception {
		Element out = out();
		List<Node> children = out.getChildren();
		// The selection mixes kinds and is not in document order: value-of, attribute, namespace,
		// sort, comment.
		String text = StringProcessor.writeNodes(List.of(children.get(0), out.getAttributes().get(0),
				out.getNamespaces().get(0), children.get(1), children.get(2)));

		// pasted into another place of the same stylesheet
		Element target = (Element) out.getParent();
		List<Node> pasted = StringProcessor.parseDocumentFragment(text, target);
		// the copied declaration comes with those the copied nodes use
		Set<String> namespaces = new HashSet<>();
		// The first three pasted nodes are namespace declarations. They are compared as a set so
		// the test does not depend on their order.
		for (Node n : pasted.subList(0, 3))
			namespaces.add(n.toString());
		assertEquals(Set.of("xmlns:t=\"urn:t\"", "xmlns:s=\"urn:s\"",
				"xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\""), namespaces);
		// 7 is 3 declarations plus the attribute, value-of, sort and comment.
		assertEquals(7, pasted.size());
		Attribute attribute = (Attribute) pasted.get(3);
		assertEquals(new QName("urn:s", "a"), attribute.getName());
		assertEquals("1", attribute.getValue());
		ValueOf valueOf = (ValueOf) pasted.get(4);
		assertEquals("s:b", valueOf.getStringXPath());
		assertTrue(pasted.get(5) instanceof Sort);
		assertEquals(" c ", ((Comment) pasted.get(6)).getText());
	}

	@Test
	public void dialogTextIsReadWithTheNamespacesInScope() throws Exception {
		Element out = out();
		Element element = StringProcessor.parseElement(out, "t:x s:y='2'");
		assertEquals(new QName("urn:t", "x"), element.getName());
		assertEquals(new QName("urn:s", "y"), element.getAttributes().get(0).getName());
		// Without a context element an xsl:-prefixed name still gives the XSLT class, here
		// ValueOf.
		assertTrue(StringProcessor.parseElement("xsl:value-of select='.'") instanceof ValueOf);

		Attribute attribute = StringProcessor.parseAttribute(out, "t:z=\"a &amp; b\"");
		assertEquals(new QName("urn:t", "z"), attribute.getName());
		assertEquals("a & b", attribute.getValue());
		assertEquals("xmlns:n=\"urn:n\"", StringProcessor.parseNamespace("xmlns:n='urn:n'").toString());
		assertEquals("&lt;&amp;&quot;", StringProcessor.escapeAttributeValue("<&\""));

		// An undeclared prefix u, two names, and empty text must each throw XMLStreamException.
		for (String wrong : new String[] { "u:x", "x y", "" }) {
			try {
				StringProcessor.parseElement(out, wrong);
				fail(wrong);
			} catch (XMLStreamException expected) {
			}
		}
		try {
			StringProcessor.parseAttribute(out, "");
			fail();
		} catch (XMLStreamException expected) {
		}
	}
}
