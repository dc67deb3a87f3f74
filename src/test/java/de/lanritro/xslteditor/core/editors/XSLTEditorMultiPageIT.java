/*
 * Drives the multi-page stylesheet editor through the workbench. Each test creates a workspace
 * file from stylesheet text, opens it, and edits either the Design page (the tree of the inner
 * XSLTEditor) or the Source page (the live document of the StructuredTextEditor). It then switches
 * tabs and checks the tree, the source text, the dirty flag and the bytes on disk. Model edits go
 * through Executor.executeWithHistory with InsertNode, while source edits replace the whole
 * document text, so both directions of page synchronisation are exercised. Dialogs raised by a
 * page switch, a format or Save As are answered by callbacks given to answerDialogs, and its
 * result is compared with the number of dialogs expected.
 */
package de.lanritro.xslteditor.core.editors;

import static de.lanritro.xslteditor.core.Workbench.answerDialogs;
import static de.lanritro.xslteditor.core.Workbench.clickTab;
import static de.lanritro.xslteditor.core.Workbench.contents;
import static de.lanritro.xslteditor.core.Workbench.createFile;
import static de.lanritro.xslteditor.core.Workbench.design;
import static de.lanritro.xslteditor.core.Workbench.dispatch;
import static de.lanritro.xslteditor.core.Workbench.editableTexts;
import static de.lanritro.xslteditor.core.Workbench.node;
import static de.lanritro.xslteditor.core.Workbench.open;
import static de.lanritro.xslteditor.core.Workbench.page;
import static de.lanritro.xslteditor.core.Workbench.pressButton;
import static de.lanritro.xslteditor.core.Workbench.treeText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.namespace.QName;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.wst.sse.ui.StructuredTextEditor;
import org.junit.Test;
import org.junit.runner.RunWith;

import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.WorkbenchRunner;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.operations.Executor;
import de.lanritro.xslteditor.core.operations.InsertNode;

/**
 * The XSL Editor on a workspace file: open, re-use, page switch both ways with the caret,
 * format, save, save as, the encoding of the stylesheet (StringEditorInput).
 */
@RunWith(WorkbenchRunner.class)
public class XSLTEditorMultiPageIT {
	/**
	 * A single template whose result element orders holds a value-of. Tests reach orders by the
	 * path xsl:template/orders and edit the raw text around the literal <orders> and </orders>. If
	 * this text changes, those replacements may stop matching.
	 */
	static final String XSL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">\n"
			+ "<xsl:template match=\"/\"><orders><xsl:value-of select=\"/shop/name\"/></orders></xsl:template>\n"
			+ "</xsl:stylesheet>\n";

	/** The orders element of XSL in the editor's stylesheet. */
	static Element orders(final XSLTEditor editor) {
		// The cast holds only while the path names an element, which is true for XSL as long as
		// orders stays directly inside the template.
		return (Element) node(editor, "xsl:template/orders");
	}

	/**
	 * Reads the document held by the Source page's document provider, not a copy. Text set on it
	 * is what the editor sees and what a page switch or save picks up.
	 */
	private static IDocument sourceDocument(final XSLTEditorMultiPage editor) {
		final StructuredTextEditor source = (StructuredTextEditor) editor.getInternalEditor(XSLTEditorMultiPage.XMLEDITOR_INDEX);
		return source.getDocumentProvider().getDocument(source.getEditorInput());
	}

	@Test
	public void opensDesignAndSourcePagesAndReusesTheEditor() throws Exception {
		final IFile file = createFile("open.xsl", XSL);
		final XSLTEditorMultiPage editor = open(file);
		// Item 0 of the target tree must be the stylesheet element. The label is passed as the
		// assertion message, so a failure shows what was actually displayed.
		final TreeItem root = design(editor).lineViewer.targetViewer.getTree().getItem(0);
		assertTrue(root.getText(), root.getText().startsWith("stylesheet"));
		assertTrue(sourceDocument(editor).get().contains("<orders>"));
		// Opening the same file a second time must return the same editor instance rather than a
		// new one.
		assertSame(editor, open(file));
	}

	@Test
	public void sourceChangesReachTheDesignPageAndAreSaved() throws Exception {
		final IFile file = createFile("switch.xsl", XSL);
		final XSLTEditorMultiPage editor = open(file);
		// The Source page is activated before its text is edited. Switching back to Design
		// afterwards is what carries the change into the model.
		clickTab(editor, XSLTEditorMultiPage.XMLEDITOR_INDEX);
		final IDocument text = sourceDocument(editor);
		text.set(text.get().replace("<orders>", "<orders><count/>"));
		clickTab(editor, XSLTEditorMultiPage.XSLTEDITOR_INDEX);
		// Called after the switch so that UI work queued by it has run before the tree is
		// inspected.
		dispatch();
		final XSLTEditor design = design(editor);
		// count is nested below the template and orders, so the tree is expanded before its text
		// is collected.
		design.lineViewer.targetViewer.expandAll();
		assertTrue(editor.isDirty());
		assertTrue(treeText(design.lineViewer.targetViewer.getTree().getItems()).contains("count"));
		// A null progress monitor is passed. After the save the editor must be clean and the file
		// must hold the new element.
		editor.doSave(null);
		assertFalse(editor.isDirty());
		final String saved = contents(file);
		assertTrue(saved, saved.contains("<count"));
	}

	@Test
	public void malformedSourceKeepsTheSourcePage() throws Exception {
		final XSLTEditorMultiPage editor = open(createFile("broken.xsl", XSL));
		clickTab(editor, XSLTEditorMultiPage.XMLEDITOR_INDEX);
		final IDocument text = sourceDocument(editor);
		// Removing </orders> leaves the source not well-formed. Switching to Design must then
		// raise exactly one dialog, which is closed, and the editor must stay on the Source page.
		text.set(text.get().replace("</orders>", ""));
		assertEquals(1, answerDialogs(() -> clickTab(editor, XSLTEditorMultiPage.XSLTEDITOR_INDEX), Shell::close));
		assertEquals(XSLTEditorMultiPage.XMLEDITOR_INDEX, editor.getActivePage());
	}

	@Test
	public void designChangesAndTheSelectionReachTheSourcePage() throws Exception {
		final XSLTEditorMultiPage editor = open(createFile("caret.xsl", XSL));
		final XSLTEditor design = design(editor);
		final Element count = new Element(new QName("count"));
		// The insert goes through the undoable executor path, as a user action would, so the
		// editor becomes dirty without any text edit.
		Executor.executeWithHistory(new InsertNode(orders(design), count, Location.ON));
		// count is selected in the tree before the switch, so the Source caret can be checked
		// against its start tag.
		design.lineViewer.targetViewer.setSelection(new StructuredSelection(count));
		clickTab(editor, XSLTEditorMultiPage.XMLEDITOR_INDEX);
		final String text = sourceDocument(editor).get();
		assertTrue(text, text.contains("<count"));
		final StructuredTextEditor source = (StructuredTextEditor) editor.getInternalEditor(XSLTEditorMultiPage.XMLEDITOR_INDEX);
		// The caret offset must equal the index of the count start tag in the generated text.
		// Example: if "<count" starts at offset 180, the selection offset is 180.
		assertEquals(text.indexOf("<count"), ((ITextSelection) source.getSelectionProvider().getSelection()).getOffset());
		assertTrue(editor.isDirty());
	}

	@Test
	public void formatOnTheSourcePageIndentsByTwoSpaces() throws Exception {
		final XSLTEditorMultiPage editor = open(createFile("format.xsl", XSL));
		clickTab(editor, XSLTEditorMultiPage.XMLEDITOR_INDEX);
		// Source > Format (Ctrl+Shift+F)
		page().getWorkbenchWindow().getService(IHandlerService.class).executeCommand("org.eclipse.wst.sse.ui.format.document", null);
		final String text = sourceDocument(editor).get();
		// Two spaces per level: the template at 2, orders at 4, value-of at 6.
		assertTrue(text, text.contains("\n  <xsl:template match=\"/\">\n    <orders>\n      <xsl:value-of"));
		assertTrue(editor.isDirty());
		// the caret stays on a comment or a namespace declaration; text that reads like a
		// character reference stays text
		final String xsl = XSL.replace("<orders>", "<orders><!--c-->a&amp;#169;b");
		for (final String caret : new String[] { "<!--c-->", "xmlns:xsl" }) {
			// A one-element array lets the lambda hand the offset back, since a local captured by
			// a lambda must be effectively final.
			final int[] offset = new int[1];
			// Formatting must raise no dialog, hence the expected count of 0.
			assertEquals(caret, 0, answerDialogs(() -> offset[0] = format(editor, xsl, caret)));
			// format() puts the caret one character inside the part. Afterwards it must sit at
			// that part's start in the reformatted text. Example: a comment at 120 gets the caret
			// at 121, and after indentation moves the comment to 135 the caret must be 135.
			assertEquals(caret, sourceDocument(editor).get().indexOf(caret), offset[0]);
		}
		assertTrue(sourceDocument(editor).get().contains("a&amp;#169;b"));
	}

	/** Source > Format (Ctrl+Shift+F) of the text with the caret in the given part; returns the caret after. */
	private static int format(final XSLTEditorMultiPage editor, final String text, final String caretIn) throws Exception {
		// The whole text is replaced first, so each call formats the same unformatted stylesheet
		// regardless of earlier runs.
		sourceDocument(editor).set(text);
		final StructuredTextEditor source = (StructuredTextEditor) editor.getInternalEditor(XSLTEditorMultiPage.XMLEDITOR_INDEX);
		// +1 places the caret inside the part instead of on its boundary, where it could belong to
		// the text before it.
		source.getSelectionProvider().setSelection(new TextSelection(text.indexOf(caretIn) + 1, 0));
		page().getWorkbenchWindow().getService(IHandlerService.class).executeCommand("org.eclipse.wst.sse.ui.format.document", null);
		return ((ITextSelection) source.getSelectionProvider().getSelection()).getOffset();
	}

	@Test
	public void saveAsWritesTheNewFileAndRetargetsTheEditor() throws Exception {
		final IFile file = createFile("original.xsl", XSL);
		final XSLTEditorMultiPage editor = open(file);
		final XSLTEditor design = design(editor);
		// Only the model changes here; the insert is unsaved when Save As runs.
		Executor.executeWithHistory(new InsertNode(orders(design), new Element(new QName("count")), Location.ON));
		saveAs(editor, "copy.xsl");
		final IFile copy = file.getParent().getFile(new Path("copy.xsl"));
		assertTrue(contents(copy).contains("<count></count>"));
		// The original file keeps its last saved text, so Save As wrote only the copy.
		assertFalse(contents(file).contains("count"));
		// The editor now shows and targets the new file.
		assertEquals("copy.xsl", editor.getPartName());
		assertFalse(editor.isDirty());
		assertTrue(treeText(design(editor).lineViewer.targetViewer.getTree().getItems()).contains("count"));
		assertTrue(sourceDocument(editor).get().contains("<count"));
		// the next save goes to the new file
		Executor.executeWithHistory(new InsertNode(orders(design(editor)), new Element(new QName("total")), Location.ON));
		editor.doSave(null);
		assertTrue(contents(copy).contains("<total></total>"));
		assertFalse(contents(file).contains("total"));
	}

	/** Save As on the Source page after the Design page changed what the Source page saved last. */
	@Test
	public void saveAsFromTheSourcePageShowsTheSavedText() throws Exception {
		// Sequence: a Source edit is saved, then a Design edit is saved, then Save As runs from
		// Source. The Source page must end up with total, the text of the last Design save, and
		// not its own earlier save.
		final XSLTEditorMultiPage editor = open(createFile("both.xsl", XSL));
		clickTab(editor, XSLTEditorMultiPage.XMLEDITOR_INDEX);
		final IDocument text = sourceDocument(editor);
		text.set(text.get().replace("<orders>", "<orders><count/>"));
		editor.doSave(null);
		clickTab(editor, XSLTEditorMultiPage.XSLTEDITOR_INDEX);
		Executor.executeWithHistory(new InsertNode(orders(design(editor)), new Element(new QName("total")), Location.ON));
		editor.doSave(null);
		clickTab(editor, XSLTEditorMultiPage.XMLEDITOR_INDEX);
		saveAs(editor, "both-copy.xsl");
		assertTrue(sourceDocument(editor).get().contains("<total"));
		design(editor).lineViewer.targetViewer.expandAll();
		assertTrue(treeText(design(editor).lineViewer.targetViewer.getTree().getItems()).contains("total"));
	}

	/**
	 * Runs doSaveAs and expects exactly one dialog. The last editable text field gets the file
	 * name, then OK is pressed.
	 */
	private static void saveAs(final XSLTEditorMultiPage editor, final String name) throws Exception {
		assertEquals(1, answerDialogs(editor::doSaveAs, shell -> {
			// the file name field, below the folder field
			final List<Text> fields = editableTexts(shell);
			fields.get(fields.size() - 1).setText(name);
			pressButton(shell, IDialogConstants.OK_LABEL);
		}));
	}

	@Test
	public void stylesheetKeepsTheEncodingOfItsDeclaration() throws Exception {
		// The file is created empty and then given raw ISO-8859-1 bytes, so the bytes on disk
		// match the encoding in the declaration. setContents is called with force true, no local
		// history and no monitor.
		final IFile file = createFile("latin.xsl", "");
		final String latin = XSL.replace("UTF-8", "ISO-8859-1").replace("<orders>", "<orders>Grüße");
		file.setContents(new ByteArrayInputStream(latin.getBytes(StandardCharsets.ISO_8859_1)), true, false, null);
		final XSLTEditorMultiPage editor = open(file);
		// Grüße reads back correctly only if the editor decoded the bytes by the declared
		// ISO-8859-1.
		assertTrue(sourceDocument(editor).get().contains("<orders>Grüße"));
		Executor.executeWithHistory(new InsertNode(orders(design(editor)), new Element(new QName("count")), Location.ON));
		editor.doSave(null);
		// The saved bytes are decoded as ISO-8859-1. The umlaut and ß survive only if the save
		// wrote the declared encoding.
		assertTrue(new String(file.getContents(true).readAllBytes(), StandardCharsets.ISO_8859_1).contains("<orders>Grüße<xsl:value-of"));
		// text that is not well-formed yet is saved from the source page as UTF-8, not in the
		// platform's charset
		final IFile unfinished = createFile("unfinished.xsl", XSL.replace("<orders>", "<orders>Grüße"));
		final XSLTEditorMultiPage unfinishedEditor = open(unfinished);
		clickTab(unfinishedEditor, XSLTEditorMultiPage.XMLEDITOR_INDEX);
		final IDocument text = sourceDocument(unfinishedEditor);
		// Removing </orders> makes the text not well-formed before the save, so it is saved from
		// the source text.
		text.set(text.get().replace("</orders>", ""));
		unfinishedEditor.doSave(null);
		assertTrue(contents(unfinished), contents(unfinished).contains("<orders>Grüße<xsl:value-of"));
	}
}
