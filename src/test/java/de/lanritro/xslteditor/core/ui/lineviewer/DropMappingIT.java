/*
 * Integration tests in a running workbench that drag tree items on the Design page and check three
 * results: the stylesheet text, the operation the drop reports and the mapping lines the canvas
 * draws. DesignPage opens each stylesheet as its own file, expands both trees, and after every
 * drop expands them again so that new items can be found. The drop operation picks the
 * instruction: default and link give value-of, copy gives copy-of, and move wraps the target in a
 * for-each. Inside the stylesheet tree, a drag moves nodes and Ctrl-drag copies them. Undo and
 * redo are reached through the workbench's Edit commands.
 */
package de.lanritro.xslteditor.core.ui.lineviewer;

import static de.lanritro.xslteditor.core.Workbench.command;
import static de.lanritro.xslteditor.core.Workbench.dragAndDrop;
import static de.lanritro.xslteditor.core.ui.lineviewer.DesignPage.XSL;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchCommandConstants;
import org.junit.Test;
import org.junit.runner.RunWith;

import de.lanritro.xslteditor.core.WorkbenchRunner;

/**
 * Mapping by drag and drop between the Design page's trees, with the modifier keys'
 * operations, the lines it draws, and undo/redo of a mapping as one step; moving
 * nodes by dragging them inside the stylesheet tree and copying them by Ctrl-drag.
 */
@RunWith(WorkbenchRunner.class)
public class DropMappingIT {
	@Test
	public void droppingASourceNodeMapsItsValue() throws Exception {
		final DesignPage p = new DesignPage("valueof.xsl", XSL);
		// A default drop is reported as DROP_LINK; the select path order/item/name is relative to
		// the template's match on the root.
		assertEquals(DND.DROP_LINK, p.drop(p.source("order/item/name"), p.target("xsl:template/out/line"), DND.DROP_DEFAULT));
		assertThat(p.text(), containsString("<line><xsl:value-of select=\"order/item/name\"></xsl:value-of></line>"));
		// The line is looked up from the new value-of, which is what the mapping connects to the
		// source name.
		assertTrue(p.line(p.source("order/item/name"), p.target("xsl:template/out/line/xsl:value-of")));
		// on an element with a value-of the path is appended to it; the source namespace is declared
		p.drop(p.source("order/item").getChildren().get(1), p.target("xsl:template/out"), DND.DROP_LINK);
		assertThat(p.text(), containsString("xmlns:ns1=\"urn:p\""));
		// The new path is appended after the existing one, separated by a space, and the prefix p
		// becomes ns1 in the stylesheet.
		assertThat(p.text(), containsString("<xsl:value-of select=\"order/total order/item/ns1:price\">"));
		// on an attribute an attribute value template
		p.drop(p.source("order/item/@id"), p.target("xsl:template/out/@no"), DND.DROP_DEFAULT);
		// Dropped on an attribute, the path is written in braces as the attribute's value.
		assertThat(p.text(), containsString("no=\"{order/item/@id}\""));
	}

	@Test
	public void copyModifierInsertsCopyOfAndMoveModifierWrapsInForEach() throws Exception {
		final DesignPage p = new DesignPage("modifiers.xsl", XSL);
		// The copy modifier is reported back as DROP_COPY and inserts a copy-of into line.
		assertEquals(DND.DROP_COPY, p.drop(p.source("order/total"), p.target("xsl:template/out/line"), DND.DROP_COPY));
		assertThat(p.text(), containsString("<line><xsl:copy-of select=\"order/total\"></xsl:copy-of></line>"));
		// The move modifier wraps line in a for-each over the dropped path, and the mapping line
		// then ends at that for-each.
		assertEquals(DND.DROP_MOVE, p.drop(p.source("order/item"), p.target("xsl:template/out/line"), DND.DROP_MOVE));
		assertThat(p.text(), containsString("<xsl:for-each select=\"order/item\"><line>"));
		assertTrue(p.line(p.source("order/item"), p.target("xsl:template/out/xsl:for-each")));
	}

	@Test
	public void aStylesheetNodeDroppedOnTheSourceTreeIsMappedToIt() throws Exception {
		final DesignPage p = new DesignPage("reverse.xsl", XSL);
		// Dragging a stylesheet node onto a source node gives the same value-of as a drop in the
		// other direction.
		p.drop(p.target("xsl:template/out/line"), p.source("order/item/name"), DND.DROP_DEFAULT);
		assertThat(p.text(), containsString("<line><xsl:value-of select=\"order/item/name\"></xsl:value-of></line>"));
		// With move, the whole out element is wrapped in a for-each.
		p.drop(p.target("xsl:template/out"), p.source("order/item"), DND.DROP_MOVE);
		assertThat(p.text(), containsString("<xsl:for-each select=\"order/item\"><out"));
	}

	@Test
	public void dropsThatMapNothingAreRefused() throws Exception {
		final DesignPage p = new DesignPage("refused.xsl", XSL);
		final String before = p.text();
		// outside any template, a link within the stylesheet tree, within the source tree, and a
		// for-each for an attribute
		assertEquals(DND.DROP_NONE, p.drop(p.source("order/total"), p.target("."), DND.DROP_DEFAULT));
		assertEquals(DND.DROP_NONE, p.drop(p.target("xsl:template/out/line"), p.target("xsl:template/out"), DND.DROP_LINK));
		assertEquals(DND.DROP_NONE, p.drop(p.source("order/total"), p.source("order/item"), DND.DROP_DEFAULT));
		// An attribute cannot be wrapped in a for-each, so a move from @no is refused.
		assertEquals(DND.DROP_NONE, p.drop(p.target("xsl:template/out/@no"), p.source("order/item"), DND.DROP_MOVE));
		// Every refused drop leaves the stylesheet text exactly as it was.
		assertEquals(before, p.text());
	}

	@Test
	public void undoAndRedoTakeBackAndRedoAWholeMapping() throws Exception {
		final DesignPage p = new DesignPage("undo.xsl", XSL);
		final String before = p.text();
		// A move drop both inserts a for-each and moves line into it, yet a single Edit > Undo
		// takes all of it back.
		p.drop(p.source("order/item"), p.target("xsl:template/out/line"), DND.DROP_MOVE);
		final String after = p.text();
		assertThat(after, containsString("<xsl:for-each select=\"order/item\"><line>"));
		// Edit > Undo / Redo reach the contributor's handlers on the editor's undo context
		command(IWorkbenchCommandConstants.EDIT_UNDO);
		assertEquals(before, p.text());
		command(IWorkbenchCommandConstants.EDIT_REDO);
		assertEquals(after, p.text());
	}

	@Test
	public void dragMovesAndCtrlDragCopiesWithinTheStylesheetTree() throws Exception {
		final DesignPage p = new DesignPage("drag.xsl", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" version=\"1.0\">"
				+ "<xsl:template match=\"/\"><out a=\"1\"><x/><y/><z><i/></z></out><res/></xsl:template></xsl:stylesheet>");
		final String before = p.text();
		// A default drop inside the stylesheet tree moves y, and onto an element it becomes that
		// element's last child, after i.
		assertEquals(DND.DROP_MOVE, p.drop(p.target("xsl:template/out/y"), p.target("xsl:template/out/z"), DND.DROP_DEFAULT));
		assertThat(p.text(), containsString("<xsl:template match=\"/\"><out a=\"1\"><x></x><z><i></i><y></y></z></out><res></res></xsl:template>"));
		final TreeItem[] xz = { p.item(p.target("xsl:template/out/x")), p.item(p.target("xsl:template/out/z")) };
		// x and z are copied together onto res in their order, and z's copy carries i and the y
		// moved into it just before.
		assertEquals(DND.DROP_COPY, dragAndDrop(xz, p.item(p.target("xsl:template/res")), DND.DROP_COPY));
		final String copied = "<xsl:template match=\"/\"><out a=\"1\"><x></x><z><i></i><y></y></z></out><res><x></x><z><i></i><y></y></z></res></xsl:template>";
		assertThat(p.text(), containsString(copied));
		// not into itself, nor onto the parent it is in
		p.expand();
		assertEquals(DND.DROP_NONE, p.drop(p.target("xsl:template/out/z"), p.target("xsl:template/out/z/i"), DND.DROP_DEFAULT));
		assertEquals(DND.DROP_NONE, p.drop(p.target("xsl:template/out/x"), p.target("xsl:template/out"), DND.DROP_DEFAULT));
		assertThat(p.text(), containsString(copied));
		// Two undos take back the copy and then the move; the refused drops added nothing to undo.
		command(IWorkbenchCommandConstants.EDIT_UNDO);
		command(IWorkbenchCommandConstants.EDIT_UNDO);
		assertEquals(before, p.text());
	}
}
