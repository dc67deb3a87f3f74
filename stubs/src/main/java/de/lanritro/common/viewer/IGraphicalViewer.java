// Stand-in for the maker's common library (not available): the viewer of a GraphicalEditor.
package de.lanritro.common.viewer;

import de.lanritro.common.document.IDocument;

/**
 * Shows a document graphically. A viewer that is also an ISelectionProvider becomes the selection
 * provider of its editor's site.
 */
public interface IGraphicalViewer {

	IDocument getInput();

	void setInput(IDocument document);

	void setEditable(boolean editable);

	void setFocus();
}
