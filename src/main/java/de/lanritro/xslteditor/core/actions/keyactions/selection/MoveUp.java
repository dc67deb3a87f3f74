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
import de.lanritro.xslteditor.core.operations.MoveNodes;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;

/**
 * Key action that moves the selected nodes one visible step up, with separate rules for
 * attributes, namespaces, comments and PIs.
 */
public class MoveUp extends SelectionAction {

	@Override
	public void run() {
		if (this.getSelection().isEmpty())return;
		
		//so we have some selection
		if (this.isOnlyVirtualNodes()) return;	//and only virtual nodes -> do nothing
		
		if (!this.isSelectionToMove()) {
			MessageDialog.openError(Executor.getActiveEditor().getSite().getShell(), CommonMessages.MoveUp_MoveUp, CommonMessages.MoveUp_InvalidSelectionForThisAction);
			return;
		}
		
		Object[] o = getSelection().toArray();
		List<Node> roots = ViewAs.independentBranchRoots(Arrays.copyOf(o, o.length, Node[].class));
		
		Node first = (Node) o[0];
		// The node visible just above the first selected one decides the target.
		Node firstBefore =  this.getPreviousVisible(first);
		
		// Nothing happens if the selection starts at the stylesheet, or if nothing is visible
		// above and the viewer reports isOnlyTopLevelItemsInSelection as false.
		if (!( first instanceof Stylesheet || !this.getTargetViewer().isOnlyTopLevelItemsInSelection()&&firstBefore==null)) {
		// Comments and PIs with nothing visible above go before the stylesheet, unless the first
		// one is already the top row at index 0.
		if(firstBefore==null&&isAllCommentOrPI()){
			if(this.getIndex(first)==0) return;
			else {
				MoveNodes op = new MoveNodes(this.getTargetViewer().getStylesheet(), roots.toArray(new Node[] {}), Location.BEFORE);
				Executor.executeWithHistory(op);
				return;
			}
		}
		if (!isAllCommentOrPI()&&!isAllAttributesOrNamespaces()&&firstBefore instanceof Stylesheet ) return; // other nodes are not moved above the stylesheet
		
		// This is the node two visible steps above the first selected node.
		Node previousPreviousVisible = this.getPreviousVisible(firstBefore);
		
		if (isAllAttributesOrNamespaces()){
			//special behaviour for attributes and namespaces:
			//option 1: the first selected node and the previous node have the same type, attributes or namespaces, both move before the previous node
			//option 2: all other combinations attributes/namespaces and nodes
			if(isPreviousSameInstance(first)&&isAttributeOrNamespaceSelection()){
				// The actual previous sibling is used because it may be an internal attribute;
				// internal ones are stepped over so the move anchors on an attribute that is
				// listed.
				firstBefore=first.previousSibling();	//could be internal attr
				if(firstBefore instanceof Attribute&&isInternal(firstBefore)){
					firstBefore=getPreviousNotInternal(firstBefore);
				}
				Executor.executeWithHistory(new MoveNodes(firstBefore, roots.toArray(new Node[] {}), Location.BEFORE));
			}else{
				if (firstBefore instanceof Stylesheet) return;
					
				// The search starts two steps above, passing over the node just above, and walks
				// up to the nearest element; the attributes are then placed on that element.
				Node parent=previousPreviousVisible;
				//search for previous element
				while (!(parent instanceof Element)) parent = this.getPreviousVisible(parent);
				//parent is now an element
				//handle internal Attribute
				Node internalAttr = ViewAs.getFirstInternalAttr(parent, roots);
				if(internalAttr!=null){
					//attributes are internal
					if(roots.size()==1){
						parent = ViewAs.getPreviousElementForInternalAttr(parent, first);
					}else{
						MessageDialog.openInformation(Executor.getActiveEditor().getSite().getShell(), CommonMessages.MoveUp_MoveUp, 
							MessageFormat.format(CommonMessages.Move_internal_Attribute_For_Element, internalAttr.getName() ,parent.getName().getLocalPart()));
						return;
					}
				}
				MoveNodes op = new MoveNodes(parent, roots.toArray(new Node[] {}), Location.ON);
				Executor.executeWithHistory(op);
			}
		}else{
			// If the node two above is neither the parent nor a sibling of the node just above,
			// the selection goes after it; otherwise it goes before the node just above.
			if (previousPreviousVisible!=null && (firstBefore==null || !firstBefore.getParent().equals(previousPreviousVisible)) && (firstBefore==null || !firstBefore.getParent().equals(previousPreviousVisible.getParent()))) {
				MoveNodes op = new MoveNodes(previousPreviousVisible, roots.toArray(new Node[] {}), Location.AFTER);
				Executor.executeWithHistory(op);
			} else {
	    		MoveNodes op = new MoveNodes(firstBefore, roots.toArray(new Node[] {}), Location.BEFORE);
	    		Executor.executeWithHistory(op);
			}
		} 
		}
	}
	
	/**
	 * Test, if the previous node has the same type as the first node.
	 * Type means class (attribute, string, element, pi, comment, namespace)
	 * @param firstNode
	 * @return true, if a previous instance with the same type exist
	 */
	private boolean isPreviousSameInstance(Node firstNode){
		Node previous = firstNode.previousSibling();
		if(previous==null){
			return false;
		}
		if(previous instanceof Attribute&&((Element)firstNode.getParent()).isInternalAttribute((Attribute) previous)){
			// An internal attribute before the node is skipped, and the check repeats from it.
			return isPreviousSameInstance(previous);
		}else return firstNode.getClass()==previous.getClass();
	}
	/**
	 * True only for an attribute whose parent element reports it as internal; any other node, or a
	 * node without a parent, gives false.
	 */
	private boolean isInternal(Node node){
		Node parent = node.getParent();
		if(parent!=null&&node instanceof Attribute&&parent instanceof Element&&((Element)parent).isInternalAttribute((Attribute) node)){
			return true;
		}else return false;
	}
	/**
	 * Walks back over consecutive internal attributes to the nearest earlier sibling that is not
	 * one.
	 */
	private Node getPreviousNotInternal(Node node){
		Node notInternal=node;
		while(isInternal(notInternal)){
			notInternal=notInternal.previousSibling();
		}
		return notInternal;
	}
	/**
	 * Index of the node's item among the tree's top-level items; 0 means the first top-level row.
	 */
	private int getIndex(Node node){
		return this.getTargetViewer().getTree().indexOf(this.getTargetViewer().find(node));
		
	}
}
