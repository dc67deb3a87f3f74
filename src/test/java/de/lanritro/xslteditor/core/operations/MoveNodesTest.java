package de.lanritro.xslteditor.core.operations;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;

import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Node;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Move by drag or key, copy by Ctrl-drag, duplicate the selection above or below.
 */
public class MoveNodesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String XSL = Page.DECL + Page.STYLESHEET
			+ "<xsl:template match=\"/\"><out a=\"1\"><x k=\"v\"/><y/><!--c--><z/></out><res/></xsl:template></xsl:stylesheet>";

	private Page page;

	private Node node(final String name) {
		return page.target("xsl:template/" + name);
	}

	@Test
	public void movesToTheFirstAndTheLastChild() throws Exception {
		page = new Page(tmp.getRoot(), XSL);
		String after = page.run(new MoveNodes(node("out/x"), new Node[] { node("out/z") }, Location.BEFORE));
		assertThat(after, containsString("<out a=\"1\"><z></z><x k=\"v\"></x><y></y><!--c--></out>"));
		// two adjacent nodes after the last child keep their order
		after = page.run(new MoveNodes(node("out/comment()"), new Node[] { node("out/z"), node("out/x") }, Location.AFTER));
		assertThat(after, containsString("<out a=\"1\"><y></y><!--c--><z></z><x k=\"v\"></x></out>"));
	}

	@Test
	public void attributesMoveOntoElements() throws Exception {
		page = new Page(tmp.getRoot(), XSL);
		final Element x = (Element) node("out/x");
		// MoveDown's way: onto the next element, before its first attribute
		page.run(new MoveAttrAndNsDown(x, new Node[] { node("out/@a") }));
		assertEquals("a", x.getAttributes().get(0).getName().getLocalPart());
		// placed beside an element, an attribute goes onto the element's parent
		final String after = page.run(new MoveNodes(node("out/y"), new Node[] { node("out/x/@k") }, Location.BEFORE));
		assertThat(after, containsString("<out k=\"v\"><x a=\"1\"></x><y></y>"));
	}

	@Test
	public void copiesGoBesideTheirOriginals() throws Exception {
		page = new Page(tmp.getRoot(), XSL);
		// actions.CopyNodes moves detached copies
		final Node copy = node("out/x").copy();
		String after = page.run(new MoveNodes(node("res"), new Node[] { copy }, Location.ON, copy));
		assertThat(after, containsString("<res><x k=\"v\"></x></res>"));
		// adjacent nodes are copied as one block, others each by itself
		final Node[] selection = { node("out/x"), node("out/y"), node("out/z") };
		after = page.run(new MoveNodesAbove(node("out"), selection));
		assertThat(after, containsString("<out a=\"1\"><x k=\"v\"></x><y></y><x k=\"v\"></x><y></y><!--c--><z></z><z></z></out>"));
		page = new Page(tmp.newFolder(), XSL);
		after = page.run(new MoveNodesBelow(node("out"), new Node[] { node("out/x"), node("out/y"), node("out/z") }));
		assertThat(after, containsString("<out a=\"1\"><x k=\"v\"></x><y></y><x k=\"v\"></x><y></y><!--c--><z></z><z></z></out>"));
	}
}
