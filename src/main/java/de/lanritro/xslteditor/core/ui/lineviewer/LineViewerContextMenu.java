package de.lanritro.xslteditor.core.ui.lineviewer;

import de.lanritro.xslteditor.core.editors.XSLTEditor;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

/**
 *
 * Creates a popup menu for a line viewer
 *
 */
public class LineViewerContextMenu
{
	/**
	 * Creates a popup menu with an "additions" group, sets it for the given
	 * {@link Control} and registers it at the workbench site.	
	 * 
	 * @param control Control
	 */
	public static void create(final Control control)
	{
		final MenuManager manager = new MenuManager("#PopupMenu");
		// The "additions" group is where contributions made through registerContextMenu are
		// inserted.
		manager.add(new GroupMarker ("additions"));		
		Menu menu = manager.createContextMenu(control);
		control.setMenu(menu);
		// XSLTEditor.workbenchSite must be set before this is called. No selection provider is
		// passed.
		XSLTEditor.workbenchSite.registerContextMenu(manager, null);
	}
}
