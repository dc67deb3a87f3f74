// Stand-in for the maker's common library (not available): listener to a document's content, after
// jface's IDocumentListener.
package de.lanritro.common.document;

public interface IDocumentListener {

	/**
	 * The document got a new content.
	 */
	void documentChanged(IDocument document);
}
