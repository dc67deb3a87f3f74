package de.lanritro.xslteditor.core.actions.keyactions.selection;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.actions.keyactions.SelectionAction;
import de.lanritro.xslteditor.core.model.ViewAs;
import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xslt.Stylesheet;
import de.lanritro.xslteditor.core.operations.Executor;
import de.lanritro.xslteditor.core.operations.MoveAttrAndNsDown;
import de.lanritro.xslteditor.core.operations.MoveNodes;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;

/**
 * Key action that moves the selected nodes one visible step down, with separate rules for
 * attributes and namespaces.
 */
public class MoveDown extends SelectionAction {

	@Override
	public void run() {
		if (this.getSelection().isEmpty())return;
		
		//so we have some selection
		if (this.isOnlyVirtualNodes()) return;	//and only virtual nodes -> do nothing
		
		Object[] o = getSelection().toArray();
		Node sel = (Node) o[0];
		
		if (sel instanceof Stylesheet) {
			return;		//the stylesheet itself is not moved
		} 
		
		if (!this.isSelectionToMove()) {
			MessageDialog.openError(Executor.getActiveEditor().getSite().getShell(), CommonMessages.MoveDown_MoveDown, CommonMessages.MoveUp_InvalidSelectionForThisAction);
			return;
		}
		
		List<Node> roots = ViewAs.independentBranchRoots(Arrays.copyOf(o, o.length, Node[].class));
		
		// The last selected node decides the target, because the whole block moves past whatever
		// follows it.
		Node lastSelected = (Node) o[o.length-1];
		Node nextVisible =  this.getNextVisible(lastSelected);
		
		// With nothing visible below, only two moves remain: attributes or namespaces go after a
		// following sibling of the same kind, and comments or PIs that are not direct children of
		// the stylesheet's parent go after the stylesheet.
		if (nextVisible==null) {
			if(isAttributeOrNamespaceSelection()&&isNextSameInstance(lastSelected)){
				Executor.executeWithHistory(new MoveNodes(lastSelected.nextSibling(), roots.toArray(new Node[] {}), Location.AFTER));
			}
			if(isAllCommentOrPI()&&getTargetViewer().getStylesheet().getParent().getChildren().indexOf(lastSelected)==-1){
				Executor.executeWithHistory(new MoveNodes(getTargetViewer().getStylesheet(), roots.toArray(new Node[] {}), Location.AFTER));
			}
			return; 	//nothing visible below
		}
			
		// An expanded element shows its own descendants below it; they are skipped so it is never
		// moved into itself, and nothing happens if nothing follows its branch.
		if (lastSelected instanceof Element && lastSelected.isAncestorOf(nextVisible)) { //skip the descendants of the selected element
			while (lastSelected.isAncestorOf(nextVisible)) { nextVisible = this.getNextVisible(nextVisible); if (nextVisible==null) return; }
		} 
		
		// Looking one step further decides whether to land after the next node or before the node
		// after it.
		Node nextNextVisible = this.getNextVisible(nextVisible);

		if (isAllAttributesOrNamespaces()){	
			//special behaviour for attributes and namespaces:
			//option 1: the last selected node and the next sibling have the same type, the selection moves after the next sibling
			//option 2: all other combinations attributes/namespaces and nodes
			if(isNextSameInstance(lastSelected)&&isAttributeOrNamespaceSelection()){
				Executor.executeWithHistory(new MoveNodes(lastSelected.nextSibling(), roots.toArray(new Node[] {}), Location.AFTER));
			}else{
				// Otherwise the attributes move onto the next visible element below; nothing
				// happens if there is none.
				Node parent = nextVisible;
				//search for the next visible element
				while (!(parent instanceof Element)) { 
					parent = this.getNextVisible(parent);
					if (parent==null) return;
				}
				//parent is an element
				//handle internal Attribute
				Node internalAttr = ViewAs.getFirstInternalAttr(parent, roots);
				// A single node is redirected to the element ViewAs picks for the internal
				// attribute; several nodes are refused with a message naming the attribute and the
				// element.
				if(internalAttr!=null){
					//attributes are internal
					if(roots.size()==1){
						parent = ViewAs.getNextElementForInternalAttr(parent, lastSelected);
					}else{
						MessageDialog.openInformation(Executor.getActiveEditor().getSite().getShell(), CommonMessages.MoveDown_MoveDown, 
							MessageFormat.format(CommonMessages.Move_internal_Attribute_For_Element, internalAttr.getName() ,parent.getName().getLocalPart()));
						return;
					}
				}
				
				MoveAttrAndNsDown op = new MoveAttrAndNsDown(parent, roots.toArray(new Node[] {}));
				Executor.executeWithHistory(op);
			}
		} else {
			//if the next next node and the next node or the next node parent have the same parent, snap above the nextNextNode
			if (nextNextVisible==null || (!nextVisible.equals(nextNextVisible.getParent()) && !nextVisible.getParent().equals(nextNextVisible.getParent()))) {
				MoveNodes op = new MoveNodes(nextVisible, roots.toArray(new Node[] {}), Location.AFTER);
				Executor.executeWithHistory(op);
			} else {
        		MoveNodes op = new MoveNodes(nextNextVisible, roots.toArray(new Node[] {}), Location.BEFORE);
        		Executor.executeWithHistory(op);
			}
		} 
	}

	
	/**
	 * Show, if the next node has the same type as the last node.
	 * @param lastNode
	 * @return true, if a next instance with the same type exist
	 */
	private boolean isNextSameInstance(Node lastNode){
		// A null node gives false.
		if(lastNode==null) return false;
		Node next = lastNode.nextSibling();
		// A following internal attribute does not count as a neighbour of the same kind.
		if(next==null||next instanceof Attribute&&((Element)lastNode.getParent()).isInternalAttribute((Attribute) next)){
			//there is no next instance
			return false;
		}
		// Exact classes are compared, so a subclass counts as a different kind.
		return lastNode.getClass()==next.getClass();
	}
}
