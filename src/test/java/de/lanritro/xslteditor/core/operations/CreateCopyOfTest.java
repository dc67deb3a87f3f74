/*
 * Runs CreateCopyOf on a Page built from a stylesheet text and checks the text returned by run for
 * the new xsl:copy-of and its select. The two drops show the path being made relative to whatever
 * evaluation context the location falls in.
 */
package de.lanritro.xslteditor.core.operations;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;

import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.model.xslt.CopyOf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Copy a source node: an xsl:copy-of is placed at the drop location, its path relative to
 * the context it lands in.
 */
public class CreateCopyOfTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void copyOfPathFitsTheContextOfTheLocation() throws Exception {
		// xe.source names source.xml, the source document of the page.
		final Page page = new Page(tmp.getRoot(), Page.DECL + "<?xe.source source.xml#order?>" + Page.STYLESHEET
				+ "<xsl:template match=\"/\"><out><line/><xsl:for-each select=\"order/item\"><x/></xsl:for-each></out></xsl:template></xsl:stylesheet>");
		// as actions.CopyOf builds it
		String after = page.run(new CreateCopyOf(page.target("xsl:template/out/xsl:for-each/x"), page.source("order/item/name"), Location.ON, new CopyOf()));
		assertThat(after, containsString("<x><xsl:copy-of select=\"name\"></xsl:copy-of></x>"));
		// AFTER line places the copy beside it in the root template, whose context is the
		// document, so the full path order/total is kept.
		after = page.run(new CreateCopyOf(page.target("xsl:template/out/line"), page.source("order/total"), Location.AFTER, new CopyOf()));
		assertThat(after, containsString("<line></line><xsl:copy-of select=\"order/total\"></xsl:copy-of><xsl:for-each"));
	}
}
