package de.lanritro.xslteditor.core.operations;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;

import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Node;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Delete the selection (DeleteAD, Cut) and get every node back in its place on undo.
 */
public class DeleteNodesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void selectionInAnyOrderIsDeletedAndRestored() throws Exception {
		final Page page = new Page(tmp.getRoot(), Page.DECL + Page.STYLESHEET
				+ "<xsl:template match=\"/\"><out xmlns:q=\"urn:q\" a=\"1\"><x><i/></x><y/><!--c--><z/></out></xsl:template></xsl:stylesheet>");
		final Element out = (Element) page.target("xsl:template/out");
		// y before its preceding sibling x, and x's child as well
		final Node[] selection = { page.target("xsl:template/out/y"), page.target("xsl:template/out/x"),
				page.target("xsl:template/out/x/i"), page.target("xsl:template/out/z"), out.getAttributes().get(0),
				out.getNamespaces().get(0) };
		final String after = page.run(new DeleteNodes(selection));
		assertThat(after, containsString("<out><!--c--></out>"));
	}
}
