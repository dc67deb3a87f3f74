/*
 * Context-menu action that delegates to EditAD or RenameAD depending on its label. The edit,
 * edit-XPath and add-here labels share the Edit command id and the EditAD action. The rename label
 * has its own command id and RenameAD. Enablement follows the tree viewer's editability.
 */
package de.lanritro.xslteditor.core.actions.contextmenu;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.actions.keyactions.popupmenu.EditAD;
import de.lanritro.xslteditor.core.actions.keyactions.popupmenu.RenameAD;
import de.lanritro.xslteditor.core.ui.lineviewer.SearchableTreeViewer;

import org.eclipse.ui.actions.SelectionProviderAction;

/**
 * edit or rename the selected node
 * 
 */
public class Edit extends SelectionProviderAction {

	public static final String EDIT = CommonMessages.Edit_Edit;
	public static final String RENAME = CommonMessages.Edit_Rename;
	public static final String EDIT_XPATH = CommonMessages.Edit_EditXPath;
	public static final String ADD_HERE = CommonMessages.Edit_AddHere;

	/**
	 * Label of this item, also used as the mode key compared with the constants above.
	 */
	private final String editType;

	private static final String EDIT_ID = "de.lanritro.xe.Edit";
	private static final String RENAME_ID = "de.lanritro.xe.RenameNode";

	@Override
	public boolean isEnabled() {
		return ((SearchableTreeViewer) getSelectionProvider()).isEditable();
	}

	public Edit(SearchableTreeViewer treeViewer, String editType) {
		super(treeViewer, editType);
		this.editType = editType;
		// Labels are compared by text; a label matching none of the four constants gets no command
		// id.
		if (editType.equals(EDIT) || editType.equals(EDIT_XPATH)
				|| editType.equals(ADD_HERE)) {
			setActionDefinitionId(EDIT_ID);
		}

		if (editType.equals(RENAME)) {
			setActionDefinitionId(RENAME_ID);
		}
	}

	/**
	 * invoke the edit or the rename
	 */
	public void run() {
		// A fresh EditAD is created on each run, and no selection is passed to it.
		if (editType.equals(EDIT) || editType.equals(EDIT_XPATH)
				|| editType.equals(ADD_HERE)) {
			// invoke EditAD
			new EditAD().run();
		}

		// A label outside both groups leaves run without any effect.
		if (editType.equals(RENAME))
			// invoke RenameAD
			new RenameAD().run();
	}
}
