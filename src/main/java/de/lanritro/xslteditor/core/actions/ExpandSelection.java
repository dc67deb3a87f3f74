/*
 * Expands the selection in the line-viewer tree of the active editor by running an ExpandSelection
 * operation through Executor.executeWithContext. getTargetViewer decides whether the action
 * applies. It takes the active editor and reaches its line viewer, either directly or through the
 * first internal editor of a multi-page editor. It returns the target tree viewer only when that
 * tree holds keyboard focus.
 */
package de.lanritro.xslteditor.core.actions;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.editors.XSLTEditor;
import de.lanritro.xslteditor.core.editors.XSLTEditorMultiPage;
import de.lanritro.xslteditor.core.operations.Executor;
import de.lanritro.xslteditor.core.ui.lineviewer.LineViewer;
import de.lanritro.xslteditor.core.ui.lineviewer.SearchableTreeViewer;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;

public class ExpandSelection extends BaseAction {

	public ISelection selection = null;
	public ISelection oldselection = null;

	@Override
	public void run() {

		// Nothing runs unless a focused target tree was found; the operation is built from the
		// message alone, not from the viewer.
		if (getTargetViewer() != null)
			Executor.executeWithContext(new de.lanritro.xslteditor.core.operations.ExpandSelection(CommonMessages.ExpandSelection));
	}

	@Override
	public SearchableTreeViewer getTargetViewer() {
		final IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
				.getActivePage().getActiveEditor();

		if (editor instanceof XSLTEditor) {
			final LineViewer lineViewer = ((XSLTEditor) editor).lineViewer;

			// The null check comes first, so targetViewer is read only when a line viewer exists;
			// a tree without focus yields null.
			if ((lineViewer != null) && lineViewer.targetViewer.getTree().isFocusControl())
				return lineViewer.targetViewer;
		} else {
			if (editor instanceof XSLTEditorMultiPage) {
				// Page 0 of the multi-page editor is taken as the editor that owns the line
				// viewer.
				final IEditorPart xmlEditor = ((XSLTEditorMultiPage) editor)
						.getInternalEditor(0);
				final LineViewer lineViewer = ((XSLTEditor) xmlEditor).lineViewer;
				if ((lineViewer != null) && lineViewer.targetViewer.getTree().isFocusControl())
					return lineViewer.targetViewer;
			}
		}
		return null;
	}

}
