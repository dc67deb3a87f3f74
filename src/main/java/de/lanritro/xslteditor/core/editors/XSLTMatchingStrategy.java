/*
 * Decides whether an already open editor can be reused for a new input. Equal inputs match at
 * once. Otherwise both sides are reduced to a workspace IFile, taken from an IFileEditorInput or
 * from a StringEditorInput's local file, and those files are compared. An open editor whose input
 * is any other kind never matches.
 */
package de.lanritro.xslteditor.core.editors;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorMatchingStrategy;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;

public class XSLTMatchingStrategy implements IEditorMatchingStrategy {

	public boolean matches(IEditorReference editorRef, IEditorInput input) {

		IEditorInput editorInput;
		try {
			editorInput = editorRef.getEditorInput();
		} catch (PartInitException e) {
			// An editor whose input cannot be restored counts as no match, so a separate editor is
			// opened.
			return false;
		}

		if (editorInput.equals(input)) {
			return true;
		} else {
			IFile editorInputFile = null;
			IFile inputFile = null;
			if (editorInput instanceof IFileEditorInput) {
				editorInputFile = ((IFileEditorInput) editorInput).getFile();
				if (input instanceof IFileEditorInput) {
					inputFile = ((IFileEditorInput) input).getFile();
				} else if (input instanceof StringEditorInput) {
					inputFile = ((StringEditorInput) input).getLocalFile();
				}
				// If input is neither kind, inputFile stays null and equals returns false.
				return editorInputFile.equals(inputFile);
			} else if (editorInput instanceof StringEditorInput) {
				editorInputFile = ((StringEditorInput) editorInput)
						.getLocalFile();
				if (input instanceof StringEditorInput) {
					inputFile = ((StringEditorInput) input).getLocalFile();
				} else if (input instanceof IFileEditorInput) {
					inputFile = ((IFileEditorInput) input).getFile();
				}
				// The null check returns false for a StringEditorInput without a local file,
				// rather than calling equals on null.
				return editorInputFile != null
						&& editorInputFile.equals(inputFile);
			} else {
				return false;
			}
		}
	}
}
