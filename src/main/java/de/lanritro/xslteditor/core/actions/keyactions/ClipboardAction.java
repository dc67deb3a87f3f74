/*
 * Gives each clipboard key action its own ClipBoard, created when the action object is
 * constructed.
 */
package de.lanritro.xslteditor.core.actions.keyactions;

import de.lanritro.xslteditor.core.ClipBoard;
import de.lanritro.xslteditor.core.actions.BaseAction;

public abstract class ClipboardAction extends BaseAction {

	public ClipBoard clipboard = new ClipBoard();

}
