/*
 * Tests WrapNodes, which puts a new element, parsed with out as its context, around the selected
 * nodes. Sibling elements x and y are wrapped where they stood, while a lone attribute moves onto
 * a new wrapper appended as out's last child. Page.run checks both cases through execute, undo and
 * redo.
 */
package de.lanritro.xslteditor.core.operations;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;

import de.lanritro.xslteditor.core.model.StringProcessor;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Node;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Add a parent element around the selected siblings (selection/AddParentElement).
 */
public class WrapNodesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String XSL = Page.DECL + Page.STYLESHEET
			+ "<xsl:template match=\"/\"><out a=\"1\"><x/><y/><z/></out></xsl:template></xsl:stylesheet>";

	@Test
	public void siblingsAreWrappedInPlace() throws Exception {
		final Page page = new Page(tmp.getRoot(), XSL);
		final Element out = (Element) page.target("xsl:template/out");
		final Node[] nodes = { page.target("xsl:template/out/x"), page.target("xsl:template/out/y") };
		// w takes the place of x, the first selected sibling, and z, which was not selected, stays
		// after it.
		final String after = page.run(new WrapNodes(nodes, StringProcessor.parseElement(out, "w")));
		assertThat(after, containsString("<out a=\"1\"><w><x></x><y></y></w><z></z></out>"));
	}

	@Test
	public void attributesAloneGetTheWrapperAppended() throws Exception {
		final Page page = new Page(tmp.getRoot(), XSL);
		final Element out = (Element) page.target("xsl:template/out");
		// The attribute a leaves out and is set on w, which is appended after z rather than put
		// where the attribute was.
		final String after = page.run(new WrapNodes(new Node[] { out.getAttributes().get(0) }, StringProcessor.parseElement(out, "w")));
		assertThat(after, containsString("<out><x></x><y></y><z></z><w a=\"1\"></w></out>"));
	}
}
