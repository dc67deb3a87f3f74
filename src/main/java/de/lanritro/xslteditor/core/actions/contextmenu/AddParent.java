/*
 * Context-menu action that adds a parent element by delegating to the AddParentElement key action.
 * It shows the element icon, is linked to the AddParentElement command id, and is enabled only
 * while the tree viewer is editable.
 */
package de.lanritro.xslteditor.core.actions.contextmenu;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.actions.keyactions.selection.AddParentElement;
import de.lanritro.xslteditor.core.model.Type;
import de.lanritro.xslteditor.core.ui.lineviewer.SearchableTreeViewer;

import org.eclipse.ui.actions.SelectionProviderAction;

/**
 * Creates the addParentElement action.
 */
public class AddParent extends SelectionProviderAction {
	
	private static final String ADD_PARENT_ELEMENT_ID = "de.lanritro.xe.AddParentElement";
	
	public boolean isEnabled() {
		// The selection provider is the SearchableTreeViewer passed to the constructor, so this
		// cast holds.
		return ((SearchableTreeViewer) getSelectionProvider()).isEditable();
	}
	
	public AddParent(SearchableTreeViewer treeViewer) {
		super(treeViewer, CommonMessages.AddParentElement_AddParent);
		setImageDescriptor(Type.ELEMENT.getIcon().getImageDescriptor());
		setActionDefinitionId(ADD_PARENT_ELEMENT_ID);
	}
	
	/**
	 * invoke the AddParentElement action.
	 */
	public void run() {
		// A fresh AddParentElement is created on each run, and no selection is passed to it.
		new AddParentElement().run();
	}
	
}
