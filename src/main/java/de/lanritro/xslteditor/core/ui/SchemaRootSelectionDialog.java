/*
 * Lets the user pick one item from a read-only drop-down showing each node's local name, and
 * reports the chosen position after OK.
 */
package de.lanritro.xslteditor.core.ui;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.model.xml.Node;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class SchemaRootSelectionDialog extends Dialog {

	/**
	 * Every element must be a Node, since createDialogArea casts each one to get its label.
	 */
	private final Object[] items;
	
	/**
	 * Stays -1 unless OK is pressed, so a cancelled dialog reports -1.
	 */
	private int index = -1;
	
	private Combo combo;
	
	
	public SchemaRootSelectionDialog(Shell parentShell, Object[] items) {
		super(parentShell);
		this.items = items;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite)super.createDialogArea(parent);
		FillLayout l = new FillLayout();
		l.spacing = 10;
		l.marginHeight = 10;
		l.marginWidth = 10;
		composite.setLayout(l);
		
		combo = new Combo(composite, SWT.DROP_DOWN | SWT.READ_ONLY);
		for(Object item : items) {
			combo.add(((Node)item).getName().getLocalPart());
		}
		// The first entry is preselected, so OK without a choice yields index 0.
		combo.select(0);
		
		return composite;
	}
	
	
	
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(CommonMessages.SchemaRootSelectionDialog_SelectRootElement);
	}

	@Override
		protected void okPressed() {
			// The index is copied before super.okPressed closes the dialog and disposes the combo.
			index = combo.getSelectionIndex();
			super.okPressed();
		}
	
	public int getSelectedItemIndex() {
		return index;
	}



}
