/*
 * Parses stylesheets whose xe.source points at a schema among the test resources, joins them to a
 * fresh source Document and sets the root template's current node, after which every
 * EvaluableElement holds the schema nodes its XPath selects. Tests read the node list, predicate
 * flags, warning and error of each instruction, picked by position among the evaluable elements.
 * Inside evaluated the order matters: the source gets the stylesheet's URL before
 * setSchemaLocator, so the relative locator resolves against it, and the current node is set only
 * once the source has its schema.
 */
package de.lanritro.xslteditor.core.model.xslt;

import static de.lanritro.xslteditor.core.Workbench.parse;
import static de.lanritro.xslteditor.core.Workbench.written;
import static org.junit.Assert.*;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.model.ViewAs;
import de.lanritro.xslteditor.core.model.xml.Document;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xpath.NamespaceContext;
import de.lanritro.xslteditor.core.model.xpath.XEXPath;

import java.net.URL;
import java.util.List;

import org.junit.Test;

/**
 * The XPaths of the stylesheet evaluated against the source schema, as LineViewer joins
 * them (mapping lines, warnings and errors).
 */
public class EvaluableElementTest {

	static final String XSL = """
			<?xe.source ../%s#order?>
			<xsl:stylesheet xmlns:xsl="http://www.w3.org/1999/XSL/Transform" version="1.0">
			<xsl:template match="/"><out>\
			<xsl:for-each select="order/item"><xsl:value-of select="name"/><xsl:value-of select="@id"/></xsl:for-each>\
			<xsl:value-of select="order/item[@id='7']/price"/>\
			<xsl:value-of select="order/nothing"/>\
			<xsl:value-of select=""/>\
			<xsl:value-of select="order/item[@id=]"/>\
			</out></xsl:template></xsl:stylesheet>""";

	/** The stylesheet with its source document, joined and evaluated as LineViewer.setInput does. */
	static Doc evaluated(String schema, Document source) throws Exception {
		return evaluated(schema, source, XSL);
	}

	static Doc evaluated(String schema, Document source, String xsl) throws Exception {
		// The stylesheet URL is resolved against the schema resource, e.g. /model/order.xsd gives
		// /model/xsl/map.xsl, so ../order.xsd in xe.source leads back to the schema; the
		// stylesheet text is passed directly, not read from that URL.
		URL url = new URL(EvaluableElementTest.class.getResource("/model/" + schema), "xsl/map.xsl");
		Doc doc = parse(url, xsl.formatted(schema));
		source.setURL(doc.getURL());
		source.setSchemaLocator(doc.getSource(), true);
		doc.getRootTemplate().setCurrentNode(source.getRootElement());
		return doc;
	}

	static List<de.lanritro.xslteditor.core.model.xml.Element> instructions(Doc doc) {
		// Keeps only the evaluable instructions, so the literal out element and the template
		// itself drop out of the indexes.
		return DocTest.elements(doc.getRootTemplate()).stream()
				.filter(e -> e instanceof EvaluableElement).toList();
	}

	@Test
	public void selectsSchemaNodesRelativeToTheirContext() throws Exception {
		Document source = new Document();
		List<de.lanritro.xslteditor.core.model.xml.Element> all = instructions(evaluated("order.xsd", source));
		ForEach forEach = (ForEach) all.get(0);
		Node item = forEach.getCurrentNodeList().get(0);
		// The schema gives a single item node, so the for-each selects exactly one.
		assertEquals(1, forEach.getCurrentNodeList().size());
		assertEquals("/order/item *V", item.toString());
		// The selected nodes belong to the joined source Document, not to a separate schema tree.
		assertSame(source, item.getOwnerDocument());
		// One flag for each selected node; false because order/item holds no predicate.
		assertEquals(List.of(false), forEach.getPredicateList());

		EvaluableElement name = (EvaluableElement) all.get(1);
		assertEquals(1, name.getCurrentNodeList().size());
		// The value-of is evaluated in the for-each's context, so the name it finds is a child of
		// that same item.
		assertSame(item, name.getCurrentNodeList().get(0).getParent());
		assertEquals("name", name.getCurrentNodeList().get(0).getName().getLocalPart());
		Node id = ((EvaluableElement) all.get(2)).getCurrentNodeList().get(0);
		assertTrue(id instanceof de.lanritro.xslteditor.core.model.xml.Attribute);
		assertSame(item, id.getParent());
		assertNull(name.getWarningMessage());
		assertNull(name.getErrorMessage());
	}

	@Test
	public void mappingLinesIgnorePredicatesButSelectingNodesDoesNot() throws Exception {
		Document source = new Document();
		EvaluableElement price = (EvaluableElement) instructions(evaluated("order.xsd", source)).get(3);
		// the predicate and the path it sits in are both location paths of the expression
		assertEquals(2, price.getXPath().getLocations().size());
		// The predicate's path is listed before the path that encloses it.
		assertEquals("@id", price.getXPath().getLocations().get(0).getText());
		assertTrue(price.getXPath().getLocations().get(1).getText().endsWith("]/price"));
		// mapping line: found, drawn dashed
		assertEquals(1, price.getCurrentNodeList().size());
		assertEquals("price", price.getCurrentNodeList().get(0).getName().getLocalPart());
		// The flag is true because a predicate lay on the way to the node and was not applied.
		assertEquals(List.of(true), price.getPredicateList());
		assertNull(price.getWarningMessage());

		// the schema's virtual id is empty, so a real evaluation of the predicate finds nothing
		assertNull(source.selectSingleNode("order/item[@id='7']/price"));
		// The schema holds one item, so position 1 finds it and position 2 finds nothing.
		assertNotNull(source.selectSingleNode("order/item[1]/price"));
		assertNull(source.selectSingleNode("order/item[2]/price"));
		// A plain relative path sets neither the function flag nor the absolute-path flag.
		assertFalse(price.getXPath().containsFunction || price.getXPath().containsAbsoluteLocationPath);

		// paths inside function calls are mapped too; the status icons show function and absolute path
		((ValueOf) price).setXPath("count(/order/item[@id])", true);
		assertTrue(price.getXPath().containsFunction && price.getXPath().containsAbsoluteLocationPath);
		// Mapping now goes to the item inside count(), again through an unapplied predicate.
		assertEquals("item", price.getCurrentNodeList().get(0).getName().getLocalPart());
		assertEquals(List.of(true), price.getPredicateList());
	}

	@Test
	public void unmatchedEmptyAndMalformedXPathsGiveTheEditorsMessages() throws Exception {
		Doc doc = evaluated("order.xsd", new Document());
		List<de.lanritro.xslteditor.core.model.xml.Element> all = instructions(doc);
		EvaluableElement nothing = (EvaluableElement) all.get(4);
		// order/nothing matches no schema node: an empty list with a warning, but no error.
		assertTrue(nothing.getCurrentNodeList().isEmpty());
		assertEquals(CommonMessages.Marker_warning, nothing.getWarningMessage());
		assertNull(nothing.getErrorMessage());

		EvaluableElement empty = (EvaluableElement) all.get(5);
		// An empty select parses to no XPath and is reported as an error.
		assertNull(empty.getXPath());
		assertEquals(CommonMessages.XPathValidator_EmptyXPathExpression, empty.getErrorMessage());

		EvaluableElement malformed = (EvaluableElement) all.get(6);
		assertNull(malformed.getXPath());
		// The parser's own message is shown for a malformed expression.
		assertEquals("Unexpected ']'", malformed.getErrorMessage());
		assertNull(malformed.getWarningMessage());

		// the marker's location leads back to the same element (XSLTEditor.gotoMarker)
		String location = ViewAs.absoluteXPath(malformed);
		XEXPath xpath = new XEXPath(location, false);
		// The namespace context comes from the stylesheet root, where the xsl prefix used in the
		// location is declared.
		xpath.setNamespaceContext(new NamespaceContext(doc.getRootElement()));
		assertSame(malformed, xpath.selectSingleNode(doc));

		// a valid XPath set later clears the error and is evaluated at once
		((ValueOf) malformed).setXPath("order/item/note", true);
		assertNull(malformed.getErrorMessage());
		// The new path is evaluated against the existing context at once and finds the single note
		// of the item.
		assertEquals(1, malformed.getCurrentNodeList().size());
	}

	@Test
	public void variableNeedsEitherSelectOrContent() throws Exception {
		// Three variables: no select and no content, content only, and both select and content.
		Doc doc = evaluated("order.xsd", new Document(), """
				<?xe.source ../%s#order?>
				<xsl:stylesheet xmlns:xsl="http://www.w3.org/1999/XSL/Transform" version="1.0">\
				<xsl:template match="/"><xsl:variable name="a"/><xsl:variable name="b">t</xsl:variable>\
				<xsl:variable name="c" select="order">t</xsl:variable></xsl:template></xsl:stylesheet>""");
		List<de.lanritro.xslteditor.core.model.xml.Element> all = instructions(doc);
		Variable empty = (Variable) all.get(0);
		assertEquals(CommonMessages.Variable_empty_value, empty.getErrorMessage());
		assertNull(((Variable) all.get(1)).getErrorMessage());
		Variable both = (Variable) all.get(2);
		assertNull(both.getErrorMessage());
		// Having both is only a warning; the variable still has a value.
		assertEquals(CommonMessages.Variable_warning, both.getWarningMessage());

		// content added later gives the variable its value
		empty.appendChild(new de.lanritro.xslteditor.core.model.xml.Text("x"));
		// The error is recomputed when children change: adding text clears it and removing the
		// text brings it back.
		assertNull(empty.getErrorMessage());
		empty.removeChild(empty.getChildren().get(0));
		assertEquals(CommonMessages.Variable_empty_value, empty.getErrorMessage());
	}

	@Test
	public void clearedSelectCanBeSetAgainAndIsWritten() throws Exception {
		// Parsed without a URL or xe.source, so no schema is joined; only attribute handling is
		// checked here.
		Doc doc = parse(null, """
				<xsl:stylesheet xmlns:xsl="http://www.w3.org/1999/XSL/Transform" version="1.0">\
				<xsl:template match="/"><xsl:value-of select="a"/><xsl:for-each select="a"/><xsl:copy-of select="a"/>\
				<xsl:variable name="v" select="a"/></xsl:template></xsl:stylesheet>""");
		// EditXPath to empty, then undo
		for (de.lanritro.xslteditor.core.model.xml.Element e : instructions(doc)) {
			((EvaluableElement) e).setXPath("", true);
			// An empty XPath removes the select attribute entirely instead of leaving it empty.
			assertNull(e.toString(), e.getAttribute(de.lanritro.xslteditor.core.model.Constants.SELECT));
			((EvaluableElement) e).setXPath("a", true);
		}
		String text = written(doc);
		assertTrue(text, text.contains("<xsl:value-of select=\"a\">"));
		assertTrue(text, text.contains("<xsl:for-each select=\"a\">"));
		assertTrue(text, text.contains("<xsl:copy-of select=\"a\">"));
		// The variable's restored select is written after its name attribute, at the end of the
		// start tag.
		assertTrue(text, text.contains("select=\"a\"></xsl:variable>"));
	}
}
