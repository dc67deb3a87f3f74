package de.lanritro.xslteditor.core.event;

/**
 * This interface is part of the model-event mechanism of the XSLTEditor.
 *
 *
 */
public interface ViewListener extends ModelChangeListener {

	/**
	 * Notification when structure under node is about to change.
	 * 
	 */
	void preStructureChanged();

}
