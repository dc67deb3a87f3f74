/*
 * Widens the current tree selection by one level each time it runs. It selects every sibling of
 * the first selected item, plus the visible descendants of any expanded sibling, and adds the
 * shared parent once all of its children were already selected. redo records the prior selection
 * so that undo can restore it, and execute simply delegates to redo.
 */
package de.lanritro.xslteditor.core.operations;

import de.lanritro.xslteditor.core.TreeUtils;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.TreeItem;

public class ExpandSelection extends AbstractOperation
{
	/**
	 * Bound to the viewer of the editor that is active when the operation is constructed, not when
	 * it runs.
	 */
	private final TreeViewer targetViewer = Executor.getActiveEditor().lineViewer.targetViewer;

	
	public ISelection oldSelection;
	
	public ExpandSelection(String label)
	{
		super(label);
	}
	
	public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException 
	{
		return redo(monitor, info);
	}	
		
	@Override
	public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException 
	{
		TreeItem[] oldItems = targetViewer.getTree().getSelection();
	    oldSelection = new StructuredSelection(TreeUtils.getNodes(Arrays.asList(oldItems)));
		// Top-level items have no parent item, so expansion stops there with CANCEL_STATUS;
		// oldSelection has already been recorded by this point.
		TreeItem parent = oldItems[0].getParentItem();
		if (parent == null) 
			return Status.CANCEL_STATUS;
		
		List<TreeItem> items = new LinkedList<TreeItem>();
		items = getSelection(parent, items);
		// Example: parent P has children A and B; selecting only A yields A, B and their expanded
		// subtrees, while selecting both A and B also adds P.
		if (isAllChildrenSelected(parent, oldItems)) items.add(parent);
		targetViewer.setSelection(new StructuredSelection(TreeUtils.getNodes(items)));
		return Status.OK_STATUS;
	}

	@Override
	public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException 
	{
		targetViewer.setSelection(oldSelection);
		return Status.OK_STATUS;
	}
	
	private boolean isAllChildrenSelected(TreeItem parent, TreeItem[] selectedItems)
	{
		int count = 0;
		for (TreeItem item : parent.getItems())
			for (TreeItem selectedItem : selectedItems)
				if (item.equals(selectedItem)) count++;
		
		return count == parent.getItems().length; 
	}
	
	private List<TreeItem> getSelection(TreeItem parent, List<TreeItem> selection)
	{
		for (TreeItem item : parent.getItems())
		{
			if (item.getExpanded())
			{
				selection.add(item);
				getSelection(item, selection);
			}
			else
				selection.add(item);
		}
		return selection;
		 
	}
}
