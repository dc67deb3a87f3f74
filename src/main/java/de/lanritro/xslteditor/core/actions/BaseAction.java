/*
 * Base for editor actions that work on the line viewer of the active XSLT editor. Each lookup asks
 * the workbench again, so results always follow whichever editor is active at call time. Both a
 * plain XSLTEditor and page 0 of an XSLTEditorMultiPage count. Enablement and the target selection
 * rest on getLineViewer, while run(IAction) forwards to the subclass's run().
 */
package de.lanritro.xslteditor.core.actions;

import de.lanritro.xslteditor.core.editors.XSLTEditor;
import de.lanritro.xslteditor.core.editors.XSLTEditorMultiPage;
import de.lanritro.xslteditor.core.ui.lineviewer.LineViewer;
import de.lanritro.xslteditor.core.ui.lineviewer.SearchableTreeViewer;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;

/**
 * Provide common methods used by action classes
 * 
 */
public abstract class BaseAction extends Action implements IWorkbenchWindowActionDelegate {

	@Override
	public void dispose() {

	}

	@Override
	public void init(IWorkbenchWindow window) {

	}

	@Override
	public void selectionChanged(IAction action, ISelection selection) {
	}

	@Override
	public boolean isEnabled() {
		// Any other kind of active editor yields null here, which disables the action.
		if (super.isEnabled() && getLineViewer() != null && getLineViewer().isEditable()) {
			return true;
		}
		return false;
	}

	public SearchableTreeViewer getTargetViewer() {
		LineViewer lineViewer = getLineViewer();
		return lineViewer != null ? lineViewer.targetViewer : null;
	}

	public SearchableTreeViewer getSourceViewer() {
		LineViewer lineViewer = getLineViewer();
		return lineViewer != null ? lineViewer.sourceViewer : null;
	}

	public LineViewer getLineViewer() {
		IEditorPart activeEditor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		if (activeEditor instanceof XSLTEditor) {
			XSLTEditor xsltEditor = (XSLTEditor) activeEditor;
			return xsltEditor.lineViewer;
		} else if (activeEditor instanceof XSLTEditorMultiPage) {
			XSLTEditorMultiPage xsltEditorMultiPage = (XSLTEditorMultiPage) activeEditor;
			// The multi-page editor must hold its XSLTEditor at index 0, or this cast throws.
			XSLTEditor xsltEditor = (XSLTEditor) xsltEditorMultiPage.getInternalEditor(0);
			return xsltEditor.lineViewer;
		}
		return null;
	}

	public IStructuredSelection getSelection() {
		if (getTargetViewer() == null)
			return new StructuredSelection();
		return (IStructuredSelection) getTargetViewer().getSelection();
	}

	/**
	 * this run method is hidden but reference to the simple run() in every action class
	 */
	@Override
	public final void run(IAction action) {
		run();
	}

}
