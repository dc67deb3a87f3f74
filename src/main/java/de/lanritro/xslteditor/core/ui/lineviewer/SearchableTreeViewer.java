package de.lanritro.xslteditor.core.ui.lineviewer;

import de.lanritro.xslteditor.core.model.xml.Comment;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xml.ProcessingInstruction;
import de.lanritro.xslteditor.core.model.xslt.Stylesheet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * This class is a special TreeViewer that allows other classes to {@link #find}
 * a tree entries TreeItem ({@link #find}({@link Object} input) ) and select an
 * {@link Node} (( {@link #select}({@link Object} input) ) with the purpose of
 * highlighting it. Also it knows by {@link #isEditable} if its node is editable
 *
 */
public class SearchableTreeViewer extends TreeViewer
{
	private boolean isDragging = false;

	private boolean isEditable = true; //if the node visualized of this class is marked as editable 

	public SearchableTreeViewer(Tree tree)
	{
		super(tree);
		// Hash lookup makes findItem fast. It requires stable equals and hashCode on the model
		// nodes while they are shown.
		setUseHashlookup(true);
	}

	/**
	 * Finds and returns the TreeItem for the given search input. Replaces the
	 * not-typesafe {@link #findItem}.
	 * 
	 * @param input Object
	 * @return TreeItem
	 */
	public TreeItem find(final Object input)
	{
		// Returns null when the element has no tree item, for example under a collapsed parent
		// whose children were never created.
		return (TreeItem) findItem(input);
	}

	/**
	 * Sets selection in tree view to the given Element. By that the Element to
	 * which the cursor position is set will be highlighted.
	 * 
	 * @param navigationNode Object
	 */
	public void select(Object navigationNode)
	{
		TreeItem item = (TreeItem) doFindItem(navigationNode);
		// A node without a tree item, e.g. under a collapsed parent, leaves the selection as it is.
		if (item != null)
			getTree().setSelection(item);
	}

	/**
	 * @return the isDragging
	 */
	public boolean isDragging()
	{
		return isDragging;
	}

	/**
	 * @param isDragging the isDragging to set
	 */
	public void setDragging(boolean isDragging)
	{
		this.isDragging = isDragging;
	}

	/**
	 * Returns the {@link Node} visually following the given {@link Node},
	 * or null if there is none or the given {@link Node} is null
	 * 
	 * @param node Node
	 * @return {@link Node}
	 */
	public Node getNextVisible(Node node)
	{
		if (node == null)
			return null;

		TreeItem ti = find(node);
		// A top-level node other than the stylesheet continues with the next top-level item. For
		// example, at index 2 of 3 items this returns null.
		if (ti.getParentItem() == null && !(node instanceof Stylesheet))
		{
			int indexOf = getTree().indexOf(ti);
			if (getTree().getItemCount() == indexOf + 1)
				return null;
			else
				return (Node) getTree().getItem(indexOf + 1).getData();
		}
		else
		{
			TreeItem nextItem = (TreeItem) super.getNextItem(find(node), true);
			// A comment or processing instruction with no next item continues with the top-level
			// item right after the stylesheet, if there is one.
			if ((node instanceof ProcessingInstruction || node instanceof Comment) && nextItem == null && getTree().getItemCount() > getIndexOfStylesheet() + 1)
				return (Node) getTree().getItem(getIndexOfStylesheet() + 1).getData();
			else
			{
				TreeItem treeItem = (TreeItem) super.getNextItem(find(node), true);
				return treeItem != null ? (Node) treeItem.getData() : null;
			}
		}
	}

	public int getIndexOfStylesheet()
	{
		// Returns -1 when no top-level item holds a Stylesheet. If several do, the last one wins.
		int stylesheetIndex = -1;
		for (TreeItem next : getTree().getItems())
			if ((next.getData() instanceof Stylesheet))
				stylesheetIndex = getTree().indexOf(next);
		return stylesheetIndex;
	}

	public Node getStylesheet()
	{
		// Requires a top-level stylesheet; with index -1, getItem throws.
		return (Node) getTree().getItem(getIndexOfStylesheet()).getData();
	}

	/**
	 * @param node Node
	 * @return {@link Node}
	 */
	public Node getPreviousVisible(Node node)
	{
		TreeItem ti = find(node);
		if (ti.getParentItem() == null)
		{
			int indexOf = getTree().indexOf(ti);
			// The item right after the stylesheet steps back into the stylesheet's subtree, to its
			// last visible node.
			if (indexOf == 0)
				return null;
			else if (getTree().getItem(indexOf - 1).getData() instanceof Stylesheet)
				return getLastItemFromStylesheet();
			else
				return (Node) getTree().getItem(indexOf - 1).getData();
		}
		else
		{
			TreeItem previousItem = (TreeItem) getPreviousItem(find(node));
			return previousItem != null ? (Node) previousItem.getData() : null;
		}
	}

	protected Node getLastItemFromStylesheet()
	{
		Node lastItemFromStylesheet = getStylesheet();
		// Walks forward from the stylesheet and stops at the last node whose visible successor is
		// no longer inside the stylesheet; a collapsed or childless stylesheet is that node itself.
		while (getStylesheet().isAncestorOf(getNextVisible(lastItemFromStylesheet)))
		{
			lastItemFromStylesheet = getNextVisible(lastItemFromStylesheet);

		}

		return lastItemFromStylesheet;
	}

	public boolean isOnlyTopLevelItemsInSelection()
	{
		if (getSelection().isEmpty()) return false;

		//check if all selected items are top-level items
		boolean allTopLevel = true;
		Tree tree = getTree();
		TreeItem[] selection = tree.getSelection();
		for (TreeItem ti : selection)
		{
			if (ti.getParentItem() != null)
				allTopLevel = false;
		}
		return allTopLevel;
	}

	/**
	 * Checks if selection doesnt jump between siblings and parent - nodes
	 * 
	 * @return true if all selected items are siblings
	 */
	public boolean isOnlySiblingsInSelection()
	{
		TreeItem[] selection = getTree().getSelection();
		// Requires a non-empty selection; selection[0] throws otherwise.
		TreeItem parentItem = selection[0].getParentItem();

		if (parentItem == null)
		{
			boolean allTopLevel = true;
			for (TreeItem ti : selection)
			{
				if (ti.getParentItem() != null)
					allTopLevel = false;
			}
			return allTopLevel;
		}

		// Nested case: every selected item must be a direct child of the first item's parent.
		ArrayList<TreeItem> parentItems = new ArrayList<TreeItem>(Arrays.asList(parentItem.getItems()));
		for (TreeItem ti : selection)
		{
			if (!parentItems.contains(ti))
				return false;
		}
		return true;
	}

	/**
	 * Checks if the selected items follow each other without gaps
	 * 
	 * @return true if the selection is continual
	 */
	public boolean isContinualSelection()
	{
		if (getSelection().isEmpty()) return false;

		final TreeItem[] selection = getTree().getSelection();
		final TreeItem parent = selection[0].getParentItem();

		final LinkedList<TreeItem> team = new LinkedList<TreeItem>(Arrays.asList(selection));

		// For a top-level selection, each item must be the visible predecessor of the next one.
		// Top-level indices 0,1,2 pass; 0,2 fail.
		if (isOnlyTopLevelItemsInSelection())
		{
			// check if selected items form a sibling queue (need not to be same parent)
			boolean isContinualExcept = true;
			for (int i = 1; i < selection.length; i++)
			{
				if (!selection[i - 1].getData().equals(getPreviousVisible((Node) (selection[i].getData()))))
					isContinualExcept = false;
			}
			return isContinualExcept;
		}

		// The first item is top-level but others are nested, so the selection is not continual.
		if (parent == null) return false; 

		//from first selection item, go down path of recursion and check at every level
		final TreeItem[] children = parent.getItems();
		// Matching starts at the first selected item among its siblings. It relies on the
		// selection array being in tree order.
		final boolean removedAllChildren = removeMatches(team, Arrays.copyOfRange(children, Arrays.asList(children).indexOf(selection[0]), children.length));

		if (removedAllChildren && team.isEmpty()) 
			return true;
		else
			return false;
	}

	/**
	 * Recursive! If start node is premature 'end' of downward-selection, selection negative. Prefer top-down strategie: any call to recursion <=> no premature ending possible
	 * 
	 * @param team selected items still to be matched
	 * @param children items to match against
	 * @return false if an expanded item's children are not all selected
	 */
	private boolean removeMatches(final LinkedList<TreeItem> team, final TreeItem[] children)
	{
		for (TreeItem el : children)
		{
			// peek is never null here, because matching returns as soon as the team runs empty.
			if (team.peek().equals(el))
			{
				team.pop();
				if (team.isEmpty()) return true;

				// at this point team is not empty
				if (el.getExpanded()) // get children and check first
				{
					// An expanded selected item must have all its child items selected. For
					// example, selecting an expanded parent and only its first child yields false.
					for (TreeItem child : el.getItems())
					{
						// right away leave! because still in selection => premature ending of downward selection => negative selection!
						if (!team.contains(child)) return false;
					}
					//children ok, so go deeper
					if (!removeMatches(team, el.getItems()))
						return false;
					if (team.isEmpty()) return true;
				}
			}
		}
		// Running out of children with items still unmatched still returns true. The caller
		// rejects that case through team.isEmpty().
		return true;
	}

	public void setEditable(boolean isEditable)
	{
		this.isEditable = isEditable;
	}

	public boolean isEditable()
	{
		return isEditable;
	}
}
