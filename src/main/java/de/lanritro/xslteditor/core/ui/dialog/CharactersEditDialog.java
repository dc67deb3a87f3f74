/*
 * An edit dialog that adds a CDATA check box below the text and reports the box's state through
 * isCData.
 */
package de.lanritro.xslteditor.core.ui.dialog;

import de.lanritro.common.lang.CommonMessages;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class CharactersEditDialog extends MultiLineEditDialog {

	private Button cDataCB;
	/**
	 * Starts as the given flag and is overwritten from the check box on any button press, Cancel
	 * and Help included.
	 */
	private boolean isCData;

	public CharactersEditDialog(Shell parentShell, String title, String message,
			String value, boolean isCData, IInputValidator validator, boolean resizable) {
		super(parentShell, title, message, value, validator, resizable);
		this.isCData = isCData;
	}

	
	@Override
	protected void addDetailComponent(Composite composite) {
	    cDataCB = new Button(composite, SWT.CHECK);
	    cDataCB.setText(CommonMessages.CharactersEditDialog_Wrap_as_CDATA);
	    cDataCB.setSelection(isCData);
	}

	
	public boolean isCData() {
		return isCData;
	}
	
    @Override
    protected void buttonPressed(int buttonId) {
    	// Read before super closes the dialog and disposes the check box.
    	isCData = cDataCB.getSelection();
    	super.buttonPressed(buttonId);
    }

}
