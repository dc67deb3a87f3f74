package de.lanritro.xslteditor.core;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

import de.lanritro.xslteditor.core.editors.XSLTEditor;
import de.lanritro.xslteditor.core.editors.XSLTEditorMultiPage;

/**
 * What the in-workbench tests (WorkbenchRunner) do as a user would: files in a workspace project,
 * editors, page tabs, dialogs.
 */
public final class Workbench {
	private Workbench() {
	}

	/** A file in the workspace project "p", created with the project when needed. */
	public static IFile createFile(final String name, final String content) throws Exception {
		final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("p");
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		final IFile file = project.getFile(name);
		file.create(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), true, null);
		return file;
	}

	public static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/** Opens the file in its default editor, the XSL Editor for .xsl files. */
	public static XSLTEditorMultiPage open(final IFile file) throws Exception {
		final IEditorPart part = IDE.openEditor(page(), file, true);
		assertTrue(String.valueOf(part), part instanceof XSLTEditorMultiPage);
		return (XSLTEditorMultiPage) part;
	}

	public static XSLTEditor design(final XSLTEditorMultiPage editor) {
		return (XSLTEditor) editor.getInternalEditor(XSLTEditorMultiPage.XSLTEDITOR_INDEX);
	}

	/** Runs what is queued on the UI thread. */
	public static void dispatch() {
		while (Display.getCurrent().readAndDispatch()) {
			// run what is queued
		}
	}

	/** Selects a page as a click on its tab does. */
	public static void clickTab(final XSLTEditorMultiPage editor, final int index) {
		Composite c = design(editor).lineViewer.targetViewer.getTree().getParent();
		while (!(c instanceof CTabFolder)) {
			c = c.getParent();
		}
		final CTabFolder folder = (CTabFolder) c;
		folder.setSelection(index);
		final Event click = new Event();
		click.item = folder.getItem(index);
		folder.notifyListeners(SWT.Selection, click);
	}

	/**
	 * Hands the next dialog that opens to the given code (which answers or closes it); for code
	 * that opens a modal dialog on the UI thread.
	 */
	public static void whenDialogOpens(final Consumer<Shell> answer) {
		final Display display = Display.getCurrent();
		final Shell main = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		display.timerExec(200, new Runnable() {
			@Override
			public void run() {
				final Shell active = display.getActiveShell();
				if (active != null && active != main && active.isVisible()) {
					answer.accept(active);
				} else {
					display.timerExec(200, this);
				}
			}
		});
	}
}
