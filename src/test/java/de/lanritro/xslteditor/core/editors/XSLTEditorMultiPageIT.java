package de.lanritro.xslteditor.core.editors;

import static de.lanritro.xslteditor.core.Workbench.clickTab;
import static de.lanritro.xslteditor.core.Workbench.createFile;
import static de.lanritro.xslteditor.core.Workbench.design;
import static de.lanritro.xslteditor.core.Workbench.dispatch;
import static de.lanritro.xslteditor.core.Workbench.open;
import static de.lanritro.xslteditor.core.Workbench.whenDialogOpens;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.wst.sse.ui.StructuredTextEditor;
import org.junit.Test;
import org.junit.runner.RunWith;

import de.lanritro.xslteditor.core.WorkbenchRunner;

/**
 * The XSL Editor on a workspace file: open, re-use, page switch, save.
 */
@RunWith(WorkbenchRunner.class)
public class XSLTEditorMultiPageIT {
	private static final String XSL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">\n"
			+ "<xsl:template match=\"/\"><orders><xsl:value-of select=\"/shop/name\"/></orders></xsl:template>\n"
			+ "</xsl:stylesheet>\n";

	private static IDocument sourceDocument(final XSLTEditorMultiPage editor) {
		final StructuredTextEditor source = (StructuredTextEditor) editor.getInternalEditor(XSLTEditorMultiPage.XMLEDITOR_INDEX);
		return source.getDocumentProvider().getDocument(source.getEditorInput());
	}

	@Test
	public void opensDesignAndSourcePagesAndReusesTheEditor() throws Exception {
		final IFile file = createFile("open.xsl", XSL);
		final XSLTEditorMultiPage editor = open(file);
		final TreeItem root = design(editor).lineViewer.targetViewer.getTree().getItem(0);
		assertTrue(root.getText(), root.getText().startsWith("stylesheet"));
		assertTrue(sourceDocument(editor).get().contains("<orders>"));
		assertSame(editor, open(file));
	}

	@Test
	public void sourceChangesReachTheDesignPageAndAreSaved() throws Exception {
		final IFile file = createFile("switch.xsl", XSL);
		final XSLTEditorMultiPage editor = open(file);
		clickTab(editor, XSLTEditorMultiPage.XMLEDITOR_INDEX);
		final IDocument text = sourceDocument(editor);
		text.set(text.get().replace("<orders>", "<orders><count/>"));
		clickTab(editor, XSLTEditorMultiPage.XSLTEDITOR_INDEX);
		dispatch();
		final XSLTEditor design = design(editor);
		design.lineViewer.targetViewer.expandAll();
		assertTrue(editor.isDirty());
		assertTrue(treeText(design.lineViewer.targetViewer.getTree().getItems()).contains("count"));
		editor.doSave(null);
		assertFalse(editor.isDirty());
		final String saved = new String(file.getContents(true).readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(saved, saved.contains("<count"));
	}

	@Test
	public void malformedSourceKeepsTheSourcePage() throws Exception {
		final XSLTEditorMultiPage editor = open(createFile("broken.xsl", XSL));
		clickTab(editor, XSLTEditorMultiPage.XMLEDITOR_INDEX);
		final IDocument text = sourceDocument(editor);
		text.set(text.get().replace("</orders>", ""));
		whenDialogOpens(Shell::close);
		clickTab(editor, XSLTEditorMultiPage.XSLTEDITOR_INDEX);
		assertEquals(XSLTEditorMultiPage.XMLEDITOR_INDEX, editor.getActivePage());
	}

	static String treeText(final TreeItem[] items) {
		final StringBuilder sb = new StringBuilder();
		for (final TreeItem item : items) {
			sb.append(item.getText()).append('\n').append(treeText(item.getItems()));
		}
		return sb.toString();
	}
}
