/*
 * Fills the source schema viewer's popup menu anew each time it opens, from the current selection
 * and the viewer's input document. A single selected node with child items gets expand and
 * collapse actions, and assign schema is always offered. Remove schema is offered only when the
 * document has a root element.
 */
package de.lanritro.xslteditor.core.ui.lineviewer;

import de.lanritro.xslteditor.core.actions.contextmenu.AssignSchemaMenu;
import de.lanritro.xslteditor.core.actions.contextmenu.Constants;
import de.lanritro.xslteditor.core.actions.contextmenu.ExpandCollapse;
import de.lanritro.xslteditor.core.model.xml.Document;
import de.lanritro.xslteditor.core.model.xml.Node;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.IMenuListener2;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Creates a <b>context menu</b> for the <b>source schema</b> viewer and sets it for the viewer.
 *
 */
public class ContextMenuSourceSchema
{
	/**
	 * @param viewer SearchableTreeViewer
	 */
	public void create(final SearchableTreeViewer viewer)
	{
		// The manager is captured by the listener below, which adds its actions to it on every
		// show.
		final MenuManager menuManager = new MenuManager("#PopupMenu");
		menuManager.addMenuListener(new IMenuListener2()
		{
			public void menuAboutToShow(IMenuManager manager)
			{
				final IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
				
				// An empty selection has no first element, so only the schema actions are added.
				if (sel.getFirstElement() != null)
				{
					final Node node = (Node) sel.getFirstElement();
					final TreeItem treeItem = viewer.find(node);
					// Expanding or collapsing a node without child items would do nothing, so
					// those actions are left out for leaves.
					if (treeItem.getItemCount() != 0)
					{
						final List<Node> nodes = new ArrayList<Node>();
						nodes.add(node);
						menuManager.add(new ExpandCollapse(viewer, ExpandCollapse.EXPAND,nodes));
						menuManager.add(new ExpandCollapse(viewer, ExpandCollapse.COLLAPSE,nodes));						
					}
				}				
				
				menuManager.add(new Separator());
				menuManager.add(new AssignSchemaMenu(viewer, Constants.ASSIGN_SCHEMA, true));
				// The input is cast to Document, so this viewer must be given a Document as input.
				if ( ((Document) viewer.getInput()).getRootElement() != null ) 
					menuManager.add(new AssignSchemaMenu(viewer, Constants.REMOVE_SCHEMA, true));	

			}

			public void menuAboutToHide(IMenuManager manager)
			{
				// Setting this on hide makes JFace remove all items before the next show, so the
				// actions added on each show do not pile up; the first show starts with an empty
				// manager anyway.
				menuManager.setRemoveAllWhenShown(true);
			}

		});
		final Menu menu = menuManager.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
	}
}
