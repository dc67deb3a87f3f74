// Stand-in for the maker's common library (not available): listener to the elements of a document
// provider, after the workbench's IElementStateListener and IElementStateListenerExtension.
package de.lanritro.common.document;

public interface IElementStateListener {

	void elementDirtyStateChanged(Object element, boolean isDirty);

	void elementContentAboutToBeReplaced(Object element);

	void elementContentReplaced(Object element);

	void elementDeleted(Object element);

	void elementMoved(Object originalElement, Object movedElement);

	/** The provider is about to change the element's storage (e.g. to save it). */
	void elementStateChanging(Object element);

	/** The change announced by elementStateChanging failed. */
	void elementStateChangeFailed(Object element);
}
