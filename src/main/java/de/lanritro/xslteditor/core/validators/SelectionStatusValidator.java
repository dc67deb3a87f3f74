/*
 * Decides whether a file-chooser selection may be accepted, looking only at the first selected
 * item. An empty selection is OK and a project or folder is an error. A file is an error only when
 * its type, as found by DocumentScanner, matches none of the types given to the constructor. Every
 * other selection returns OK.
 */
package de.lanritro.xslteditor.core.validators;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.model.DocType;
import de.lanritro.xslteditor.core.model.xslt.DocumentScanner;

import java.net.MalformedURLException;
import java.text.MessageFormat;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.dialogs.ISelectionStatusValidator;

/**
 * validates the selection of a xslt file
 * 
 */
public class SelectionStatusValidator implements ISelectionStatusValidator {
	/**
	 * The accepted document types; a file needs to match at least one of them.
	 */
	DocType[] docTypesToCheck;

	public SelectionStatusValidator(DocType... docTypesToCheck) {
		this.docTypesToCheck = docTypesToCheck;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.ui.dialogs.ISelectionStatusValidator#validate(java.lang.
	 * Object[])
	 */
	@Override
	public IStatus validate(Object[] selection) {

		// no selection was made
		if (selection.length == 0)
			return new Status(IStatus.OK, "de.lanritro.xslteditor.core",
					IStatus.OK, "", null);

		// If a Project or Folder is selected
		else if (selection[0] instanceof IProject
				|| selection[0] instanceof IFolder)
			return new Status(IStatus.ERROR, "de.lanritro.xslteditor.core",
					IStatus.ERROR,
					CommonMessages.SelectionStatusValidator_ProjectOrFolderSelectedError,
					null);

		// If a file was selected
		else if (selection[0] instanceof IFile) {
			IFile file = (IFile) selection[0];

			// if the selected file is a wrong DocType
			int invalidDocTypesCount = 0;

			// Counts the types the file does not match, scanning the file once per type. After a
			// MalformedURLException the stack trace is printed and that type is not counted as a
			// mismatch, so the file then passes.
			for (DocType docType : docTypesToCheck) {
				try {
					if (!DocumentScanner.getDocumentType(
							file.getLocationURI().toURL()).equals(docType))
						invalidDocTypesCount++;
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}

			// Error only when every type mismatched; with no types given, both values are zero and
			// every file is rejected.
			if (invalidDocTypesCount == docTypesToCheck.length) {
				String validTypes = "";
				// Joins the type names with ", " and no trailing separator; e.g. two types A and B
				// give "A, B".
				for (int i = 0; i < docTypesToCheck.length; i++) {
					validTypes += docTypesToCheck[i];
					if (i != docTypesToCheck.length - 1)
						validTypes += ", ";
				}

				return new Status(
						IStatus.ERROR,
						"de.lanritro.xslteditor.core",
						IStatus.ERROR,
						MessageFormat
								.format(CommonMessages.SelectionStatusValidator_SelectedFileIsNotValid,
										validTypes), null);
			}
		}
		// Also reached for selected items that are neither project, folder nor file.
		return new Status(IStatus.OK, "de.lanritro.xslteditor.core",
				IStatus.OK, "", null);
	}
}
