/*
 * Runs CreateForEach on a Page, wrapping a target element in a new xsl:for-each over a source
 * node, and checks the written text. The fixture's line element holds XPaths of each kind the
 * rewrite must treat differently, and a second for-each lets the target itself be an evaluable
 * element or sit in an existing context.
 */
package de.lanritro.xslteditor.core.operations;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Map a repetition: the target is wrapped in an xsl:for-each over the source node and the
 * XPaths that ran in the old context are rewritten against the new one.
 */
public class CreateForEachTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Inside line: a path below order/item, order/item itself, a path outside it (order/total) and
	 * an absolute path.
	 */
	static final String XSL = Page.DECL + "<?xe.source source.xml#order?>" + Page.STYLESHEET
			+ "<xsl:template match=\"/\"><out><line><xsl:value-of select=\"order/item/name\"/><xsl:value-of select=\"order/item\"/>"
			+ "<xsl:if test=\"order/total\"/><xsl:value-of select=\"/order/item\"/></line>"
			+ "<xsl:for-each select=\"order/item\"><x><xsl:value-of select=\"name\"/></x></xsl:for-each></out></xsl:template></xsl:stylesheet>";

	@Test
	public void wrapsTargetAndRewritesInnerPaths() throws Exception {
		final Page page = new Page(tmp.getRoot(), XSL);
		// Wraps line in a for-each over order/item.
		final String after = page.run(new CreateForEach(page.target("xsl:template/out/line"), page.source("order/item")));
		// the common steps are cut, the anchor itself becomes ".", a foreign path turns absolute
		// and an absolute one stays
		assertThat(after, containsString("<out><xsl:for-each select=\"order/item\"><line>"
				+ "<xsl:value-of select=\"name\"></xsl:value-of><xsl:value-of select=\".\"></xsl:value-of>"
				+ "<xsl:if test=\"/order/total\"></xsl:if><xsl:value-of select=\"/order/item\"></xsl:value-of></line></xsl:for-each>"));
	}

	@Test
	public void shorterPathGoesUpToTheAncestor() throws Exception {
		final Page page = new Page(tmp.getRoot(), XSL);
		// The anchor is deeper than order/item: name itself becomes "." and order/item, one step
		// above, becomes "..".
		final String after = page.run(new CreateForEach(page.target("xsl:template/out/line"), page.source("order/item/name")));
		assertThat(after, containsString("<xsl:for-each select=\"order/item/name\"><line><xsl:value-of select=\".\"></xsl:value-of>"
				+ "<xsl:value-of select=\"..\"></xsl:value-of>"));
	}

	@Test
	public void forEachTargetHasItsOwnPathRewritten() throws Exception {
		final Page page = new Page(tmp.getRoot(), XSL);
		// The wrapped for-each's own select order/item loses the common step order and becomes
		// item, while name inside it, already relative to the item, stays.
		final String after = page.run(new CreateForEach(page.target("xsl:template/out/xsl:for-each"), page.source("order")));
		assertThat(after, containsString("<xsl:for-each select=\"order\"><xsl:for-each select=\"item\"><x><xsl:value-of select=\"name\">"));
	}

	@Test
	public void contextNodeAsSourceLeavesInnerPaths() throws Exception {
		final Page page = new Page(tmp.getRoot(), XSL);
		// x already runs on order/item, so the new for-each selects the context node "." and the
		// paths inside x are left as they are.
		final String after = page.run(new CreateForEach(page.target("xsl:template/out/xsl:for-each/x"), page.source("order/item")));
		assertThat(after, containsString("<xsl:for-each select=\".\"><x><xsl:value-of select=\"name\">"));
	}
}
