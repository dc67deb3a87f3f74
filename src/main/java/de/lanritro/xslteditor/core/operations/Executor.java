package de.lanritro.xslteditor.core.operations;

import de.lanritro.common.CommonActivator;
import de.lanritro.xslteditor.core.editors.XSLTEditor;
import de.lanritro.xslteditor.core.editors.XSLTEditorMultiPage;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;

/**
 * Runs operations in the active XSLT editor.
 */
public class Executor {

	/**
	 * Executes the operation in the undo context of the active editor, so it can be undone there.
	 */
	public static void executeWithHistory(IUndoableOperation operation) {
		XSLTEditor editor = getActiveEditor();
		operation.addContext(editor.getUndoContext());
		try {
			editor.getOperationHistory().execute(operation, null, null);
		} catch (ExecutionException e) {
			CommonActivator.logException(e);
		}
	}

	/**
	 * Executes the operation in the selection history of the active editor's target viewer.
	 */
	public static void executeWithContext(IUndoableOperation operation) {
		try {
			getActiveEditor().lineViewer.selectionHistory.execute(operation);
		} catch (ExecutionException e) {
			CommonActivator.logException(e);
		}
	}

	/**
	 * @return the active XSLTEditor, the XSLT page of an active XSLTEditorMultiPage, or null
	 */
	public static XSLTEditor getActiveEditor() {
		IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		if (editor instanceof XSLTEditorMultiPage) {
			editor = ((XSLTEditorMultiPage) editor).getInternalEditor(XSLTEditorMultiPage.XSLTEDITOR_INDEX);
		}
		return (editor instanceof XSLTEditor)? (XSLTEditor) editor : null;
	}
}
