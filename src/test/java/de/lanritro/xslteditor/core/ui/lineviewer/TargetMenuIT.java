/*
 * Integration tests for the stylesheet tree's context menu on the Design page: Edit XPath and Add
 * here. answerDialogs starts the action and passes each dialog that opens to a callback. The type
 * helper fills the XPath field, records the error line and whether OK is enabled, then presses OK.
 * The first test follows the value-of's select through validation, mapping lines and problem
 * markers; the second realizes nodes that a target schema suggests.
 */
package de.lanritro.xslteditor.core.ui.lineviewer;

import static de.lanritro.xslteditor.core.Workbench.answerDialogs;
import static de.lanritro.xslteditor.core.Workbench.chooseFromMenu;
import static de.lanritro.xslteditor.core.Workbench.controls;
import static de.lanritro.xslteditor.core.ui.lineviewer.DesignPage.XSL;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Test;
import org.junit.runner.RunWith;

import de.lanritro.xslteditor.core.WorkbenchRunner;
import de.lanritro.xslteditor.core.actions.contextmenu.Edit;
import de.lanritro.xslteditor.core.model.xml.Node;

/**
 * The stylesheet tree's Edit XPath (with the dialog's validation) and Add here.
 */
@RunWith(WorkbenchRunner.class)
public class TargetMenuIT {
	@Test
	public void editXPathValidatesAndTheLineAndMarkersFollow() throws Exception {
		final DesignPage p = new DesignPage("xpath.xsl", XSL);
		final Node valueOf = p.target("xsl:template/out/xsl:value-of");
		final Tree tree = p.viewer.targetViewer.getTree();
		final List<String> seen = new ArrayList<>();
		tree.setSelection(p.item(valueOf));
		// One dialog gets three texts in turn: an empty one, an unbalanced one, and a path that
		// parses but matches nothing; OK then commits only the last.
		answerDialogs(() -> chooseFromMenu(tree, Edit.EDIT_XPATH), shell -> type(shell, seen, "", "order/(", "order/nothing"));
		// the validator's message shows; OK stays enabled in the XPath dialog
		assertEquals("The XPath expression is empty. ok", seen.get(0));
		// seen.get(1) belongs to "order/(", so the message is checked only by its start.
		assertThat(seen.get(1), startsWith("Invalid XPath expression: "));
		assertThat(p.text(), containsString("select=\"order/nothing\""));
		// The new select matches no source node, so no line from total is drawn and the file gets
		// a problem marker instead.
		assertFalse(p.line(p.source("order/total"), valueOf));
		assertEquals("The XPath expression matches no node of the source.", p.file.findMarkers(IMarker.PROBLEM, false, 0)[0].getAttribute(IMarker.MESSAGE));
		// a click on the XPath status icon left of the row edits it too
		final Event up = new Event();
		// The x lies left of the first row's text by the tree indent, then half an icon in, at the
		// icon's centre; for instance, text at 60, an indent of 40 and an icon width of 16 give
		// 28. The y is 5 pixels below the top of the value-of row.
		up.x = tree.getItem(0).getTextBounds(0).x - LineViewer.TREE_INDENT_X + LineViewer.ICON_WIDTH / 2;
		up.y = p.item(valueOf).getBounds().y + 5;
		// A path that matches a source node brings the line back and clears the marker.
		answerDialogs(() -> tree.notifyListeners(SWT.MouseUp, up), shell -> type(shell, seen, "order/item/name"));
		assertThat(p.text(), containsString("select=\"order/item/name\""));
		assertTrue(p.line(p.source("order/item/name"), valueOf));
		assertEquals(0, p.file.findMarkers(IMarker.PROBLEM, false, 0).length);
	}

	/** Types each text into the XPath dialog, notes the error shown and whether OK is enabled, then OK. */
	private static void type(final Shell shell, final List<String> seen, final String... texts) {
		// the XPath, then the read-only error line
		final List<Text> fields = controls(shell, Text.class);
		for (final String text : texts) {
			fields.get(0).setText(text);
			// " ok" is added only when the default button is enabled, so an entry ending in "ok"
			// means OK stayed usable despite the error.
			seen.add(fields.get(1).getText().trim() + (shell.getDefaultButton().isEnabled() ? " ok" : ""));
		}
		// A Selection event on the default button acts as pressing OK, which commits the text
		// typed last.
		shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
	}

	@Test
	public void addHereRealizesSuggestedNodes() throws Exception {
		// An xe.target instruction is added after the source one, and out is removed from the
		// template, so out exists only as a virtual node from target.xml.
		final DesignPage p = new DesignPage("addhere.xsl", XSL.replace("?>\n<xsl:", "?><?xe.target target.xml#out?>\n<xsl:")
				.replace("<out no=\"\"><line/><xsl:value-of select=\"order/total\"/></out>", ""));
		final Node out = p.viewer.xsltDoc.getRootTemplate().getChildren().get(0);
		assertTrue(out.isVirtual());
		final Tree tree = p.viewer.targetViewer.getTree();
		// The selected item is sum, the virtual out's second child.
		tree.setSelection(p.item(out.getChildren().get(1)));
		chooseFromMenu(tree, Edit.ADD_HERE);
		// Only sum and its ancestor out are written; line stays virtual.
		assertThat(p.text(), containsString("<xsl:template match=\"/\"><out><sum></sum></out></xsl:template>"));
		// several at once
		p.expand();
		final Node line = out.getChildren().get(0);
		// The selection holds both text and its parent line, and line is written only once, with
		// text inside it.
		tree.setSelection(new TreeItem[] { p.item(line.getChildren().get(0)), p.item(line) });
		chooseFromMenu(tree, Edit.ADD_HERE);
		assertThat(p.text(), containsString("<out><line><text></text></line><sum></sum></out>"));
	}
}
