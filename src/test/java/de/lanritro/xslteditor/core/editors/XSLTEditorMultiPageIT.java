package de.lanritro.xslteditor.core.editors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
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

	static IFile createFile(final String name, final String content) throws Exception {
		final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("p");
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		final IFile file = project.getFile(name);
		file.create(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), true, null);
		return file;
	}

	static XSLTEditorMultiPage open(final IFile file) throws Exception {
		final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		final IEditorPart part = IDE.openEditor(page, file, true);
		assertTrue(part instanceof XSLTEditorMultiPage);
		return (XSLTEditorMultiPage) part;
	}

	static void dispatch() {
		while (Display.getCurrent().readAndDispatch()) {
			// run what is queued
		}
	}

	private static IDocument sourceDocument(final XSLTEditorMultiPage editor) {
		final StructuredTextEditor source = (StructuredTextEditor) editor.getInternalEditor(XSLTEditorMultiPage.XMLEDITOR_INDEX);
		return source.getDocumentProvider().getDocument(source.getEditorInput());
	}

	@Test
	public void opensDesignAndSourcePagesAndReusesTheEditor() throws Exception {
		final IFile file = createFile("open.xsl", XSL);
		final XSLTEditorMultiPage editor = open(file);
		final XSLTEditor design = (XSLTEditor) editor.getInternalEditor(XSLTEditorMultiPage.XSLTEDITOR_INDEX);
		final TreeItem root = design.lineViewer.targetViewer.getTree().getItem(0);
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
		final XSLTEditor design = (XSLTEditor) editor.getInternalEditor(XSLTEditorMultiPage.XSLTEDITOR_INDEX);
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
		PlatformUI.getWorkbench().getDisplay().timerExec(500, () -> closeDialogs());
		clickTab(editor, XSLTEditorMultiPage.XSLTEDITOR_INDEX);
		assertEquals(XSLTEditorMultiPage.XMLEDITOR_INDEX, editor.getActivePage());
	}

	/** Selects a page as a click on its tab does. */
	static void clickTab(final XSLTEditorMultiPage editor, final int index) {
		final XSLTEditor design = (XSLTEditor) editor.getInternalEditor(XSLTEditorMultiPage.XSLTEDITOR_INDEX);
		Composite c = design.lineViewer.targetViewer.getTree().getParent();
		while (!(c instanceof CTabFolder)) {
			c = c.getParent();
		}
		final CTabFolder folder = (CTabFolder) c;
		folder.setSelection(index);
		final Event click = new Event();
		click.item = folder.getItem(index);
		folder.notifyListeners(SWT.Selection, click);
	}

	static void closeDialogs() {
		for (final org.eclipse.swt.widgets.Shell shell : Display.getCurrent().getShells()) {
			if (shell.getParent() != null && shell.isVisible()) {
				shell.close();
			}
		}
	}

	static String treeText(final TreeItem[] items) {
		final StringBuilder sb = new StringBuilder();
		for (final TreeItem item : items) {
			sb.append(item.getText()).append('\n').append(treeText(item.getItems()));
		}
		return sb.toString();
	}
}
