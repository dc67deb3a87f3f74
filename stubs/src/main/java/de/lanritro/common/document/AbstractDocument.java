// Stand-in for the maker's common library (not available): the content and listeners of a document.
package de.lanritro.common.document;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class AbstractDocument implements IDocument {

	private Object fContent;

	/** A listener may remove itself while it is told about a change. */
	private final CopyOnWriteArrayList<IDocumentListener> fListeners = new CopyOnWriteArrayList<IDocumentListener>();

	public Object getContent() {
		return fContent;
	}

	public void setContent(Object content) {
		// Setting the same object again is no change (LineViewer.getInput does so on every call).
		if (content == fContent)
			return;
		fContent = content;
		for (IDocumentListener listener : fListeners)
			listener.documentChanged(this);
	}

	public void addDocumentListener(IDocumentListener listener) {
		fListeners.addIfAbsent(listener);
	}

	public void removeDocumentListener(IDocumentListener listener) {
		fListeners.remove(listener);
	}
}
