package de.lanritro.xslteditor.core.ui.dialog;

import org.eclipse.swt.widgets.Shell;

/**
 * Asks for the content of a DynamicParameter processing instruction. The insert location is fixed
 * by the caller, so there is no location chooser.
 */
public class DynamicParameterDialog extends SingleLineEditDialog {

	public DynamicParameterDialog(Shell parentShell) {
		super(parentShell, "Add Dynamic Parameter", "Parameter:", null, null); //$NON-NLS-1$ //$NON-NLS-2$
	}

}
