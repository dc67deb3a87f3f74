// Stand-in for the maker's common library (not available): maps editor inputs to documents, after
// the workbench's IDocumentProvider.
package de.lanritro.common.document;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IDocumentProvider {

	/**
	 * Loads the element's document on the first connection; every connect needs a disconnect.
	 */
	void connect(Object element) throws CoreException;

	void disconnect(Object element);

	/**
	 * Returns the document of a connected element, or null.
	 */
	IDocument getDocument(Object element);

	/**
	 * Returns whether the document of the element was changed since it was loaded or saved.
	 */
	boolean canSaveDocument(Object element);

	/**
	 * Writes the document to the element's storage. The monitor must not be null.
	 */
	void saveDocument(IProgressMonitor monitor, Object element, IDocument document, boolean overwrite)
			throws CoreException;

	/**
	 * Compares the element with its storage; a change, move or deletion is reported to the
	 * listeners.
	 */
	void synchronize(Object element) throws CoreException;

	void addElementStateListener(IElementStateListener listener);

	void removeElementStateListener(IElementStateListener listener);
}
