package de.lanritro.xslteditor.core.event;

/**
 * This class implements the event mechanism and is used to notify objects
 * about model changes.
 * 
 *
 */
public class ViewerNotificationSupport extends NotificationSupport {
	
	public ViewerNotificationSupport() {
		super();
	}
	
	/**
	 * Notification when structure under node is about to change.
	 * 
	 */
	public void firePreStructureChanged() {
		// Every registered listener must be a ViewListener, or this cast throws.
		for (ModelChangeListener listener : listeners) {
			((ViewListener) listener).preStructureChanged();
		}
	}
}
