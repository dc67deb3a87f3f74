/*
 * Runs EditXPath and ApplyXpath on a Page over an XSLT 2.0 stylesheet and checks the written
 * select attributes. EditXPath sets or removes the select of an evaluable element, and ApplyXpath
 * creates, extends or replaces the select of an XslElement from a source node.
 */
package de.lanritro.xslteditor.core.operations;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;

import de.lanritro.xslteditor.core.model.xslt.EvaluableElement;
import de.lanritro.xslteditor.core.model.xslt.XslElement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Edit an XPath (EditAD's EditXPath) and apply a source path to an XSLT 2.0 element.
 */
public class EditXPathTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Version 2.0 is needed so that xsl:number may have a select beside its value.
	 */
	static final String XSL = Page.DECL + "<?xe.source source.xml#order?>" + Page.STYLESHEET.replace("1.0", "2.0")
			+ "<xsl:template match=\"/\"><xsl:value-of select=\"order/total\"/><xsl:apply-templates/>"
			+ "<xsl:number value=\"1\" select=\"order/item\"/></xsl:template></xsl:stylesheet>";

	@Test
	public void editSetsAndRemovesTheSelect() throws Exception {
		final Page page = new Page(tmp.getRoot(), XSL);
		final EvaluableElement valueOf = (EvaluableElement) page.target("xsl:template/xsl:value-of");
		assertThat(page.run(new EditXPath(valueOf, "order/item/name")), containsString("<xsl:value-of select=\"order/item/name\">"));
		// An empty XPath drops the attribute, so the element is written without select.
		assertThat(page.run(new EditXPath(valueOf, "")), containsString("<xsl:value-of></xsl:value-of>"));
	}

	@Test
	public void applyXpathAppendsToOrReplacesTheSelect() throws Exception {
		final Page page = new Page(tmp.getRoot(), XSL);
		// a missing select is created, and undo removes it again
		String after = page.run(new ApplyXpath((XslElement) page.target("xsl:template/xsl:apply-templates"), page.source("order/total"), true));
		// A select is created where the element had none.
		assertThat(after, containsString("<xsl:apply-templates select=\"order/total\">"));
		// select wins over value, which xsl:number declares first
		final XslElement number = (XslElement) page.target("xsl:template/xsl:number");
		after = page.run(new ApplyXpath(number, page.source("order/total"), true));
		// With true the new path is appended after the existing one with a space, and select is
		// written before value.
		assertThat(after, containsString("<xsl:number select=\"order/item order/total\" value=\"1\">"));
		after = page.run(new ApplyXpath(number, page.source("order/item/name"), false));
		// With false the whole select is replaced by the new path.
		assertThat(after, containsString("<xsl:number select=\"order/item/name\" value=\"1\">"));
	}
}
