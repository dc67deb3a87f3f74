/*
 * Handles the key action for copying the selection below. After the empty, virtual-only and
 * Stylesheet checks, it passes the independent branch roots and the first root's parent to a
 * MoveNodesBelow operation, executed with history.
 */
package de.lanritro.xslteditor.core.actions.keyactions.selection;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.actions.keyactions.SelectionAction;
import de.lanritro.xslteditor.core.model.ViewAs;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xslt.Stylesheet;
import de.lanritro.xslteditor.core.operations.Executor;
import de.lanritro.xslteditor.core.operations.MoveNodesBelow;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;

public class CopySelectionBelow extends SelectionAction{

	@Override
	public void run() {

		if (this.getSelection().isEmpty())return;
		
		//so we have some selection
		if (this.isOnlyVirtualNodes()) return;	//and only virtual nodes -> do nothing
		
		if (this.isSelectionToCopy()) {

			Object[] o = getSelection().toArray();
			
			final Node first = (Node) o[0];
			
			// Only the first selected item is checked here, and this check runs before any roots
			// are computed.
			if (first instanceof Stylesheet) {
				return;		//the stylesheet itself is not copied
			} 
			
			
			
			List<Node> roots = ViewAs.independentBranchRoots(Arrays.copyOf(o, o.length, Node[].class));
			
			// roots.get(0) needs at least one root; its parent is the anchor handed to the
			// operation.
			Executor.executeWithHistory(new MoveNodesBelow(roots.get(0).getParent(), roots.toArray(new Node[0])));
		} else {
			// An error dialog appears when isSelectionToCopy rejects the selection.
			MessageDialog.openError(Executor.getActiveEditor().getSite().getShell(), CommonMessages.CopySelection_Below_Title, CommonMessages.CopySelection_InvalidSelection_Message);
		}
		
	}

}
