// Stand-in for the maker's common library (not available): a document whose content is any object,
// after jface's IDocument.
package de.lanritro.common.document;

public interface IDocument {

	Object getContent();

	/**
	 * Sets the content; the listeners are told when it is a different object.
	 */
	void setContent(Object content);

	void addDocumentListener(IDocumentListener listener);

	void removeDocumentListener(IDocumentListener listener);
}
