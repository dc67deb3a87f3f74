package de.lanritro.xslteditor.core.actions;

import de.lanritro.common.CommonActivator;
import de.lanritro.xslteditor.core.model.DocType;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.ui.SchemaRootSelectionDialog;
import de.lanritro.xslteditor.core.validators.SelectionStatusValidator;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.views.navigator.ResourceComparator;

/**
 * provides helper method for all action class e.g. for structured selection dialogs for schema files
 */
public class ActionHelper {

	/**
	 * open an xsd/xml file selection dialog for the user to select a valid schema/xml file from the
	 * workspace
	 * 
	 * @return the file system path of the selected file or null
	 */
	public static String chooseFileFromWorkspace(String title, String message) {
		// Create the selection dialog
		ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getShell(), new WorkbenchLabelProvider(), new WorkbenchContentProvider());
		dialog.setTitle(title);
		dialog.setMessage(message);
		// Only workspace resources are offered; the validator receives the XML and XSD document
		// types.
		dialog.setInput(CommonActivator.getPluginWorkspace().getRoot());
		dialog.setComparator(new ResourceComparator(ResourceComparator.NAME));
		dialog.setAllowMultiple(false);
		dialog.addFilter(new ExtensionFilter());
		dialog.setValidator(new SelectionStatusValidator(DocType.XML, DocType.XSD));

		// Give focus to the dialog and wait.
		dialog.open();

		String path = null;
		// Cancel yields null, and so does a selected folder or project, because only an IFile
		// gives a path.
		if (dialog.getReturnCode() == Window.OK) {
			// Get the file.
			IResource schemaFile = (IResource) dialog.getFirstResult();
			if (schemaFile instanceof IFile) {
				IFile file = ((IFile) dialog.getFirstResult());
				path = file.getLocation().toOSString();
			}

		}
		return path;
	}

	/**
	 * open a dialog for the user to select one of the given root nodes
	 * 
	 * @return the local name of the selected root node or null if nothing was selected
	 */
	public static String selectRootName(List<Node> roots) {
		String rootName=null;
		// Display.getCurrent() is non-null only on the UI thread, so this must be called there.
		SchemaRootSelectionDialog dialog = new SchemaRootSelectionDialog(Display.getCurrent().getActiveShell(),
				roots.toArray());
		// Give focus to the dialog and wait.
		dialog.open();
		// -1 means nothing was selected; any other value indexes roots in the order passed to the
		// dialog. Only the local name is returned, the namespace is dropped.
		int index = dialog.getSelectedItemIndex();
		if(index!=-1)
			rootName=roots.get(index).getName().getLocalPart();
		return rootName;
	}
}
