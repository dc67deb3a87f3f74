/*
 * Key action that opens the find dialog obtained from FindDialog.getInstance().
 */
package de.lanritro.xslteditor.core.actions.keyactions;

import de.lanritro.xslteditor.core.actions.BaseAction;
import de.lanritro.xslteditor.core.ui.dialog.FindDialog;

public class Find extends BaseAction {

	@Override
	public void run() {
		FindDialog.getInstance().open();
	}
	
}
