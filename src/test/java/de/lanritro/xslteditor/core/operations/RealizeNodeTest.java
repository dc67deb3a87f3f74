/*
 * Tests how nodes suggested by a target schema become real stylesheet content. The xe.target
 * processing instruction points at target.xml's out element, and Page attaches that schema, which
 * shows up as virtual nodes under the root template. The out helper returns that virtual root.
 * RealizeNode, RealizeNodes and InsertNode each run through Page.run, so execute, undo and redo
 * are checked against the text with one event per step.
 */
package de.lanritro.xslteditor.core.operations;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;

import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.model.StringProcessor;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Node;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Realize the nodes a target schema suggests ("Add here"), alone, several at once, or before
 * an insertion into them.
 */
public class RealizeNodeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The template is empty, so its out child exists only as a virtual node from the schema and
	 * not in the written text.
	 */
	static final String XSL = Page.DECL + "<?xe.target target.xml#out?>" + Page.STYLESHEET
			+ "<xsl:template match=\"/\"/></xsl:stylesheet>";
	/**
	 * line has an attribute no and a child text, and sum is out's second child, which gives the
	 * tests both attributes and elements to realize.
	 */
	static final String TARGET = "<out><line no=\"\"><text/></line><sum/></out>";

	@Test
	public void realizingANodeRealizesItsVirtualAncestors() throws Exception {
		final Page page = new Page(tmp.getRoot(), XSL, "target.xml", TARGET);
		final Element line = (Element) out(page).getChildren().get(0);
		// Realizing the no attribute also writes its virtual parent line and grandparent out, but
		// not line's child text, as the expected text shows.
		final String after = page.run(new RealizeNode(line.getAttributes().get(0)));
		assertThat(after, containsString("<xsl:template match=\"/\"><out><line no=\"\"></line></out></xsl:template>"));
	}

	@Test
	public void severalNodesAreRealizedInOneStep() throws Exception {
		final Page page = new Page(tmp.getRoot(), XSL, "target.xml", TARGET);
		final Node text = out(page).getChildren().get(0).getChildren().get(0);
		// text, the first child of line, and sum are realized by one operation, which Page.run
		// accepts only with one event; line is written as text's ancestor, while its no attribute,
		// which was not asked for, is not.
		final String after = page.run(new RealizeNodes(Arrays.asList(text, out(page).getChildren().get(1))));
		assertThat(after, containsString("<out><line><text></text></line><sum></sum></out>"));
	}

	@Test
	public void insertingIntoAVirtualElementRealizesItFirst() throws Exception {
		final Page page = new Page(tmp.getRoot(), XSL, "target.xml", TARGET);
		final Node sum = out(page).getChildren().get(1);
		// Inserting a comment on the virtual sum writes out and sum first, then puts the comment
		// inside sum.
		final String after = page.run(new InsertNode(sum, StringProcessor.parseComment("c"), Location.ON));
		assertThat(after, containsString("<out><sum><!--c--></sum></out>"));
	}

	@Test
	public void aTargetNamespaceIsDeclaredOnTheStylesheet() throws Exception {
		// The target root is in namespace urn:r under the prefix r.
		final Page page = new Page(tmp.getRoot(), XSL, "target.xml", "<r:out xmlns:r=\"urn:r\"><r:line/></r:out>");
		final String after = page.run(new RealizeNode(out(page).getChildren().get(0)));
		// The stylesheet declares urn:r under the prefix ns1 rather than reusing r.
		assertThat(after, containsString("xmlns:ns1=\"urn:r\""));
		assertThat(after, containsString("<ns1:out><ns1:line></ns1:line></ns1:out>"));
	}

	/** The virtual root of the target schema under the root template. */
	private static Element out(final Page page) {
		// Index 0 finds the virtual root only while it is the template's first child.
		return (Element) page.doc.getRootTemplate().getChildren().get(0);
	}
}
