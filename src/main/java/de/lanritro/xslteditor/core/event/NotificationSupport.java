package de.lanritro.xslteditor.core.event;

import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xslt.EvaluableElement;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class implements the event mechanism and is used to notify
 * {@link ModelChangeListener}s about model changes.
 *
 *
 */
public class NotificationSupport {

	/**
	 * A copy-on-write list, so listeners may add or remove listeners while being notified.
	 */
	protected final Collection<ModelChangeListener> listeners = new CopyOnWriteArrayList<ModelChangeListener>();

	public void addModelChangeListener(ModelChangeListener listener) {
		listeners.add(listener);
	}

	public void removeModelChangeListener(ModelChangeListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Notification when structure under node has changed.
	 * 
	 * @param node
	 */
	public void fireStructureChanged(Node node) {
		for (ModelChangeListener listener : listeners) {
			listener.structureChanged(node);
		}
	}

	/**
	 * Notification when value of an XPath-expression has changed.
	 * 
	 * @param node
	 */
	public void fireXPathChanged(EvaluableElement node) {
		for (ModelChangeListener listener : listeners) {
			listener.xpathChanged(node);
		}
	}
}
