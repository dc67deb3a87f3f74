package de.lanritro.xslteditor.core.event;

import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xslt.EvaluableElement;

/**
 * This interface is part of the model-event mechanism of the XSLTEditor.
 *
 *
 */
public interface ModelChangeListener {
	/**
	 * Notification when value of an XPath-expression has changed.
	 * 
	 * @param node
	 */
	void xpathChanged(EvaluableElement node);
	
	/**
	 * Notification when structure under node has changed.
	 * 
	 * @param node
	 */
	void structureChanged(Node node);
}
