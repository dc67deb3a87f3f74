/*
 * Builds the target schema viewer's popup menu anew on every show, choosing actions from the
 * selected nodes. A single selection gets edit, rename or add-here actions by node kind and
 * virtual flag, then insert submenus shaped by its type and an add-parent action. A
 * multi-selection gets add-here and add-parent only under conditions checked through the viewer.
 * Any non-empty selection then gets the shared cut, copy, paste and delete actions and, where
 * useful, expand and collapse. Schema actions always come last. A deferred task then makes the
 * first menu item the default when it is an edit-style action.
 */
package de.lanritro.xslteditor.core.ui.lineviewer;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.actions.contextmenu.AddParent;
import de.lanritro.xslteditor.core.actions.contextmenu.AssignSchemaMenu;
import de.lanritro.xslteditor.core.actions.contextmenu.Constants;
import de.lanritro.xslteditor.core.actions.contextmenu.Edit;
import de.lanritro.xslteditor.core.actions.contextmenu.ExpandCollapse;
import de.lanritro.xslteditor.core.actions.contextmenu.Insert;
import de.lanritro.xslteditor.core.editors.XSLTActionBarContributor;
import de.lanritro.xslteditor.core.model.Type;
import de.lanritro.xslteditor.core.model.ViewAs;
import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Comment;
import de.lanritro.xslteditor.core.model.xml.Document;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.LeafNode;
import de.lanritro.xslteditor.core.model.xml.Namespace;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xml.ProcessingInstruction;
import de.lanritro.xslteditor.core.model.xml.Text;
import de.lanritro.xslteditor.core.model.xslt.Choose;
import de.lanritro.xslteditor.core.model.xslt.CopyOf;
import de.lanritro.xslteditor.core.model.xslt.Doc;
import de.lanritro.xslteditor.core.model.xslt.EvaluableElement;
import de.lanritro.xslteditor.core.model.xslt.Stylesheet;
import de.lanritro.xslteditor.core.model.xslt.Template;
import de.lanritro.xslteditor.core.model.xslt.ValueOf;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.action.IMenuListener2;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Creates a <b>context menu</b> for the <b>target schema</b> viewer and sets it for the viewer.
 *
 */
public class ContextMenuTargetSchema
{
	/**
	 * Reset to true at the start of each non-empty show and cleared by any non-virtual selected
	 * node; the multi-selection branch reads it to decide on AddParent, so two virtual nodes alone
	 * get no AddParent.
	 */
	boolean isAllVirtualNodesInSelection;
	/**
	 * @param viewer SearchableTreeViewer
	 */
	public void create(final SearchableTreeViewer viewer)
	{
		final MenuManager menuManager = new MenuManager("#PopupMenu");
		menuManager.addMenuListener(new IMenuListener2()
		{
			public void menuAboutToShow(IMenuManager manager)
			{
				final IStructuredSelection sel = (IStructuredSelection) viewer.getSelection();
				
				if (!sel.isEmpty())
				{
					final boolean multiSelection = sel.size() > 1;

					isAllVirtualNodesInSelection = true;
					//check if there are selected virtual nodes
					boolean isVirtualNodeInSelection = false;
					// One pass sets both flags: three nodes with one virtual give
					// isVirtualNodeInSelection true and isAllVirtualNodesInSelection false.
					for (Object o : sel.toArray())
					{
						if (((Node) o).isVirtual()) isVirtualNodeInSelection = true;
						else isAllVirtualNodesInSelection = false;
					}
					
					final Node firstSelected = (Node) sel.getFirstElement();
					
					if (!multiSelection)
					{
						// Added before anything else, so for a virtual node this becomes menu item
						// 0 and the deferred task makes it the default.
						if (firstSelected.isVirtual()) menuManager.add(new Edit(viewer, Edit.ADD_HERE));
		
						// add an Edit XPath action
						if (firstSelected instanceof EvaluableElement) menuManager.add(new Edit(viewer, Edit.EDIT_XPATH));
										
						// Virtual nodes get neither edit nor rename; the ValueOf and CopyOf test
						// keeps those types out of the EDIT branch, and Stylesheet is kept out of
						// RENAME.
						if (!firstSelected.isVirtual())
						{
							// add the 'rename' ('edit label' for text nodes) action
							if ((firstSelected instanceof LeafNode) && !( (firstSelected instanceof ValueOf) || (firstSelected instanceof CopyOf) ))
								addEditAndRenameToMenu(viewer, menuManager, Edit.EDIT);
							else if ((firstSelected instanceof Element) && !(firstSelected instanceof Stylesheet))
								addEditAndRenameToMenu(viewer, menuManager, Edit.RENAME);						
						}
						menuManager.add(new Separator());
						
						// add some insert actions
						if (firstSelected instanceof Stylesheet)
						{
							// A stylesheet gets child inserts via ON plus comment or processing
							// instruction siblings only before and after it.
							addAddChildElementsMenu(viewer, menuManager, false);
			
							menuManager.add(createInsertSubMenu(viewer, Location.BEFORE, Type.COMMENT, Type.PROCESSING_INSTRUCTION));
							menuManager.add(createInsertSubMenu(viewer, Location.AFTER, Type.COMMENT, Type.PROCESSING_INSTRUCTION));
						}
						else if(firstSelected instanceof Template)
						{
							// Template gets the full ON submenu plus the full before and after
							// submenus.
							addAddElementsMenu(viewer, menuManager, false);
						}
						else if (firstSelected instanceof Attribute)
						{
							menuManager.add(createInsertSubMenu(viewer, Location.BEFORE, Type.ATTRIBUTE));
							menuManager.add(createInsertSubMenu(viewer, Location.AFTER, Type.ATTRIBUTE));
						}
						else if (firstSelected instanceof Namespace)
						{
							menuManager.add(createInsertSubMenu(viewer, Location.BEFORE, Type.NAMESPACE));
							menuManager.add(createInsertSubMenu(viewer, Location.AFTER, Type.NAMESPACE));
						}
						else if (firstSelected instanceof Text)
						{
							// add actions to insert before or after
							menuManager.add(createInsertSubMenu(viewer, Location.BEFORE, Type.ELEMENT, Type.TEXT, Type.COMMENT, Type.PROCESSING_INSTRUCTION));
							menuManager.add(createInsertSubMenu(viewer, Location.AFTER, Type.ELEMENT, Type.TEXT, Type.COMMENT, Type.PROCESSING_INSTRUCTION));
						}
						else if (firstSelected instanceof Comment || firstSelected instanceof ProcessingInstruction)
						{							
							// A comment or processing instruction directly under a Doc may only
							// get comment or processing instruction siblings; elsewhere elements
							// and text are offered too.
							if( firstSelected.getParent() instanceof Doc )
							{
								menuManager.add(createInsertSubMenu(viewer, Location.BEFORE, Type.COMMENT, Type.PROCESSING_INSTRUCTION));
								menuManager.add(createInsertSubMenu(viewer, Location.AFTER, Type.COMMENT, Type.PROCESSING_INSTRUCTION));
							}
							else
							{
								menuManager.add(createInsertSubMenu(viewer, Location.BEFORE, Type.ELEMENT, Type.TEXT, Type.COMMENT, Type.PROCESSING_INSTRUCTION));
								menuManager.add(createInsertSubMenu(viewer, Location.AFTER, Type.ELEMENT, Type.TEXT, Type.COMMENT, Type.PROCESSING_INSTRUCTION));
							}
						}
						else if (firstSelected instanceof Choose)
						{
							// add actions to insert elements on
							addAddElementsMenu(viewer, menuManager, true);
						}
						else
						{
							// add actions to insert before or after
							addAddElementsMenu(viewer, menuManager, false);
						}					
						// AddParent needs a non-virtual node whose parent is not a Doc.
						if (!(firstSelected.getParent() instanceof Doc) && !firstSelected.isVirtual()) menuManager.add(new AddParent(viewer));
					}
					else  //multi selection
					{
						// One virtual node among several is enough for ADD_HERE; AddParent also
						// requires a non-virtual node, a non-Doc parent for the first node and a
						// gap-free selection per isContinualSelection.
						if (isVirtualNodeInSelection) menuManager.add(new Edit(viewer, Edit.ADD_HERE));

						//if all selected nodes are Children AND the selection is continual
						if ( !isAllVirtualNodesInSelection && !(firstSelected.getParent() instanceof Doc) && viewer.isContinualSelection() ) 
							menuManager.add(new AddParent(viewer));		
					}
					// The four clipboard actions are static fields of XSLTActionBarContributor,
					// shared with the editor's action bars rather than created per menu.
					menuManager.add(new Separator());
					
					// add actions to cut, copy, paste and delete
					menuManager.add(XSLTActionBarContributor.cutAction);
					menuManager.add(XSLTActionBarContributor.copyAction);
					menuManager.add(XSLTActionBarContributor.pasteAction);
					menuManager.add(XSLTActionBarContributor.deleteAction);

					// add some expand and collapse actions for all branches containing selected nodes
					if (!(sel.size() == 1 && viewer.find(firstSelected).getItemCount() == 0))
					{
						// Reached unless exactly one node is selected and its tree item has no
						// children. Arrays.copyOf turns the Object[] selection into a Node[] for
						// ViewAs.
						final List<Node> expandCollapseList = ViewAs.independentBranchRootsIncludingStylesheet(Arrays.copyOf(sel.toArray(), sel.toArray().length, Node[].class));
						// An empty result adds neither the separator nor the expand and collapse
						// actions.
						if (expandCollapseList.size() > 0)
						{
							menuManager.add(new Separator());
							menuManager.add(new ExpandCollapse(viewer, ExpandCollapse.EXPAND,expandCollapseList));
							menuManager.add(new ExpandCollapse(viewer, ExpandCollapse.COLLAPSE,expandCollapseList));						
						}
					}					
				}	// if (!sel.isEmpty())				

				// Runs for empty selections too, so the menu always offers assign schema.
				addAssignAndRemoveSchemaToMenu(viewer, menuManager);
				
				//Try to set default action per context
				final Menu menu = menuManager.getMenu();
				// Display.getCurrent is only non-null on a UI thread, which menuAboutToShow runs
				// on.
				final Display display = Display.getCurrent();
				
				// Deferred so it runs after this listener returns and the SWT menu holds the items
				// added above.
				display.asyncExec(new Runnable()
				{
					public void run()
					{
						// Item 0 is whatever was added first this time: for example ADD_HERE for a
						// single virtual node, or EDIT_XPATH for an EvaluableElement that is not
						// virtual.
						final MenuItem menuItem = menu.getItem(0);
						final String text = menuItem.getText();
						
						if (text.startsWith(Edit.EDIT_XPATH) || text.startsWith(Edit.EDIT) || text.startsWith(Edit.ADD_HERE) || text.startsWith(Edit.RENAME)) menu.setDefaultItem(menuItem);	
					}
				});
			}  //menuAboutToShow

			public void menuAboutToHide(IMenuManager manager)
			{
				// With this set, JFace clears the manager before each later show, so the listener
				// always starts from an empty menu.
				menuManager.setRemoveAllWhenShown(true);
			}
		});
		final Menu menu = menuManager.createContextMenu(viewer.getControl());
		viewer.getControl().setMenu(menu);
	}
		
	/**
	 * Adds a separator and assign schema; remove schema only when the input Document has a schema
	 * locator.
	 */
	void addAssignAndRemoveSchemaToMenu(final SearchableTreeViewer viewer, final MenuManager menuManager)
	{
			menuManager.add(new Separator());
			menuManager.add(new AssignSchemaMenu(viewer, Constants.ASSIGN_SCHEMA, true));

			if  ( ((Document) viewer.getInput()).getSchemaLocator() != null ) 
				menuManager.add(new AssignSchemaMenu(viewer, Constants.REMOVE_SCHEMA, true));
		
	}
	
	/**
	 * @param viewer SearchableTreeViewer
	 * @param menuManager MenuManager
	 * @param editType String
	 */
	void addEditAndRenameToMenu(final SearchableTreeViewer viewer, final MenuManager menuManager, final String editType)
	{
		// The separator after the action sets it apart from the insert submenus that follow.
		menuManager.add(new Edit(viewer, editType));
		menuManager.add(new Separator());		
	}

	/**
	 * @param viewer SearchableTreeViewer
	 * @param menuManager MenuManager
	 * @param isChoose boolean
	 */
	void addAddElementsMenu(final SearchableTreeViewer viewer, final MenuManager menuManager, boolean isChoose)
	{
		// With isChoose true only the ON submenu is narrowed to when and otherwise; the before and
		// after submenus still offer every type.
		addAddChildElementsMenu(viewer, menuManager, isChoose);

		// The string "Separator" among the Type values marks where createInsertSubMenu puts a
		// separator.
		menuManager.add(createInsertSubMenu(viewer, Location.BEFORE, Type.ELEMENT, Type.TEXT, Type.COMMENT, Type.PROCESSING_INSTRUCTION, "Separator", 
			Type.XSL_VALUEOF, Type.XSL_COPYOF, Type.XSL_FOREACH, Type.XSL_IF, Type.XSL_CHOOSE, Type.XSL_ATTRIBUTE, Type.XSL_ELEMENT, Type.XSL_VARIABLE));
		menuManager.add(createInsertSubMenu(viewer, Location.AFTER, Type.ELEMENT, Type.TEXT, Type.COMMENT, Type.PROCESSING_INSTRUCTION, "Separator", 
			Type.XSL_VALUEOF, Type.XSL_COPYOF, Type.XSL_FOREACH, Type.XSL_IF, Type.XSL_CHOOSE, Type.XSL_ATTRIBUTE, Type.XSL_ELEMENT, Type.XSL_VARIABLE));
	}

	/**
	 * @param viewer SearchableTreeViewer
	 * @param menuManager MenuManager
	 * @param isChoose boolean
	 */
	void addAddChildElementsMenu(final SearchableTreeViewer viewer, final MenuManager menuManager, final boolean isChoose)
	{
		// add action to insert elements on
		if (isChoose)
		{
			// Children of a choose are limited to xsl:when and xsl:otherwise.
			menuManager.add(createInsertSubMenu(viewer, Location.ON, Type.XSL_WHEN, Type.XSL_OTHERWISE));
		}
		else
		{
			menuManager.add(createInsertSubMenu(viewer, Location.ON, Type.ELEMENT, Type.ATTRIBUTE, Type.NAMESPACE, Type.TEXT, Type.COMMENT, Type.PROCESSING_INSTRUCTION, 
				"Separator", Type.XSL_VALUEOF, Type.XSL_COPYOF, Type.XSL_FOREACH, Type.XSL_IF, Type.XSL_CHOOSE, Type.XSL_ATTRIBUTE, Type.XSL_ELEMENT, Type.XSL_VARIABLE));
		}
	}

	/**
	 * @param viewer SearchableTreeViewer
	 * @param location Location
	 * @param typesAlongAdd Type or "Separator"...
	 * @return MenuManager
	 */
	MenuManager createInsertSubMenu(final SearchableTreeViewer viewer, Location location, Object... typesAlongAdd)
	{		
		// The & before the location label marks the mnemonic character in JFace menu text.
		final MenuManager subMenu = new MenuManager(CommonMessages.Dialog_Add + " &" + location.getLabel());
		for (Object o : typesAlongAdd)
		{
			// Any argument that is not the "Separator" string is cast to Type, so another kind of
			// object causes a ClassCastException.
			if (o.equals("Separator"))
				subMenu.add(new Separator());
			else
				subMenu.add(new Insert(viewer, location, (Type) o));
		}

		// Returned unattached; the caller adds it to the popup menu manager.
		return subMenu;
	}
}
