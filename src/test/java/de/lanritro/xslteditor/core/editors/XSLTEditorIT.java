/*
 * Tests for the design-only XSLTEditor's handling of its document: saving, the dirty mark, refused
 * and questioned saves, workspace changes, files outside the workspace, stored versions, and XPath
 * problem markers. Most tests open a workspace file built from XSL, change the model by running an
 * InsertNode at orders through Executor.executeWithHistory, then save and compare the file
 * contents or editor state. Dialogs raised by a call are handled by answerDialogs, whose returned
 * count the tests check so that an unexpected or missing dialog fails. dispatch is called after
 * workspace changes so the editor's reaction runs before the assertions.
 */
package de.lanritro.xslteditor.core.editors;

import static de.lanritro.xslteditor.core.Workbench.answerDialogs;
import static de.lanritro.xslteditor.core.Workbench.contents;
import static de.lanritro.xslteditor.core.Workbench.createFile;
import static de.lanritro.xslteditor.core.Workbench.design;
import static de.lanritro.xslteditor.core.Workbench.dispatch;
import static de.lanritro.xslteditor.core.Workbench.editableTexts;
import static de.lanritro.xslteditor.core.Workbench.findControl;
import static de.lanritro.xslteditor.core.Workbench.open;
import static de.lanritro.xslteditor.core.Workbench.openDesign;
import static de.lanritro.xslteditor.core.Workbench.page;
import static de.lanritro.xslteditor.core.Workbench.pressButton;
import static de.lanritro.xslteditor.core.Workbench.shownText;
import static de.lanritro.xslteditor.core.Workbench.treeText;
import static de.lanritro.xslteditor.core.editors.XSLTEditorMultiPageIT.XSL;
import static de.lanritro.xslteditor.core.editors.XSLTEditorMultiPageIT.orders;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.XPathMarker;
import de.lanritro.xslteditor.core.model.ViewAs;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xslt.EvaluableElement;
import de.lanritro.xslteditor.core.operations.Executor;
import de.lanritro.xslteditor.core.operations.InsertNode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFileState;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.resources.ResourceAttributes;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.FileEditorInput;
import org.junit.Test;
import org.junit.runner.RunWith;

import de.lanritro.xslteditor.core.WorkbenchRunner;

/**
 * The design-only editor on a workspace or outside file: save, dirty mark, out-of-sync and
 * missing-namespace saves, workspace changes (XSLTDocumentProvider); XPath problem markers
 * and going to them.
 */
@RunWith(WorkbenchRunner.class)
public class XSLTEditorIT {
	@Test
	public void designEditorSavesOperationsAndShowsTheDirtyMark() throws Exception {
		final IFile file = createFile("design.xsl", XSL);
		final XSLTEditor editor = openDesign(file);
		// Records every property id the editor fires, to check that the dirty change was
		// announced.
		final List<Integer> events = new ArrayList<>();
		editor.addPropertyListener((source, id) -> events.add(id));
		assertFalse(editor.isDirty());
		// Appends a count element inside orders with an undo history entry, which makes the editor
		// dirty.
		Executor.executeWithHistory(new InsertNode(orders(editor), new Element(new QName("count")), Location.ON));
		assertTrue(editor.isDirty());
		assertTrue(events.contains(IEditorPart.PROP_DIRTY));
		// A null progress monitor is passed; the save must reach the file before the contents
		// check below.
		editor.doSave(null);
		assertFalse(editor.isDirty());
		assertTrue(contents(file), contents(file).contains("<count></count></orders>"));
		// an undo after the save leaves the saved state, the redo returns to it
		editor.getOperationHistory().undo(editor.getUndoContext(), null, null);
		assertTrue(editor.isDirty());
		editor.getOperationHistory().redo(editor.getUndoContext(), null, null);
		assertFalse(editor.isDirty());
	}

	@Test
	public void saveOverAFileChangedOnDiskIsRefused() throws Exception {
		final IFile file = createFile("sync.xsl", XSL);
		final XSLTEditor editor = openDesign(file);
		final File disk = file.getLocation().toFile();
		// Writes straight to disk outside the workspace API, and moves the timestamp 10000 ms
		// ahead so the file differs from what the workspace last recorded.
		Files.writeString(disk.toPath(), XSL.replace("orders", "external"));
		disk.setLastModified(disk.lastModified() + 10000);
		Executor.executeWithHistory(new InsertNode(orders(editor), new Element(new QName("count")), Location.ON));
		// A one-slot array lets the lambda hand the dialog text back.
		final String[] shown = new String[1];
		// Exactly one dialog appears; closing it cancels, so the editor stays dirty and the file
		// keeps no count.
		assertEquals(1, answerDialogs(() -> editor.doSave(null), shell -> {
			shown[0] = shownText(shell);
			shell.close();
		}));
		assertTrue(shown[0], shown[0].contains("has been changed on the file system"));
		assertTrue(editor.isDirty());
		assertFalse(contents(file).contains("count"));
	}

	@Test
	public void saveOffersToDeclareAMissingNamespace() throws Exception {
		final IFile file = createFile("ns.xsl", XSL);
		final XSLTEditor editor = openDesign(file);
		// Namespace urn:x with prefix x has no declaration in XSL, so saving asks whether to
		// declare it.
		Executor.executeWithHistory(new InsertNode(orders(editor), new Element(new QName("urn:x", "a", "x")), Location.ON));
		assertEquals(1, answerDialogs(() -> editor.doSave(null), shell -> pressButton(shell, CommonMessages.General_Yes)));
		// the declaration is added, the file not yet written
		assertTrue(editor.isDirty());
		assertFalse(contents(file).contains("urn:x"));
		editor.doSave(null);
		assertFalse(editor.isDirty());
		assertTrue(contents(file), contents(file).contains("xmlns:x=\"urn:x\"") && contents(file).contains("<x:a></x:a>"));
	}

	@Test
	public void workspaceChangesReachTheEditor() throws Exception {
		final IFile file = createFile("ws.xsl", XSL);
		final XSLTEditor editor = openDesign(file);
		// force is true and no local history is kept; the change comes through the workspace so
		// the editor reloads the tree without becoming dirty.
		file.setContents(new ByteArrayInputStream(XSL.replace("orders", "invoices").getBytes(StandardCharsets.UTF_8)), true, false, null);
		dispatch();
		assertTrue(treeText(editor.lineViewer.targetViewer.getTree().getItems()).contains("invoices"));
		assertFalse(editor.isDirty());
		// A move renames the editor, and deleting the moved file closes it.
		file.move(new Path("moved.xsl"), true, null);
		dispatch();
		assertEquals("moved.xsl", editor.getPartName());
		final IFile moved = ((FileEditorInput) editor.getEditorInput()).getFile();
		moved.delete(true, null);
		dispatch();
		assertNull(page().findEditor(editor.getEditorInput()));
	}

	/** A save that failed, or one that overwrote a file (Save As), leaves the editor following its file. */
	@Test
	public void workspaceChangesReachTheEditorAfterAFailedOrOverwritingSave() throws Exception {
		final IFile file = createFile("readonly.xsl", XSL);
		final XSLTEditor editor = openDesign(file);
		// A read-only file makes the save fail with one dialog, which is just closed.
		final ResourceAttributes attributes = file.getResourceAttributes();
		attributes.setReadOnly(true);
		file.setResourceAttributes(attributes);
		Executor.executeWithHistory(new InsertNode(orders(editor), new Element(new QName("count")), Location.ON));
		assertEquals(1, answerDialogs(() -> editor.doSave(null), Shell::close));
		// Writable again, the file is changed outside the editor, which must still reload it.
		attributes.setReadOnly(false);
		file.setResourceAttributes(attributes);
		file.setContents(new ByteArrayInputStream(XSL.replace("orders", "invoices").getBytes(StandardCharsets.UTF_8)), true, false, null);
		dispatch();
		assertTrue(treeText(editor.lineViewer.targetViewer.getTree().getItems()).contains("invoices"));

		final IFile other = createFile("overwritten.xsl", XSL);
		// OK comes after the answer, so that the question whether to overwrite gets the next one
		assertEquals(2, answerDialogs(editor::doSaveAs, shell -> {
			// The last editable text field of the Save As dialog takes the file name.
			final List<Text> fields = editableTexts(shell);
			fields.get(fields.size() - 1).setText("overwritten.xsl");
			shell.getDisplay().asyncExec(() -> pressButton(shell, IDialogConstants.OK_LABEL));
		}, shell -> pressButton(shell, IDialogConstants.YES_LABEL)));
		assertTrue(contents(other).contains("invoices"));
		other.setContents(new ByteArrayInputStream(XSL.replace("orders", "bills").getBytes(StandardCharsets.UTF_8)), true, false, null);
		dispatch();
		// The editor now follows overwritten.xsl: a change there shows up in its tree.
		assertTrue(treeText(editor.lineViewer.targetViewer.getTree().getItems()).contains("bills"));
	}

	@Test
	public void aClosedEditorNoLongerFollowsItsFile() throws Exception {
		final IFile file = createFile("closed.xsl", XSL);
		page().closeEditor(openDesign(file), false);
		// Collects everything logged while the file of the closed editor changes; no entry means
		// the editor's file listener went away with it.
		final List<IStatus> errors = new ArrayList<>();
		final ILogListener listener = (status, plugin) -> errors.add(status);
		Platform.addLogListener(listener);
		file.setContents(new ByteArrayInputStream(XSL.replace("orders", "invoices").getBytes(StandardCharsets.UTF_8)), true, false, null);
		dispatch();
		// The listener is removed before the assertion, so a failure cannot leave it registered.
		Platform.removeLogListener(listener);
		assertTrue(errors.toString(), errors.isEmpty());
	}

	@Test
	public void fileOutsideTheWorkspaceIsLoadedAndSaved() throws Exception {
		final File outside = File.createTempFile("outside", ".xsl");
		Files.writeString(outside.toPath(), XSL);
		// A FileStoreEditorInput on the local file system opens the temp file directly, outside
		// the workspace.
		final XSLTEditor editor = (XSLTEditor) IDE.openEditor(page(), new FileStoreEditorInput(EFS.getLocalFileSystem().fromLocalFile(outside)), XSLTEditor.ID);
		Executor.executeWithHistory(new InsertNode(orders(editor), new Element(new QName("count")), Location.ON));
		editor.doSave(null);
		assertFalse(editor.isDirty());
		assertTrue(Files.readString(outside.toPath()).contains("<count></count></orders>"));
		// a save that stops at a missing namespace leaves the file as it was
		final String saved = Files.readString(outside.toPath());
		Executor.executeWithHistory(new InsertNode(orders(editor), new Element(new QName("urn:x", "a", "x")), Location.ON));
		// Answering No stops the save, and the file keeps what the first save wrote.
		assertEquals(1, answerDialogs(() -> editor.doSave(null), shell -> pressButton(shell, CommonMessages.General_No)));
		assertEquals(saved, Files.readString(outside.toPath()));
		// Closes without saving and removes the temp file.
		editor.close(false);
		outside.delete();
	}

	/** A stored version of a file, e.g. one of its local history, shows its own content. */
	@Test
	public void storedVersionShowsItsOwnContent() throws Exception {
		final IFile file = createFile("history.xsl", XSL);
		// keepHistory is true, so the history holds the orders version replaced here, which is
		// opened below.
		file.setContents(new ByteArrayInputStream(XSL.replace("orders", "invoices").getBytes(StandardCharsets.UTF_8)), true, true, null);
		final IFileState stored = file.getHistory(null)[0];
		// A minimal storage input: it always exists and has no image, no persistable form and no
		// adapters.
		final XSLTEditor editor = (XSLTEditor) IDE.openEditor(page(), new IStorageEditorInput() {
			public IStorage getStorage() {
				return stored;
			}

			public String getName() {
				return stored.getName();
			}

			public String getToolTipText() {
				return stored.getName();
			}

			public boolean exists() {
				return true;
			}

			public ImageDescriptor getImageDescriptor() {
				return null;
			}

			public IPersistableElement getPersistable() {
				return null;
			}

			public <T> T getAdapter(final Class<T> adapter) {
				return null;
			}
		}, XSLTEditor.ID);
		editor.lineViewer.targetViewer.expandAll();
		final String shown = treeText(editor.lineViewer.targetViewer.getTree().getItems());
		assertTrue(shown, shown.contains("orders") && !shown.contains("invoices"));
	}

	@Test
	public void xpathProblemsAreMarkedAndGoToTheirNode() throws Exception {
		// shop.xml roots the source tree at shop; the empty select gives an error, and /shop/nme,
		// a name not in shop.xml, gives a warning.
		createFile("shop.xml", "<shop><name/><item/></shop>");
		final IFile file = createFile("marker.xsl", XSL.replace("<xsl:stylesheet", "<?xe.source shop.xml#shop?><xsl:stylesheet")
				.replace("<orders>", "<orders><xsl:value-of select=\"\"/><xsl:value-of select=\"/shop/nme\"/>"));
		final XSLTEditor design = design(open(file));
		final EvaluableElement empty = (EvaluableElement) orders(design).getChildren().get(0);
		final IMarker error = marker(file, IMarker.SEVERITY_ERROR);
		// A marker's LOCATION holds the absolute XPath of its node, which is how going to it finds
		// the node.
		assertEquals(ViewAs.absoluteXPath(empty), error.getAttribute(IMarker.LOCATION));
		assertEquals(CommonMessages.XPathValidator_EmptyXPathExpression, error.getAttribute(IMarker.MESSAGE));
		final IMarker warning = marker(file, IMarker.SEVERITY_WARNING);
		assertEquals(ViewAs.absoluteXPath((Element) orders(design).getChildren().get(1)), warning.getAttribute(IMarker.LOCATION));
		// as a double click in the Problems view: the node is selected and its XPath dialog opens
		assertEquals(1, answerDialogs(() -> IDE.openEditor(page(), error), shell -> {
			findControl(shell, Text.class).setText("/shop/item");
			pressButton(shell, IDialogConstants.OK_LABEL);
		}));
		assertSame(empty, ((IStructuredSelection) design.lineViewer.targetViewer.getSelection()).getFirstElement());
		assertEquals("/shop/item", empty.getStringXPath());
		assertFalse(error.exists());
		// a marker whose problem is gone is removed when it is gone to
		XPathMarker.create(file, ViewAs.absoluteXPath(empty), "old", IMarker.SEVERITY_WARNING);
		assertEquals(0, answerDialogs(() -> IDE.openEditor(page(), marker(file, IMarker.SEVERITY_WARNING, "old"))));
		// Only the warning for /shop/nme remains.
		assertEquals(1, file.findMarkers(IMarker.PROBLEM, false, 0).length);
	}

	/**
	 * Returns the first problem marker of the given severity and, when a message is passed, with
	 * that message; markers lacking a severity read as -1 and never match, and no match ends the
	 * test with an AssertionError.
	 */
	private static IMarker marker(final IFile file, final int severity, final String... message) throws Exception {
		for (final IMarker m : file.findMarkers(IMarker.PROBLEM, false, 0)) {
			if (m.getAttribute(IMarker.SEVERITY, -1) == severity && (message.length == 0 || message[0].equals(m.getAttribute(IMarker.MESSAGE)))) {
				return m;
			}
		}
		throw new AssertionError("no marker of severity " + severity);
	}
}
