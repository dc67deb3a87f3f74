package de.lanritro.xslteditor.core.actions;

import static de.lanritro.xslteditor.core.Workbench.command;
import static de.lanritro.xslteditor.core.Workbench.createFile;
import static de.lanritro.xslteditor.core.Workbench.design;
import static de.lanritro.xslteditor.core.Workbench.dispatch;
import static de.lanritro.xslteditor.core.Workbench.dragOverAndDrop;
import static de.lanritro.xslteditor.core.Workbench.open;
import static de.lanritro.xslteditor.core.Workbench.stylesheetText;
import static org.junit.Assert.assertEquals;

import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchCommandConstants;
import org.junit.Test;
import org.junit.runner.RunWith;

import de.lanritro.xslteditor.core.WorkbenchRunner;
import de.lanritro.xslteditor.core.editors.XSLTEditor;

/**
 * J31, J32 Moving nodes by dragging them inside the stylesheet tree and copying them by Ctrl-drag.
 */
@RunWith(WorkbenchRunner.class)
public class DragNodesIT {
	static final String XSL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" version=\"1.0\">"
			+ "<xsl:template match=\"/\"><out a=\"1\"><x/><y/><z><i/></z></out><res/></xsl:template></xsl:stylesheet>";

	private XSLTEditor editor;

	private TreeItem[] items(final String... xpaths) {
		final TreeItem[] items = new TreeItem[xpaths.length];
		for (int i = 0; i < xpaths.length; i++) {
			items[i] = editor.lineViewer.targetViewer.find(editor.lineViewer.xsltDoc.getRootElement().selectSingleNode(xpaths[i]));
		}
		return items;
	}

	private String drop(final int operation, final String onto, final String... dragged) throws Exception {
		final int done = dragOverAndDrop(items(dragged), items(onto)[0], operation);
		dispatch();
		editor.lineViewer.targetViewer.expandAll();
		return done + " " + stylesheetText(editor).substring(24);
	}

	@Test
	public void dragMovesAndCtrlDragCopiesIntoAnElement() throws Exception {
		editor = design(open(createFile("drag.xsl", XSL)));
		editor.lineViewer.targetViewer.expandAll();
		final String before = stylesheetText(editor);
		assertEquals(DND.DROP_MOVE + " <out a=\"1\"><x></x><z><i></i><y></y></z></out><res></res></xsl:template>",
				drop(DND.DROP_DEFAULT, "xsl:template/out/z", "xsl:template/out/y"));
		assertEquals(DND.DROP_COPY + " <out a=\"1\"><x></x><z><i></i><y></y></z></out><res><x></x><z><i></i><y></y></z></res></xsl:template>",
				drop(DND.DROP_COPY, "xsl:template/res", "xsl:template/out/x", "xsl:template/out/z"));
		// not into itself, nor onto the parent it is in
		assertEquals(DND.DROP_NONE + " <out a=\"1\"><x></x><z><i></i><y></y></z></out><res><x></x><z><i></i><y></y></z></res></xsl:template>",
				drop(DND.DROP_DEFAULT, "xsl:template/out/z/i", "xsl:template/out/z"));
		assertEquals(DND.DROP_NONE + " <out a=\"1\"><x></x><z><i></i><y></y></z></out><res><x></x><z><i></i><y></y></z></res></xsl:template>",
				drop(DND.DROP_DEFAULT, "xsl:template/out", "xsl:template/out/x"));
		command(IWorkbenchCommandConstants.EDIT_UNDO);
		command(IWorkbenchCommandConstants.EDIT_UNDO);
		assertEquals(before, stylesheetText(editor));
	}
}
