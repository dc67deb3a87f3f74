package de.lanritro.xslteditor.core.ui.dialog;

import de.lanritro.common.CommonActivator;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A simple input dialog for soliciting an XPath.
 */
public class XPathDialog extends AbstractEditDialog {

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
   public XPathDialog(Shell parentShell, String title, String message, String value, IInputValidator validator) {
      super(parentShell, title, message, value, 3, true);
      setValidator(validator);
      
      //set help context for command help
      CommonActivator.helpSystem.setHelp(
         parentShell,
         "de.lanritro.xe.help.xpath_editor_help"); //$NON-NLS-1$
   }

   /**
    * This does nothing, so validation results never disable OK. Any XPath the user typed can be
    * confirmed.
    */
   @Override
   protected void setButtonEnabled(boolean enable) {
	// ignore validator for XPath, the OK button stays enabled
   }



@Override
protected Text addTextComponent(Composite composite) {
	// A multi-line field that wraps and scrolls vertically for long expressions.
	return new Text(composite, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER);
}

@Override
protected void handleTraverseEvent(TraverseEvent e) {
    // In a multi-line field, Return and Tab are normally typed into the text. Forcing doit makes
    // Return go to the default button and Tab move focus instead.
    e.doit = true;
}
}
