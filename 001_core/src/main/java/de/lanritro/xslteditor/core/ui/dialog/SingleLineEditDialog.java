package de.lanritro.xslteditor.core.ui.dialog;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A simple input dialog for soliciting an input string from the user.
 * <p>
 * This concrete dialog class can be instantiated as is, or further subclassed
 * as required.
 * </p>
 * <p>
 * Note that the dialog will have to be opened to get the input.
 * </p>
 * 
 * @see org.eclipse.jface.window.Window#open()
 * @see org.eclipse.jface.window.Window#getReturnCode()
 */
public class SingleLineEditDialog extends AbstractEditDialog {

   /**
    * Creates an input dialog with OK and Cancel buttons. Note that the dialog
    * will have no visual representation (no widgets) until it is told to open.
    * <p>
    * Note that the <code>open</code> method blocks for input dialogs.
    * </p>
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
    */
   public SingleLineEditDialog(Shell parentShell, String title, String message, String value, IInputValidator validator) {
      // The added arguments 1 and false differ from the 3 and true passed by XPathDialog, which
      // uses a multi-line field.
      super(parentShell, title, message, value, 1, false);
      setValidator(validator);
   }

@Override
protected Text addTextComponent(Composite composite) {
	// A single-line field, so the text cannot contain line breaks.
	return  new Text(composite, SWT.SINGLE | SWT.BORDER);
}

@Override
protected void handleTraverseEvent(TraverseEvent e) {
    // Every traversal is allowed, so Return reaches the default button and Tab moves focus out of
    // the field.
    e.doit = true;
}
}
