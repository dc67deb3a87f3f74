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

public abstract class SelectionAction extends BaseAction{

		
	/**
	 * Skips attributes, namespaces and virtual nodes, so the result is the nearest preceding node
	 * of another kind, or null when none is left.
	 */
	protected Node getPreviousVisible(Node n)
	{
		Node target = getTargetViewer().getPreviousVisible(n);
		while (isAttrOrNs(target) || (target!=null && target.isVirtual()))
			target = getPreviousVisible(target);
		return target; 
		
	}
	
	/**
	 * Same skipping rule as getPreviousVisible, but walking forward.
	 */
	protected Node getNextVisible(Node n)
	{
		// A null start yields null rather than asking the viewer.
		if (n==null) return null;
		Node target = getTargetViewer().getNextVisible(n);
		while (isAttrOrNs(target) || (target!=null && target.isVirtual()))
			target = getNextVisible(target);
		return target; 
		
	}	
	
	private boolean isAttrOrNs(Node target)
	{
		if (target instanceof Attribute || target instanceof Namespace)
			return true;
		return false;
	}
	
	protected boolean isContinualSelection()
	{
		if (getTargetViewer()==null) return false;
		if (getTargetViewer().isContinualSelection()) return true;
		return false;
	}
	
	/**
	 * A selection that mixes attributes or namespaces with other branch roots can never move. A
	 * selection of only attributes or namespaces also qualifies when it holds siblings only.
	 */
	protected boolean isSelectionToMove()
	{
		if ((getTargetViewer()!=null) && (!isSelectionWithAttributesOrNamespaces()))
		{
			if (isAllAttributesOrNamepasces() && getTargetViewer().isOnlySiblingsInSelection() ) return true;
			return getTargetViewer().isContinualSelection();
		}
		else return false;
	}
	
	/**
	 * An empty selection returns true, since zero virtual nodes equals the length zero.
	 */
	protected boolean isOnlyVirtualsNodes()
	{
		Object[] selected = getSelection().toArray();
		int virtualCount = 0;
		for (Object node : selected)
		{
			if (((Node)node).isVirtual()) virtualCount++;
		}
		if (virtualCount == selected.length ) return true;
		return false;		
	}
	
	protected boolean isSelectionToCopy()
	{
		SearchableTreeViewer targetViewer =  getTargetViewer();
		if (targetViewer==null) return false;
		if (targetViewer.isOnlySiblingsInSelection()) return true;
		return targetViewer.isContinualSelection();
		
	}
		
	protected boolean isAllAttributesOrNamepasces()
	{
		// Arrays.copyOf with Node[].class throws ArrayStoreException if the selection holds
		// anything that is not a Node. An empty selection returns true.
		Node[] selected = Arrays.copyOf(getSelection().toArray(), getSelection().toArray().length, Node[].class);
		int attrSelected=0;
		for (Node node : selected)
		{
			if ((node instanceof Attribute)||(node instanceof Namespace))
				attrSelected++;
		}
		return attrSelected==selected.length;
	}
	
	
	/**
	 * True only when all branch roots are attributes or all are namespaces; a mix of the two gives
	 * false. No branch roots gives true.
	 */
	protected boolean isAttributeOrNamespaceSelection()
	{
		int count_Attr = 0;
		int count_Ns = 0;
		for (Node node : getBranchRoots())
		{
			if (node instanceof Attribute) count_Attr++;
			if (node instanceof Namespace) count_Ns++;
		}
		return (count_Attr == getBranchRoots().size() || count_Ns == getBranchRoots().size());
	}
 	
	/**
	 * True only for a mix: at least one attribute or namespace together with at least one branch
	 * root of another kind.
	 */
	private boolean isSelectionWithAttributesOrNamespaces()
	{
		int count = 0;
		for (Node node : getBranchRoots())
		{
			if (node instanceof Attribute || node instanceof Namespace)
				count++;
		}
		if (count > 0 && count!= getBranchRoots().size())
			return true;
		else
			return false;
	}
	
	private List<Node> getBranchRoots()
	{
		Node[] selected = Arrays.copyOf(getSelection().toArray(), getSelection().toArray().length, Node[].class);
		return ViewAs.independantBranchRoots(selected);
	}
	
	/**
	 * An empty selection returns true, because no node clears the flag.
	 */
	protected boolean isAllCommentOrPI()
	{
		Node[] selected = Arrays.copyOf(getSelection().toArray(), getSelection().toArray().length, Node[].class);
		boolean isCommentOrPO = true;
		for(Node node :selected)
		{
			if (!(node instanceof Comment) && !(node instanceof ProcessingInstruction))
				isCommentOrPO = false;
		}
		return isCommentOrPO;
	}
	
	public boolean isVirtualNodeInSelection()
	{
		Node[] selected = Arrays.copyOf(getSelection().toArray(), getSelection().toArray().length, Node[].class);
		for (Node node : selected)
		{
			if (node.isVirtual()) return true;
		}
		return false;
	}
}
