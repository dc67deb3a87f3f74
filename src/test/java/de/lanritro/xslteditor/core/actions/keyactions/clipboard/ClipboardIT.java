/*
 * Integration tests of delete, cut, copy and paste on the design page's tree, run in the workbench
 * through WorkbenchRunner. Nodes are selected by path, the Edit commands are executed by id, and
 * the results are checked on the stylesheet's text, on the system clipboard and on the enabled
 * state of the shared actions that XSLTActionBarContributor holds. One test moves nodes between
 * two open editors and checks that each keeps its own undo history; another checks the messages
 * shown when a paste is refused.
 */
package de.lanritro.xslteditor.core.actions.keyactions.clipboard;

import static de.lanritro.xslteditor.core.Workbench.command;
import static de.lanritro.xslteditor.core.Workbench.createFile;
import static de.lanritro.xslteditor.core.Workbench.design;
import static de.lanritro.xslteditor.core.Workbench.node;
import static de.lanritro.xslteditor.core.Workbench.open;
import static de.lanritro.xslteditor.core.Workbench.page;
import static de.lanritro.xslteditor.core.Workbench.selectNodes;
import static de.lanritro.xslteditor.core.Workbench.stylesheetText;
import static de.lanritro.xslteditor.core.Workbench.typeIntoDialog;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchCommandConstants;
import org.junit.Test;
import org.junit.runner.RunWith;

import de.lanritro.xslteditor.core.ClipBoard;
import de.lanritro.xslteditor.core.WorkbenchRunner;
import de.lanritro.xslteditor.core.editors.XSLTActionBarContributor;
import de.lanritro.xslteditor.core.editors.XSLTEditor;
import de.lanritro.xslteditor.core.editors.XSLTEditorMultiPage;
import de.lanritro.xslteditor.core.model.StringProcessor;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Node;

/**
 * Delete, cut, copy and paste through the Edit menu's handlers (the keys and the
 * context menu use the same), within a stylesheet and between two, each undone and redone.
 */
@RunWith(WorkbenchRunner.class)
public class ClipboardIT {
	/**
	 * The out element holds an attribute, a namespaced element with an attribute, a child and
	 * text, an empty y and a comment, so each node kind can be moved; q is declared only on the
	 * stylesheet root.
	 */
	static final String XSL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" xmlns:q=\"urn:q\" version=\"1.0\">"
			+ "<xsl:template match=\"/\"><out a=\"1\"><q:x k=\"v\"><i/>t</q:x><y/><!--c--></out></xsl:template></xsl:stylesheet>";

	@Test
	public void cutCopyPasteAndDeleteWithinAndBetweenStylesheets() throws Exception {
		final XSLTEditorMultiPage first = open(createFile("a.xsl", XSL));
		final XSLTEditor a = design(first);
		final String before = stylesheetText(a);
		// Four edits follow: the copy of q:x pasted into y, the comment cut and pasted into y
		// after it, and the attribute deleted; the copy itself is no edit, which is why four undos
		// and four redos are used below.
		selectNodes(a, "xsl:template/out/q:x");
		command(IWorkbenchCommandConstants.EDIT_COPY);
		selectNodes(a, "xsl:template/out/y");
		command(IWorkbenchCommandConstants.EDIT_PASTE);
		selectNodes(a, "xsl:template/out/comment()");
		command(IWorkbenchCommandConstants.EDIT_CUT);
		selectNodes(a, "xsl:template/out/y");
		command(IWorkbenchCommandConstants.EDIT_PASTE);
		selectNodes(a, "xsl:template/out/@a");
		command(IWorkbenchCommandConstants.EDIT_DELETE);
		// Empty elements are written with start and end tags, and the comment now sits inside y
		// after the pasted copy of q:x.
		final String after = "<xsl:template match=\"/\"><out><q:x k=\"v\"><i></i>t</q:x><y><q:x k=\"v\"><i></i>t</q:x><!--c--></y></out></xsl:template>";
		assertEquals(after, stylesheetText(a));

		// into another stylesheet, which gets the namespace declared
		final XSLTEditorMultiPage second = open(createFile("b.xsl", XSL.replace(" xmlns:q=\"urn:q\"", "").replace("<out a=\"1\"><q:x k=\"v\"><i/>t</q:x><y/><!--c--></out>", "<res/>")));
		final XSLTEditor b = design(second);
		page().activate(first);
		// Both selected nodes are copied together and are pasted in document order.
		selectNodes(a, "xsl:template/out/y/q:x", "xsl:template/out/y/comment()");
		command(IWorkbenchCommandConstants.EDIT_COPY);
		page().activate(second);
		selectNodes(b, "xsl:template/res");
		command(IWorkbenchCommandConstants.EDIT_PASTE);
		assertThat(stylesheetText(b), containsString("<res><q:x k=\"v\"><i></i>t</q:x><!--c--></res>"));
		// The paste declared urn:q on the second stylesheet's root with the same prefix q.
		assertEquals("q", ((Element) b.lineViewer.xsltDoc.getRootElement()).getNamespace("urn:q").getPrefix());
		// each editor undoes its own changes
		command(IWorkbenchCommandConstants.EDIT_UNDO);
		assertEquals("<xsl:template match=\"/\"><res></res></xsl:template>", stylesheetText(b));
		page().activate(first);
		for (int i = 0; i < 4; i++) {
			command(IWorkbenchCommandConstants.EDIT_UNDO);
		}
		assertEquals(before, stylesheetText(a));
		for (int i = 0; i < 4; i++) {
			command(IWorkbenchCommandConstants.EDIT_REDO);
		}
		assertEquals(after, stylesheetText(a));
	}

	@Test
	public void copiedNodesComeBackEqualFromTheSystemClipboard() throws Exception {
		// The text gets characters outside ASCII, one of them outside ISO-8859-1, and a newline,
		// to check that they survive the clipboard.
		final XSLTEditor a = design("round.xsl", XSL.replace(">t<", ">t \u00fc\u20ac\n<"));
		final Node x = (Node) selectNodes(a, "xsl:template/out/q:x").getSelection()[0].getData();
		command(IWorkbenchCommandConstants.EDIT_COPY);
		// The clipboard text is parsed with x's parent as context, and only the last parsed node
		// is compared with x.
		final List<Node> pasted = StringProcessor.parseDocumentFragment(new ClipBoard().getClipboardContents(), x.getParent());
		assertEquals(StringProcessor.writeNodes(List.of(x)), StringProcessor.writeNodes(pasted.subList(pasted.size() - 1, pasted.size())));
		emptyClipboard();
		// An empty clipboard is read back as an empty string.
		assertEquals("", new ClipBoard().getClipboardContents());
	}

	private static void emptyClipboard() {
		// Contents are set first so that this application owns the clipboard, which lets
		// clearContents empty it.
		final Clipboard clipboard = new Clipboard(Display.getCurrent());
		clipboard.setContents(new Object[] { "-" }, new Transfer[] { TextTransfer.getInstance() });
		clipboard.clearContents();
		clipboard.dispose();
	}

	@Test
	public void theHandlersFollowTheSelectionAndTheClipboard() throws Exception {
		createFile("target.xml", "<out><line/></out>");
		// The target schema comes from target.xml, whose root out has a child line that the design
		// tree shows as a suggested node.
		final XSLTEditor a = design("states.xsl", XSL.replace("?>", "?><?xe.target target.xml#out?>"));
		emptyClipboard();
		selectNodes(a, "xsl:template/out/y");
		// With the clipboard empty, paste stays disabled even on a real element.
		assertEquals("cut copy delete", enabled());
		selectNodes(a, "xsl:template/out/line");
		// A node that the schema only suggests enables no action at all.
		assertEquals("", enabled());
		// nor do the keys change a node the schema only suggests
		final String before = stylesheetText(a);
		command("de.lanritro.xe.MoveDown");
		command("de.lanritro.xe.CopySelectionAbove");
		assertEquals(before, stylesheetText(a));
		selectNodes(a, "/xsl:stylesheet");
		// The stylesheet root can only be copied.
		assertEquals("copy", enabled());
		command(IWorkbenchCommandConstants.EDIT_COPY);
		selectNodes(a, "xsl:template/out/y");
		// Once the clipboard holds nodes, paste is enabled as well.
		assertEquals("cut copy paste delete", enabled());
	}

	/**
	 * Lists the enabled actions in a fixed order, separated by single spaces, so that an empty
	 * string means none is enabled.
	 */
	private static String enabled() {
		final StringBuilder sb = new StringBuilder();
		sb.append(XSLTActionBarContributor.cutAction.isEnabled() ? "cut " : "");
		sb.append(XSLTActionBarContributor.copyAction.isEnabled() ? "copy " : "");
		sb.append(XSLTActionBarContributor.pasteAction.isEnabled() ? "paste " : "");
		sb.append(XSLTActionBarContributor.deleteAction.isEnabled() ? "delete " : "");
		return sb.toString().trim();
	}

	@Test
	public void pasteExplainsWhatCannotGoThere() throws Exception {
		// y is replaced by a variable named v, whose name attribute the last paste below tries to
		// replace.
		final XSLTEditor a = design("refused.xsl", XSL.replace("<y/>", "<xsl:variable name=\"v\"/>"));
		final String before = stylesheetText(a);
		selectNodes(a, "xsl:template/out/q:x");
		command(IWorkbenchCommandConstants.EDIT_COPY);
		selectNodes(a, "xsl:template/out/comment()");
		// A comment takes no children, so pasting onto it is refused with a message.
		assertThat(typeIntoDialog(() -> command(IWorkbenchCommandConstants.EDIT_PASTE)), containsString("Nodes can only be pasted into an element."));
		selectNodes(a, "/xsl:stylesheet");
		command(IWorkbenchCommandConstants.EDIT_COPY);
		selectNodes(a, "xsl:template/out");
		// The copied stylesheet root may not be pasted into an ordinary element.
		assertThat(typeIntoDialog(() -> command(IWorkbenchCommandConstants.EDIT_PASTE)), containsString("holds a stylesheet element"));
		// The unclosed tag is not well-formed, so parsing it makes the clipboard operation fail.
		new ClipBoard().setClipboardContents("<a>");
		selectNodes(a, "xsl:template/out/@a");
		selectNodes(a, "xsl:template/out");
		assertThat(typeIntoDialog(() -> command(IWorkbenchCommandConstants.EDIT_PASTE)), containsString("The clipboard operation failed: "));
		// the name of a variable is the editor's
		new ClipBoard().setClipboardContents(StringProcessor.writeNodes(List.of(((Element) node(a, "xsl:template/out/xsl:variable")).getAttributes().get(0))));
		selectNodes(a, "xsl:template/out/@a");
		selectNodes(a, "xsl:template/out/xsl:variable");
		assertThat(typeIntoDialog(() -> command(IWorkbenchCommandConstants.EDIT_PASTE)), containsString("The attribute name is an internal attribute"));
		// None of the refused pastes changed the stylesheet.
		assertEquals(before, stylesheetText(a));
	}
}
