package de.lanritro.xslteditor.core.ui.dialog;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * An input dialog for text that may span several lines, such as comments and processing
 * instructions.
 */
public class MultiLineEditDialog extends AbstractEditDialog {

   /**
    * Creates an input dialog with OK and Cancel buttons. Note that the dialog
    * will have no visual representation (no widgets) until it is told to open.
    * 
    * @param parentShell
    *           the parent shell, or <code>null</code> to create a top-level
    *           shell
    * @param title
    *           the dialog title, or <code>null</code> if none
    * @param message
    *           the dialog message, or <code>null</code> if none
    * @param value
    *           the initial input value, or <code>null</code> if none
    *           (equivalent to the empty string)
    * @param validator
    *           an input validator, or <code>null</code> if none
    * @param resizable
    *           whether the dialog can be resized
    */
   public MultiLineEditDialog(Shell parentShell, String title, String message, String value, IInputValidator validator, boolean resizable) {
      super(parentShell, title, message, value, 5, resizable);
      setValidator(validator);
   }

@Override
protected Text addTextComponent(Composite composite) {
	// A multi-line field that wraps and scrolls vertically, like the one of XPathDialog.
	return new Text(composite, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
}

@Override
protected void handleTraverseEvent(TraverseEvent e) {
    // Return is typed into the text as a line break instead of pressing the default button.
    e.doit = false;
}
}
