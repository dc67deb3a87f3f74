/*
 * Builds nodes with StringProcessor and places them with InsertNode on a Page, then checks the
 * written text. Elements, comments and processing instructions go among a node's children,
 * attributes and namespace declarations into the element's own lists, and nodes placed BEFORE or
 * AFTER the root element land among the document's children.
 */
package de.lanritro.xslteditor.core.operations;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;

import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.model.StringProcessor;
import de.lanritro.xslteditor.core.model.xml.Element;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Add nodes on, before or after the selected node, as the popup-menu actions build them.
 */
public class InsertNodeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * out declares the q prefix and has one attribute, giving targets for both kinds of list.
	 */
	static final String XSL = Page.DECL + Page.STYLESHEET
			+ "<xsl:template match=\"/\"><out xmlns:q=\"urn:q\" a=\"1\"><x/><y/></out></xsl:template></xsl:stylesheet>";

	@Test
	public void nodesGoOnBeforeOrAfterTheTarget() throws Exception {
		final Page page = new Page(tmp.getRoot(), XSL);
		final Element out = (Element) page.target("xsl:template/out");
		// out is passed as the context, so the q prefix declared on it can be resolved.
		final Element n = StringProcessor.parseElement(out, "q:n");
		// ON appends the new element as the last child of out, after y.
		page.run(new InsertNode(out, n, Location.ON));
		page.run(new InsertNode(page.target("xsl:template/out/x"), StringProcessor.parseComment("b"), Location.BEFORE));
		page.run(new InsertNode(page.target("xsl:template/out/x"), StringProcessor.parseProcessingInstruction("p d"), Location.AFTER));
		// AFTER the freshly inserted q:n, so the value-of comes last inside out.
		final String after = page.run(new InsertNode(n, StringProcessor.parseElement("xsl:value-of select=\".\""), Location.AFTER));
		// Traced: the comment before x, the instruction right after it, y unchanged, then q:n and
		// the value-of.
		assertThat(after, containsString("<!--b--><x></x><?p d?><y></y><q:n></q:n><xsl:value-of select=\".\"></xsl:value-of></out>"));
	}

	@Test
	public void attributesAndNamespacesGoToTheirOwnLists() throws Exception {
		final Page page = new Page(tmp.getRoot(), XSL);
		final Element out = (Element) page.target("xsl:template/out");
		// BEFORE the existing attribute a puts b into out's attribute list.
		page.run(new InsertNode(out.getAttributes().get(0), StringProcessor.parseAttribute(out, "b=\"2\""), Location.BEFORE));
		final String after = page.run(new InsertNode(out, StringProcessor.parseNamespace("xmlns:r=\"urn:r\""), Location.ON));
		assertThat(after, containsString("xmlns:r=\"urn:r\""));
		assertThat(after, containsString("b=\"2\""));
		// The children of out are untouched by the attribute and namespace inserts.
		assertThat(after, containsString("><x></x><y></y></out>"));
	}

	@Test
	public void nodesGoBeforeAndAfterTheStylesheet() throws Exception {
		final Page page = new Page(tmp.getRoot(), XSL);
		// BEFORE the root element puts the comment among the document's children ahead of
		// xsl:stylesheet.
		page.run(new InsertNode(page.doc.getRootElement(), StringProcessor.parseComment("top"), Location.BEFORE));
		final String after = page.run(new InsertNode(page.doc.getRootElement(), StringProcessor.parseComment("end"), Location.AFTER));
		assertThat(after, containsString("<!--top--><xsl:stylesheet"));
		// AFTER the root element puts it behind the closing tag.
		assertThat(after, containsString("</xsl:stylesheet><!--end-->"));
	}
}
