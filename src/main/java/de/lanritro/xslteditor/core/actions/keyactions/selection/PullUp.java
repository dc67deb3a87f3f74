/*
 * Moves the selected tree nodes in front of the element that encloses them. The selection is
 * reduced to branch roots with ViewAs.independentBranchRoots, and their common ancestor is
 * adjusted into the node to insert before. A position at a stylesheet or document node, or a
 * selected stylesheet, shows an error dialog instead of moving anything.
 */
package de.lanritro.xslteditor.core.actions.keyactions.selection;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.actions.keyactions.SelectionAction;
import de.lanritro.xslteditor.core.model.ViewAs;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xslt.Doc;
import de.lanritro.xslteditor.core.model.xslt.Stylesheet;
import de.lanritro.xslteditor.core.operations.Executor;
import de.lanritro.xslteditor.core.operations.MoveNodes;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Pulls up the current selection out of its enclosing element.
 * 
 */
public class PullUp extends SelectionAction {

	/**
	 * Moves the selected branches in front of their enclosing element. Stylesheet and document nodes cannot be pulled
	 * up; an error dialog is shown instead.
	 * 
	 */
	@Override
  public void run() {
		IStructuredSelection selection = getSelection();
		if (getSelection().isEmpty()) {
			return;
		}
		Object[] items = selection.toArray();
		if (items.length == 0) {
			return;
		}

		// Every selected item must be a Node; otherwise copying into a Node[] throws
		// ArrayStoreException.
		List<Node> branchRoots = ViewAs.independentBranchRoots(Arrays.copyOf(items, items.length, Node[].class));
		if (branchRoots.isEmpty()) {
			return;
		}

		Node commonAncestor = ViewAs.commonAncestor(branchRoots.toArray(new Node[0]));
		// When the ancestor found is itself one of the selected roots, its parent becomes the
		// enclosing element.
		if (branchRoots.contains(commonAncestor)) {
			commonAncestor = commonAncestor.getParent();
		}

		boolean isStylesheetInList = false;
		boolean isCommonAncestorImmediateParent = false;

		for (Node node : branchRoots) {
			if (node instanceof Stylesheet) {
				isStylesheetInList = true;
			}
			// The casts require the ancestor to be an Element. The flag is set if any root is a
			// direct child, attribute or namespace of the ancestor.
			if (commonAncestor.getChildren().contains(node) || ((Element) commonAncestor).getAttributes().contains(node)
					|| ((Element) commonAncestor).getNamespaces().contains(node)) {
				isCommonAncestorImmediateParent = true;
			}
		}

		if (!isCommonAncestorImmediateParent) {
			// If no root sits directly under the ancestor, the ancestor's first child becomes the
			// anchor. This requires the ancestor to have at least one child.
			commonAncestor = commonAncestor.getChildren().get(0);
		}

		if (commonAncestor instanceof Stylesheet || commonAncestor instanceof Doc || isStylesheetInList) {
			MessageDialog.openError(Executor.getActiveEditor().getSite().getShell(), CommonMessages.PullUpNodes,
					CommonMessages.Pull_Up_Selection_Error_Message);
		} else {
			// The branches are placed directly before the anchor, as one operation run through the
			// history executor.
			Executor.executeWithHistory(new MoveNodes(commonAncestor, branchRoots.toArray(new Node[0]), Location.BEFORE));
		}
	}
}
