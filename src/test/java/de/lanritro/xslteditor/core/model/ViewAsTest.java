/*
 * Checks ViewAs on one parsed stylesheet. logicalChildren removes instruction wrappers and
 * replaces xsl:element and xsl:attribute with the nodes they produce. logicalParent walks up past
 * instructions, stopping at the root template. independentBranchRoots and commonAncestor reduce a
 * selection to its topmost nodes. Child indices refer to the model order after parsing, in which
 * the xsl:attribute already stands first under out.
 */
package de.lanritro.xslteditor.core.model;

import static de.lanritro.xslteditor.core.Workbench.parse;
import static org.junit.Assert.*;

import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xslt.Doc;
import de.lanritro.xslteditor.core.model.xslt.Template;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.junit.Test;

/**
 * The logical (result) view of the stylesheet that the target tree, the schema suggestions and the
 * selection-based jobs (delete, move, cut, add parent) rest on.
 */
public class ViewAsTest {

	/**
	 * After parsing, out holds xsl:attribute, b, xsl:if (with xsl:element c and f) and d. The
	 * named template t holds e, outside the root template.
	 */
	static final String XSL = """
			<xsl:stylesheet xmlns:xsl="http://www.w3.org/1999/XSL/Transform" version="1.0">\
			<xsl:template match="/"><out x="1"><b/><xsl:if test="1"><xsl:element name="c" namespace="urn:c"/><f/></xsl:if>\
			<xsl:attribute name="a">v</xsl:attribute><d/></out></xsl:template>\
			<xsl:template name="t"><e/></xsl:template></xsl:stylesheet>""";

	static Doc doc() throws Exception {
		return parse(null, XSL);
	}

	@Test
	public void xslInstructionsAreReplacedByTheNodesTheyProduce() throws Exception {
		Element out = (Element) doc().getRootTemplate().getChildren().get(0);
		// the xsl:attribute has been moved in front of the first element child
		assertTrue(out.getChildren().get(0) instanceof de.lanritro.xslteditor.core.model.xslt.Attribute);

		List<String> names = new ArrayList<>();
		for (Node n : ViewAs.logicalChildren(out))
			names.add((n instanceof Attribute ? "@" : "") + n.getName());
		// x is a literal attribute and a comes from xsl:attribute. {urn:c}c comes from xsl:element
		// with its namespace, and f is lifted out of xsl:if.
		assertEquals(List.of("@x", "@a", "b", "{urn:c}c", "f", "d"), names);
	}

	@Test
	public void logicalParentSkipsInstructionsAndStopsAtTheRootTemplate() throws Exception {
		Doc doc = doc();
		Template root = doc.getRootTemplate();
		Element out = (Element) root.getChildren().get(0);
		Element xslIf = (Element) out.getChildren().get(2);
		// f sits inside xsl:if, so its logical parent skips the instruction and is out.
		assertSame(out, ViewAs.logicalParent(xslIf.getChildren().get(1)));
		assertSame(root, ViewAs.logicalParent(out));
		Template named = (Template) doc.getRootElement().getChildren().get(1);
		// e lies in a named template rather than under the root template, so it has no logical
		// parent.
		assertNull(ViewAs.logicalParent(named.getChildren().get(0)));
	}

	@Test
	public void selectionIsReducedToIndependentBranches() throws Exception {
		Doc doc = doc();
		Element out = (Element) doc.getRootTemplate().getChildren().get(0);
		Element xslIf = (Element) out.getChildren().get(2);
		Node f = xslIf.getChildren().get(1);
		Node d = out.getChildren().get(3);
		Element virtual = new Element(new QName("v"), out, true, false);

		// The stylesheet root is dropped here, so out is the topmost selected node and f, d and
		// the virtual child below it are absorbed. The IncludingStylesheet variant keeps the root,
		// which then covers the rest.
		assertEquals(List.of(out), ViewAs.independentBranchRoots(doc.getRootElement(), out, f, d, virtual));
		assertEquals(List.of(f, d), ViewAs.independentBranchRoots(f, d));
		assertEquals(List.of(doc.getRootElement()),
				ViewAs.independentBranchRootsIncludingStylesheet(doc.getRootElement(), out, f));
		assertSame(out, ViewAs.commonAncestor(f, d));
		// f and the xsl:element share xsl:if as their nearest ancestor, so the instruction itself
		// is returned rather than out.
		assertSame(xslIf, ViewAs.commonAncestor(f, xslIf.getChildren().get(0)));
	}
}
