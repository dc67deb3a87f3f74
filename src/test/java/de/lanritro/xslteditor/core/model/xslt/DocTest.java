/*
 * Parses the XSL fixture with Workbench.parse and checks the resulting Doc from several sides: the
 * source and target locators taken from the xe processing instructions, the model class given to
 * each element, the parsed XPaths of its instructions, copies of instruction elements, and a
 * write-then-parse round trip that must give back the same text. The elements helper flattens a
 * subtree depth-first, so each test can pick an instruction by its position in the fixture, and
 * attr reads an unprefixed attribute or null. In the round trip, setSchemaLocator is called on
 * each Doc before it is written.
 */
package de.lanritro.xslteditor.core.model.xslt;

import static de.lanritro.xslteditor.core.Workbench.parse;
import static de.lanritro.xslteditor.core.Workbench.written;
import static org.junit.Assert.*;

import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xml.ProcessingInstruction;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reading a stylesheet into the model, copying its elements and writing it back.
 */
public class DocTest {
	/**
	 * A fresh folder for each test, removed afterwards; only the round-trip test uses it, to get a
	 * real file URL.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The backslashes join lines without a newline. The prolog holds a source and a target locator
	 * of the form file#root, plus one unrelated instruction that must survive writing. Tests index
	 * elements by their document-order position in this text: 3 is the for-each, 12 the
	 * call-template, 14 the named template. Adding or moving an element shifts every later index.
	 */
	static final String XSL = """
			<?xml version="1.0" encoding="UTF-8"?><?xe.source in.xml#order?><?xe.target out.xsd#result?><?keep me?>\
			<xsl:stylesheet xmlns:xsl="http://www.w3.org/1999/XSL/Transform" version="2.0">
			<xsl:param name="p" select="1"/>
			<xsl:template match="/"><result select="s" name="n">\
			<xsl:for-each select="order/item"><xsl:sort select="@id" order="descending"/>\
			<xsl:if test="@id"><xsl:value-of select="name"/></xsl:if>\
			<xsl:choose><xsl:when test="price &gt; 5">big</xsl:when><xsl:otherwise>small</xsl:otherwise></xsl:choose>\
			<xsl:variable name="v" select="price"/>\
			<xsl:apply-templates select="name" mode="m"/>\
			<xsl:call-template name="t"><xsl:with-param name="w" select="$v"/></xsl:call-template>\
			</xsl:for-each></result></xsl:template>
			<xsl:template name="t"><xsl:param name="w"/><!-- note --></xsl:template>
			</xsl:stylesheet>""";

	/** All elements of the subtree in document order. */
	static List<de.lanritro.xslteditor.core.model.xml.Element> elements(Node node) {
		// Pre-order walk: an element is added before its descendants, so the for-each at 3 is
		// directly followed by its sort at 4.
		List<de.lanritro.xslteditor.core.model.xml.Element> res = new ArrayList<>();
		for (Node child : node.getChildren()) {
			// Only element children are kept and descended into, so the comment inside the named
			// template never appears in the list.
			if (child instanceof de.lanritro.xslteditor.core.model.xml.Element) {
				res.add((de.lanritro.xslteditor.core.model.xml.Element) child);
				res.addAll(elements(child));
			}
		}
		return res;
	}

	/**
	 * The QName has no namespace, so only unprefixed attributes match; a missing attribute gives
	 * null.
	 */
	static String attr(de.lanritro.xslteditor.core.model.xml.Element e, String name) {
		de.lanritro.xslteditor.core.model.xml.Attribute a = e.getAttribute(new QName(name));
		return a == null ? null : a.getValue();
	}

	@Test
	public void parseGivesTheModelClassOfEachInstructionWithItsAttributes() throws Exception {
		// No URL is passed, so nothing can be resolved against a file; the locators are still read
		// as plain text.
		Doc doc = parse(null, XSL);
		assertEquals("in.xml#order", doc.getSource());
		assertEquals("out.xsd#result", doc.getTarget());
		assertTrue(doc.getRootElement() instanceof Stylesheet);
		assertEquals("/", doc.getRootTemplate().getMatch());

		List<de.lanritro.xslteditor.core.model.xml.Element> all = elements(doc.getRootElement());
		List<Class<?>> classes = new ArrayList<>();
		for (de.lanritro.xslteditor.core.model.xml.Element e : all)
			classes.add(e.getClass());
		// The literal result element at index 2 stays a plain xml Element, while each xsl
		// instruction gets its own class.
		assertEquals(List.of(Param.class, Template.class, de.lanritro.xslteditor.core.model.xml.Element.class,
				ForEach.class, Sort.class, If.class, ValueOf.class, Choose.class, When.class, Otherwise.class,
				Variable.class, ApplyTemplates.class, CallTemplate.class, WithParam.class, Template.class,
				Param.class), classes);

		ForEach forEach = (ForEach) all.get(3);
		assertEquals("order/item", forEach.getStringXPath());
		assertNotNull(forEach.getXPath());
		// The &gt; entity is expanded by parsing, so the stored XPath string holds a real '>'.
		assertEquals("price > 5", ((When) all.get(8)).getStringXPath());
		Variable variable = (Variable) all.get(10);
		assertEquals("v", variable.getAttName());
		assertEquals("price", variable.getStringXPath());
		assertEquals("t", ((Template) all.get(14)).getAttName());
		// A template with a name and no match has no XPath.
		assertNull(((Template) all.get(14)).getXPath());

		// 2.0 elements: attributes kept, expression attributes parsed
		Sort sort = (Sort) all.get(4);
		assertEquals("descending", attr(sort, "order"));
		// For these elements the parsed expression is looked up per attribute, and toString gives
		// the attribute text back.
		assertEquals("@id", sort.getXPath(Constants.SELECT).toString());
		ApplyTemplates apply = (ApplyTemplates) all.get(11);
		assertEquals("m", attr(apply, "mode"));
		assertNotNull(apply.getXPath(Constants.SELECT));
		assertEquals("t", attr((CallTemplate) all.get(12), "name"));
		WithParam withParam = (WithParam) all.get(13);
		assertEquals("$v", withParam.getXPath(Constants.SELECT).toString());
		assertNull(withParam.getErrorMessage());
	}

	@Test
	public void copyKeepsClassAttributesAndChildren() throws Exception {
		List<de.lanritro.xslteditor.core.model.xml.Element> all = elements(parse(null, XSL).getRootElement());
		// Copies the call-template together with its with-param child.
		CallTemplate copy = (CallTemplate) all.get(12).copy();
		// The copy is detached from the tree, while its copied children point to the copy as their
		// parent.
		assertNull(copy.getParent());
		assertEquals("t", attr(copy, "name"));
		WithParam param = (WithParam) copy.getChildren().get(0);
		assertEquals("w", attr(param, "name"));
		assertEquals("$v", param.getXPath(Constants.SELECT).toString());
		assertSame(copy, param.getParent());

		// The copied value-of carries a parsed XPath, not only the string.
		ValueOf valueOf = (ValueOf) all.get(6).copy();
		assertEquals("name", valueOf.getStringXPath());
		assertNotNull(valueOf.getXPath());
	}

	@Test
	public void writeThenReadGivesTheSameText() throws Exception {
		// the editor always reads from a file: the schema paths resolve against it (out.xsd is absent)
		URL url = tmp.newFile("map.xsl").toURI().toURL();
		Doc doc = parse(url, XSL);
		// as LineViewer.setInput does: the target locator becomes the schema locator
		doc.setSchemaLocator(doc.getTarget(), false);
		// Writing only after setSchemaLocator matches how the editor prepares a document.
		String text = written(doc);
		assertTrue(text, text.contains("<?xe.source in.xml#order?>"));
		assertTrue(text, text.contains("<?xe.target out.xsd#result?>"));
		assertTrue(text, text.contains("<?keep me?>"));
		// Attribute order from the source text is kept: select before name, not sorted.
		assertTrue("attributes in their order", text.contains("<result select=\"s\" name=\"n\">"));

		Doc again = parse(url, text);
		assertEquals("in.xml#order", again.getSource());
		assertEquals("out.xsd#result", again.getTarget());
		// The xe.source and xe.target instructions are turned into the Doc's source and target
		// rather than child nodes, yet they are written again; only the unrelated instruction
		// remains as a plain child.
		List<Node> pis = again.getChildren().stream().filter(n -> n instanceof ProcessingInstruction).toList();
		assertEquals(1, pis.size());
		assertEquals("keep", ((ProcessingInstruction) pis.get(0)).getTarget());
		again.setSchemaLocator(again.getTarget(), false);
		// Writing the reparsed Doc must reproduce the text exactly, so a second save changes
		// nothing.
		assertEquals(text, written(again));
		assertEquals(elements(parse(null, XSL).getRootElement()).size(), elements(again.getRootElement()).size());
	}

	@Test
	public void pipelineInstructionsWinAndOnlyStylesheetRootsAreRead() throws Exception {
		// Two plain xe.source instructions surround a pipeline one.
		Doc doc = parse(null, "<?xe.source a.xml#a?><?xe.source.pipeline b.xml#b?><?xe.source c.xml#c?>"
				+ "<xsl:transform xmlns:xsl='http://www.w3.org/1999/XSL/Transform' version='1.0'/>");
		// The pipeline locator is used even though a plain xe.source comes first.
		assertEquals("b.xml#b", doc.getSource());
		// the repeated xe.source stays as a plain instruction
		assertEquals(1, doc.getChildren().stream().filter(n -> n instanceof ProcessingInstruction).count());
		// xsl:transform is accepted as a root just like xsl:stylesheet.
		assertTrue(doc.getRootElement() instanceof Stylesheet);

		try {
			// A root outside the XSLT namespace is rejected with an XMLStreamException whose
			// message names that root.
			parse(null, "<html/>");
			fail();
		} catch (XMLStreamException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("html"));
		}
	}
}
