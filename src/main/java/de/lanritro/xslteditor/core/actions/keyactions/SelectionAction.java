/*
 * Base for key actions that judge the current tree selection before acting on it. The selection
 * and target viewer come from the inherited getSelection and getTargetViewer. The checks sort
 * selected nodes into attributes, namespaces, comments, processing instructions and virtual nodes.
 * They also ask the viewer whether the selection is continual or holds only siblings, and from
 * that decide whether it may be moved or copied. Some checks use the branch roots from
 * ViewAs.independentBranchRoots rather than the raw selection. The neighbour lookups walk the
 * viewer's visible nodes and skip attribute, namespace and virtual nodes.
 */
package de.lanritro.xslteditor.core.actions.keyactions;

import de.lanritro.xslteditor.core.actions.BaseAction;
import de.lanritro.xslteditor.core.model.ViewAs;
import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Comment;
import de.lanritro.xslteditor.core.model.xml.Namespace;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xml.ProcessingInstruction;
import de.lanritro.xslteditor.core.ui.lineviewer.SearchableTreeViewer;

import java.util.Arrays;
import java.util.List;

public abstract class SelectionAction extends BaseAction {
  protected Node getPreviousVisible(Node n) {
    Node previous = getTargetViewer().getPreviousVisible(n);
    // Each skip recurses, and the recursive call runs its own loop, so the result is the nearest
    // earlier node that is neither attribute, namespace nor virtual, or null.
    while((isAttrOrNs(previous)) || (previous != null && previous.isVirtual())) { //skip namespace, attribute and virtual nodes
      previous = getPreviousVisible(previous);
    }
    return previous;
  }

  protected Node getNextVisible(Node n) {
    // Stops the recursion once the viewer runs out of nodes, so a trailing run of skipped nodes
    // yields null.
    if(n == null) { //we reach the last tree element
      return null;
    }
    
    Node next = getTargetViewer().getNextVisible(n);
    while((isAttrOrNs(next)) || (next != null && next.isVirtual())) { //skip namespace, attribute and virtual nodes
      next = getNextVisible(next);
    }
    return next;
  }

  protected boolean isAttrOrNs(Node target) {
    if(target instanceof Attribute || target instanceof Namespace) {
      return true;
    } else {
      return false;
    }
  }

  protected boolean isContinualSelection() {
    if(getTargetViewer() == null || !getTargetViewer().isContinualSelection()) {
      return false;
    } else {
      return true;
    }    
  }
  
  protected boolean isSelectionToMove() {
    // A selection mixing attributes or namespaces with other node kinds can never be moved.
    if(getTargetViewer() == null || isSelectionWithAttributesOrNamespaces()) {
      return false;
    } else {
      // A selection made only of attributes or namespaces may be moved when they are siblings,
      // even if it is not continual. Any other selection may be moved only when it is continual.
      if(isAllAttributesOrNamespaces() && getTargetViewer().isOnlySiblingsInSelection()) { 
        return true; 
      } else {
        return getTargetViewer().isContinualSelection();
      } 
    }    	
  }
  
  protected boolean isOnlyVirtualNodes() {
    Object[] nodes = getSelection().toArray();
    int count = 0;
    for(Object node : nodes) {
      if(((Node)node).isVirtual())
        count++;
    }
    // An empty selection gives 0 == 0 and counts as only virtual nodes.
    if(count == nodes.length)
      return true;
    else
      return false;
  }

	protected boolean isSelectionToCopy() {
    SearchableTreeViewer targetViewer = getTargetViewer();
    if(targetViewer == null) {
      return false;
    } else {
      if(targetViewer.isOnlySiblingsInSelection()) {
        return true;
      }  
      return targetViewer.isContinualSelection();
    }
	}


	
	/**
	 * @return true if all the Nodes inside selection are 
	 * Attribute or Namespace.
	 */
	protected boolean isAllAttributesOrNamespaces() {
		Object[] selected = getSelection().toArray();
		Node[] nodes = Arrays.copyOf(selected, selected.length, Node[].class);
		int count = 0;
		for(Node node : nodes) {
			if(node instanceof Attribute || node instanceof Namespace) {
				count++;
			}
		}
		// An empty selection also returns true here.
		if(count == nodes.length) {
			return true;
		} else {
			return false;
		}
	}

	protected boolean isAttributeOrNamespaceSelection() {
  	int countAttr = 0;
  	int countNs = 0;
    List<Node> branchRoots = getBranchRoots();
    for (Node node : branchRoots) {
    	if(node instanceof Attribute) {
    		countAttr++;
    	}
    	if(node instanceof Namespace) {
    		countNs++;
    	}
	}
    // Attributes and namespaces are counted separately, so two attributes plus one namespace give
    // false. An empty root list gives true.
    if((countAttr == branchRoots.size()) || (countNs == branchRoots.size())) {
      return true;
    } else {
      return false;
    }
  }

  protected boolean isSelectionWithAttributesOrNamespaces() {
    int count = 0;
    List<Node> branchRoots = getBranchRoots();
    for (Node node : branchRoots) {
      if((node instanceof Attribute) || (node instanceof Namespace)) {
        count++;
      }
    }
    // True only for a true mixture. With three roots and one attribute the result is true, with
    // two attributes out of two it is false, and with none it is false.
    return count > 0 && count != branchRoots.size();
  }

  protected List<Node> getBranchRoots() {
    Object[] selected = getSelection().toArray();
    return ViewAs.independentBranchRoots(Arrays.copyOf(selected, selected.length, Node[].class));
	}
  
  /**
	 * @return true if all Nodes inside selection are Comments or Processing Instructions. 
	 */
	protected boolean isAllCommentOrPI() {
		Object[] selected = getSelection().toArray();
		Node[] nodes = Arrays.copyOf(selected, selected.length, Node[].class);
		// Starts at true, so an empty selection counts as all comments or processing instructions.
		boolean isCommentOrPI = true;
		for(Node node : nodes) {
			if( !(node instanceof Comment || node instanceof ProcessingInstruction) ) {
				isCommentOrPI =  false;
			}
		}
		return isCommentOrPI;
	}
	
  /**
   * @return true if at least one Node inside selection is a virtual Node. 
   */ 
  public boolean isVirtualNodeInSelection() {
    Object[] selected = getSelection().toArray();
    Node[] nodes = Arrays.copyOf(selected, selected.length, Node[].class);
    for(Node node : nodes) {
      // Returns at the first virtual node without checking the rest.
      if(node.isVirtual())
        return true;
    }
    return false;
  }

}
