/*
 * Filters a tree viewer so containers always stay visible, while files show only if their
 * extension is xsd or xml in any letter case; other elements are hidden.
 */
package de.lanritro.xslteditor.core.actions;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * Shows containers and the *.xsd and *.xml files in them.
 */
public class ExtensionFilter extends ViewerFilter {

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (element instanceof IContainer) {
			return true;
		}
		if (element instanceof IFile) {
			String extension = ((IFile) element).getFileExtension();
			// A null extension makes both comparisons false, so the file is hidden.
			return "xsd".equalsIgnoreCase(extension) || "xml".equalsIgnoreCase(extension);
		}
		return false;
	}
}
