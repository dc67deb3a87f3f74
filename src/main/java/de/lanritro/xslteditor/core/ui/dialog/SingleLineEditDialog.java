package de.lanritro.xslteditor.core.ui.dialog;

import de.lanritro.xslteditor.core.Location;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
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
    * The chooser exists only when showLocation is set. location holds ON until OK is pressed with
    * another choice.
    */
   private boolean showLocation = false;
   private Location location = Location.ON;
   private Button[] locationBtns;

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

   /**
    * Like the five-argument constructor, and with showLocation set it adds a chooser for the
    * insert location (on, before or after the target).
    */
   public SingleLineEditDialog(Shell parentShell, String title, String message, String value, IInputValidator validator, boolean showLocation) {
      this(parentShell, title, message, value, validator);
      this.showLocation = showLocation;
   }

   public Location getLocation() {
      return location;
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

@Override
protected void addDetailComponent(Composite composite) {
	if(showLocation) {
		Location[] locations = { Location.ON, Location.BEFORE, Location.AFTER };
		Composite locationComp = new Composite(composite, SWT.NONE);
		locationComp.setLayout(new GridLayout(locations.length, false));
		locationBtns = new Button[locations.length];
		for (int i = 0; i < locations.length; i++) {
			locationBtns[i] = new Button(locationComp, SWT.RADIO);
			locationBtns[i].setText("&" + locations[i].getLabel()); //$NON-NLS-1$
			locationBtns[i].setData(locations[i]);
			locationBtns[i].setSelection(locations[i] == location);
		}
	}
}

@Override
protected void buttonPressed(int buttonId) {
	// The choice is read before super closes the dialog and disposes the buttons.
	if(buttonId == IDialogConstants.OK_ID && locationBtns != null) {
		for (Button btn : locationBtns) {
			if(btn.getSelection()) {
				location = (Location) btn.getData();
			}
		}
	}
	super.buttonPressed(buttonId);
}
}
