/*
 * Context-menu action that assigns or removes the schema of the Document shown in a tree viewer.
 * The label picks the mode. The remove label queues AssignSchema with a null name, and any other
 * label uses the preset name or lets the user pick a workspace file. The AssignSchema runnable is
 * posted with asyncExec, so it runs after the menu handling returns. Enablement follows the
 * viewer's editability, whatever flag the constructor set.
 */
package de.lanritro.xslteditor.core.actions.contextmenu;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.actions.ActionHelper;
import de.lanritro.xslteditor.core.actions.AssignSchema;
import de.lanritro.xslteditor.core.img.XSLTEditorIcon;
import de.lanritro.xslteditor.core.model.xml.Document;
import de.lanritro.xslteditor.core.ui.lineviewer.SearchableTreeViewer;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.SelectionProviderAction;

public class AssignSchemaMenu extends SelectionProviderAction {

	/**
	 * Schema file name; null means the user is asked to choose a file when the action runs.
	 */
	private String name;
	public SearchableTreeViewer viewer;
	/**
	 * Holds the label and is compared with the Constants values to choose between assign and
	 * remove.
	 */
	public String actionType;

	public AssignSchemaMenu(SearchableTreeViewer treeView, String label,
			boolean enabled) {
		this(treeView, label, enabled, null);
	}

	public AssignSchemaMenu(SearchableTreeViewer treeView, String label,
			boolean enabled, String name) {
		super(treeView, label);
		viewer = treeView;
		this.actionType = label;
		this.setEnabled(enabled);
		this.name = name;
		// Icons are set only for the two known labels; any other label gets none.
		if (label.equals(Constants.ASSIGN_SCHEMA)) {
			this.setImageDescriptor(XSLTEditorIcon.FOLDER.getImageDescriptor());
		} else if (label.equals(Constants.REMOVE_SCHEMA)) {
			this.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
					.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		name = value;
	}

	@Override 
	public boolean isEnabled() {
		return viewer.isEditable();
	}

	public void run() {
		// The viewer input must be a Document; Display.getCurrent only works on the UI thread, so
		// run must be called there.
		final Document doc = (Document) viewer.getInput();
		if (actionType.equals(Constants.REMOVE_SCHEMA)) {
			// a null schema name removes the schema
			Display.getCurrent().asyncExec(new AssignSchema(doc, null));
		} else {
			if (name == null) {

				// The chosen path is kept in name, so later runs of this same action reuse it
				// without asking again.
				name = ActionHelper
						.chooseFileFromWorkspace(
								CommonMessages.AssignSchemaMenu_Title,
								CommonMessages.AssignSchemaMenu_Message);
			}
			// If no file was chosen and name is still null, nothing is queued.
			if (name != null) {
				Display.getCurrent().asyncExec(new AssignSchema(doc, name));
			}
		}
	}

}
