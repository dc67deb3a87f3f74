/*
 * Handles the key action for copying the selection above. It rejects empty selections,
 * virtual-only selections and selections whose first item is the Stylesheet. It then reduces the
 * selection to its independent branch roots and passes them to a MoveNodesAbove operation run with
 * history.
 */
package de.lanritro.xslteditor.core.actions.keyactions.selection;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.actions.keyactions.SelectionAction;
import de.lanritro.xslteditor.core.model.ViewAs;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xslt.Stylesheet;
import de.lanritro.xslteditor.core.operations.Executor;
import de.lanritro.xslteditor.core.operations.MoveNodesAbove;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;

public class CopySelectionAbove extends SelectionAction{

	@Override
	public void run() {
		if (this.getSelection().isEmpty())return;
		
		//so we have some selection
		if (this.isOnlyVirtualNodes()) return;	//and only virtual nodes -> do nothing
		
		if (this.isSelectionToCopy()) {

			Object[] o = getSelection().toArray();
			// The roots are computed from the whole selection before the Stylesheet check.
			List<Node> roots = ViewAs.independentBranchRoots(Arrays.copyOf(o, o.length, Node[].class));
			
			final Node first = (Node) o[0];
			
			// Only the first selected item is tested for being the Stylesheet.
			if (first instanceof Stylesheet) {
				return;		//the stylesheet itself is not copied
			} 
			
			List<Node> copy = new LinkedList<Node>();
			for (Node n: roots) copy.add(n.copy());
			
			// roots.get(0) needs at least one root; that first root's parent and all roots as an
			// array go to MoveNodesAbove.
			Executor.executeWithHistory(new MoveNodesAbove(roots.get(0).getParent(), roots.toArray(new Node[0])));
		} else {
			// Reached when isSelectionToCopy rejects the selection; an error dialog is shown and
			// the document stays unchanged.
			MessageDialog.openError(Executor.getActiveEditor().getSite().getShell(), CommonMessages.CopySelection_Above_Title, CommonMessages.CopySelection_InvalidSelection_Message);
		}
		
	}

}
