/*
 * Tests ReplaceNode, which puts a new node in the place of an old one, for an element rename and
 * for edits of an attribute, a comment and a text node. The new node comes from StringProcessor
 * parsing or from a Text constructor, and every replacement runs through Page.run's execute, undo
 * and redo checks. The expected strings show what the new node takes over from the old one and
 * what it does not.
 */
package de.lanritro.xslteditor.core.operations;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertTrue;

import de.lanritro.xslteditor.core.model.StringProcessor;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Text;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Rename and edit a node: the new node takes the old one's place, as RenameAD and EditAD
 * build it.
 */
public class ReplaceNodeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * x has its own namespace r, an attribute k and a child i, which a rename must keep; out
	 * declares q, which the new name q:row relies on.
	 */
	static final String XSL = Page.DECL + Page.STYLESHEET
			+ "<xsl:template match=\"/\"><out xmlns:q=\"urn:q\" a=\"1\"><x xmlns:r=\"urn:r\" k=\"v\"><i/></x><!--c-->t<y/></out>"
			+ "<xsl:variable name=\"v\" select=\"1\"/></xsl:template></xsl:stylesheet>";

	@Test
	public void renameKeepsAttributesNamespacesAndChildren() throws Exception {
		final Page page = new Page(tmp.getRoot(), XSL);
		final Element x = (Element) page.target("xsl:template/out/x");
		// x is the parsing context, so q:row's prefix resolves through out's declaration; the
		// expected text shows no new xmlns:q.
		String after = page.run(new ReplaceNode(x, StringProcessor.parseElement(x, "q:row")));
		assertThat(after, containsString("<q:row xmlns:r=\"urn:r\" k=\"v\"><i></i></q:row><!--c-->"));
		// the variable's own name and select are not carried over to the new one
		after = page.run(new ReplaceNode(page.target("xsl:template/xsl:variable"), StringProcessor.parseElement("xsl:variable name=\"w\" select=\"1\"")));
		// The pattern accepts either order of name and select, and (?s) lets .* match across line
		// breaks in the written text.
		assertTrue(after, after.matches("(?s).*<xsl:variable (name=\"w\" select=\"1\"|select=\"1\" name=\"w\")></xsl:variable></xsl:template>.*"));
	}

	@Test
	public void editReplacesAttributeCommentAndText() throws Exception {
		final Page page = new Page(tmp.getRoot(), XSL);
		final Element out = (Element) page.target("xsl:template/out");
		// The three replacements run as separate operations, and each lookup by XPath is made on
		// the tree left by the one before.
		page.run(new ReplaceNode(out.getAttributes().get(0), StringProcessor.parseAttribute(out, "a=\"2\"")));
		page.run(new ReplaceNode(page.target("xsl:template/out/comment()"), StringProcessor.parseComment("d")));
		final String after = page.run(new ReplaceNode(page.target("xsl:template/out/text()"), new Text("u", false, true, false)));
		// A single string checks all three edits together and that x, its namespace, its child and
		// y stay unchanged.
		assertThat(after, containsString("<out xmlns:q=\"urn:q\" a=\"2\"><x xmlns:r=\"urn:r\" k=\"v\"><i></i></x><!--d-->u<y></y></out>"));
	}
}
