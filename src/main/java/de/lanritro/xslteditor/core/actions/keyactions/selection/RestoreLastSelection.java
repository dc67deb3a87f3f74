/*
 * Steps the active editor's selection history back by one entry. An ExecutionException from that
 * undo is only printed, and the selection stays as it was.
 */
package de.lanritro.xslteditor.core.actions.keyactions.selection;

import de.lanritro.xslteditor.core.actions.BaseAction;
import de.lanritro.xslteditor.core.operations.Executor;

import org.eclipse.core.commands.ExecutionException;

/**
 * Restores the previous selection.
 * 
 */
public class RestoreLastSelection extends BaseAction {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.action.Action#run()
	 */
	@Override
  public void run() {
		try {
			Executor.getActiveEditor().lineViewer.selectionHistory.undo();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}
}
