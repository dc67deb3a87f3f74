package de.lanritro.xslteditor.core.ui.dialog;

import org.eclipse.swt.widgets.Shell;

/**
 * Asks for the content of a Loginfo processing instruction. The insert location is fixed by the
 * caller, so there is no location chooser.
 */
public class LogInfoDialog extends SingleLineEditDialog {

	public LogInfoDialog(Shell parentShell) {
		super(parentShell, "Add Log Info", "Log info:", null, null); //$NON-NLS-1$ //$NON-NLS-2$
	}

}
