/*
 * Context-menu action that fully expands or collapses a list of nodes in the tree viewer. For each
 * node it first fires the SWT Expand or Collapse event on the node's item. It then expands or
 * collapses every level below it through the viewer. It is always enabled.
 */
package de.lanritro.xslteditor.core.actions.contextmenu;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.ui.lineviewer.SearchableTreeViewer;

import java.util.List;

import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.actions.SelectionProviderAction;

public class ExpandCollapse extends SelectionProviderAction {

	public static final String EXPAND = CommonMessages.ExpandCollapse_Expand;
	public static final String COLLAPSE = CommonMessages.ExpandCollapse_Collapse;

	private SearchableTreeViewer viewer;
	private String type;
	/**
	 * Nodes handled in list order by run; the list is used as given.
	 */
	private List<Node> trees;

	public ExpandCollapse(SearchableTreeViewer treeViewer, String text,
			List<Node> trees) {
		super(treeViewer, text);
		viewer = treeViewer;
		type = text;
		this.trees = trees;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	public void run() {
		// Redraw is off during the loop so all changes are shown in one repaint at the end.
		viewer.getTree().setRedraw(false);
		for (Node node : trees) {
			Event e = new Event();
			// The event's item is whatever the viewer finds for the node and is passed to
			// listeners unchanged.
			e.item = viewer.find(node);
			if (type.equals(EXPAND)) {
				viewer.getTree().notifyListeners(SWT.Expand, e);
				// Listeners see the event before the viewer expands all levels below the node.
				viewer.expandToLevel(node, AbstractTreeViewer.ALL_LEVELS);
			}
			if (type.equals(COLLAPSE)) {
				viewer.getTree().notifyListeners(SWT.Collapse, e);
				viewer.collapseToLevel(node, AbstractTreeViewer.ALL_LEVELS);
			}
		}
		viewer.getTree().setRedraw(true);
	}
}
