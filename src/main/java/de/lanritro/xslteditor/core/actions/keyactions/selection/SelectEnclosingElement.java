/*
 * Stores the current selection in the active editor's selection history, the same history that
 * RestoreLastSelection undoes, before running ExpandSelection. Storing first keeps the selection
 * from before the expansion.
 */
package de.lanritro.xslteditor.core.actions.keyactions.selection;

import de.lanritro.xslteditor.core.actions.BaseAction;
import de.lanritro.xslteditor.core.actions.ExpandSelection;
import de.lanritro.xslteditor.core.operations.Executor;

/**
 * Executes the SelectEnclosingElement-Action
 * 
 */
public class SelectEnclosingElement extends BaseAction {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.action.Action#run()
	 */
	@Override
  public void run() {
		ExpandSelection expandAction = new ExpandSelection();
		Executor.getActiveEditor().lineViewer.selectionHistory.setMySelection();
		expandAction.run();
	}
}
