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
import de.lanritro.xslteditor.core.ui.lineviewer.SearchableTreeViewer;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Key action that inserts copies of the selected branches in front of their common ancestor, one
 * level up from where they sit.
 */
public class CopySelectionToParent extends SelectionAction{

	@Override
	public void run() {
		SearchableTreeViewer viewer = this.getTargetViewer();
		if(viewer==null)return;
		//we have some selection
		if (this.isOnlyVirtualNodes()) return;	//and only virtual nodes -> do nothing
		if(viewer.getTree().getSelection()==null) return;

		IStructuredSelection selection = this.getSelection();
		if (selection.isEmpty() || selection.getFirstElement() instanceof Stylesheet) return;
		Object[] o = selection.toArray();
		if (o.length==0) return;
		
		List<Node> roots = ViewAs.independentBranchRoots(Arrays.copyOf(o, o.length, Node[].class));
		
		Node commonAncestor = ViewAs.commonAncestor(roots.toArray(new Node[0]));
		// If a root is itself the common ancestor, its parent is used, so the copies land outside
		// the copied branch.
		if(roots.contains(commonAncestor)){
			commonAncestor= commonAncestor.getParent();
		}
		
		//check whether the common ancestor is the immediate parent of at least one root (child, attribute or namespace)
		boolean isStylesheet=false;
		boolean isCommonAncestorImmediateParent=false;
		for(Node node: roots){
			if(node instanceof Stylesheet)isStylesheet=true;
			// A root counts as a direct child whether it is a child node, an attribute or a
			// namespace of the ancestor.
			if(commonAncestor.getChildren().contains(node)||((Element)commonAncestor).getAttributes().contains(node)||((Element)commonAncestor).getNamespaces().contains(node)){
				isCommonAncestorImmediateParent=true;	
			}
		}
		// If no root hangs directly below the ancestor, its first child becomes the anchor, so the
		// copies go in one level below the ancestor.
		if(!isCommonAncestorImmediateParent) commonAncestor=commonAncestor.getChildren().get(0);
		
		//copy roots in independentBranchRoots, and generate a list with these copies:
		List<Node> copies = new LinkedList<Node>();
		// Only these copies are inserted; the originals stay where they are.
		for (Node n: roots) copies.add(n.copy());
		
		//if the commonAncestor is Stylesheet or Doc, or if the list contains stylesheet the operation is illegal:
		if(commonAncestor instanceof Stylesheet||commonAncestor instanceof Doc||isStylesheet){
			MessageDialog.openError(Executor.getActiveEditor().getSite().getShell(), CommonMessages.PullUpNodes, CommonMessages.Pull_Up_Selection_Error_Message);
			return;
		}else{
			//generate pullUp operation, and give the list with the new nodes to the operation:
			MoveNodes moveNodes = new MoveNodes(commonAncestor, copies.toArray(new Node[0]), Location.BEFORE, copies.toArray(new Node[0]));
			Executor.executeWithHistory(moveNodes); 
		}
	}

}
