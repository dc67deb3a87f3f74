/*
 * Tests that copied stylesheet nodes keep their namespace declarations on the way through the
 * clipboard text. StringProcessor.writeNodes turns the selection into that text,
 * parseDocumentFragment reads it back against the paste target, and PasteNodes inserts the result.
 * Each paste runs through Page.run, so undo and redo must also bring the text back and raise one
 * model event each. One test pastes into a second stylesheet that lacks the prefixes and then into
 * the first one, where they are in scope; the other pastes a lone namespace node.
 */
package de.lanritro.xslteditor.core.operations;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;

import de.lanritro.xslteditor.core.model.StringProcessor;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Node;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Copy and paste: Copy writes the selection under an xe:root anchor that declares the
 * namespaces it uses, Paste unwraps it and PasteNodes inserts it, declaring what is missing.
 */
public class PasteNodesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * q is declared on the stylesheet root, so it is in scope across the whole template; r is
	 * declared only on y, so it is in scope only inside y.
	 */
	static final String XSL = Page.DECL + Page.STYLESHEET.replace("Transform\"", "Transform\" xmlns:q=\"urn:q\"")
			+ "<xsl:template match=\"/\"><out a=\"1\"><q:x><i/></q:x><y xmlns:r=\"urn:r\"/></out></xsl:template></xsl:stylesheet>";

	@Test
	public void pastedNodesBringTheirNamespaces() throws Exception {
		final Page page = new Page(tmp.getRoot(), XSL);
		final Element out = (Element) page.target("xsl:template/out");
		final Node x = out.getChildren().get(0);
		// y is out's second child, and its one namespace node is the xmlns:r declaration.
		final Node r = ((Element) out.getChildren().get(1)).getNamespaces().get(0);
		// The selection mixes an element, an attribute and a namespace node; the expected text
		// writes the namespaces first, then the attributes, then the element, with q declared on
		// the xe:root anchor because q:x uses it.
		final String clipboard = StringProcessor.writeNodes(Arrays.asList(x, out.getAttributes().get(0), r));
		assertThat(clipboard, containsString("<xe:root xmlns:xe=\"http://lanritro.de/xe\" xmlns:q=\"urn:q\">"
				+ "<xe:namespaces xmlns:r=\"urn:r\"></xe:namespaces><xe:attributes a=\"1\"></xe:attributes><q:x><i></i></q:x></xe:root>"));

		// into another stylesheet: q and r are declared on its root
		final Page other = new Page(tmp.newFolder(), Page.DECL + Page.STYLESHEET + "<xsl:template match=\"/\"><res/></xsl:template></xsl:stylesheet>");
		final Element res = (Element) other.target("xsl:template/res");
		// The fragment is parsed with res as its context, because that is where it is pasted.
		String after = other.run(new PasteNodes(res, StringProcessor.parseDocumentFragment(clipboard, res)));
		assertThat(after, containsString("xmlns:q=\"urn:q\" xmlns:r=\"urn:r\""));
		// The attribute a lands on res itself, while the element q:x becomes its child.
		assertThat(after, containsString("<res a=\"1\"><q:x><i></i></q:x></res>"));

		// where they are in scope nothing is declared again
		final Element y = (Element) out.getChildren().get(1);
		// Both prefixes are already in scope at y: r on y itself and q on the stylesheet root.
		after = page.run(new PasteNodes(y, StringProcessor.parseDocumentFragment(clipboard, y)));
		assertThat(after, containsString("xmlns:q=\"urn:q\" version"));
		// y keeps its single xmlns:r and gains a, and q stays directly followed by version on the
		// root, so no declaration was added.
		assertThat(after, containsString("<y xmlns:r=\"urn:r\" a=\"1\"><q:x><i></i></q:x></y>"));
	}

	@Test
	public void namespacesAlonePasteOntoTheTarget() throws Exception {
		final Page page = new Page(tmp.getRoot(), XSL);
		final Element out = (Element) page.target("xsl:template/out");
		final Node r = ((Element) out.getChildren().get(1)).getNamespaces().get(0);
		final String clipboard = StringProcessor.writeNodes(Arrays.asList(r));
		// With only a namespace node in the clipboard, it becomes a declaration on out, written
		// before out's attribute a, and nothing of the xe anchor reaches the stylesheet.
		final String after = page.run(new PasteNodes(out, StringProcessor.parseDocumentFragment(clipboard, out)));
		assertThat(after, containsString("<out xmlns:r=\"urn:r\" a=\"1\">"));
		assertThat(after, not(containsString("xmlns:xe")));
	}
}
