/*
 * Base of dialogs that edit one string value: a subclass supplies the text widget and the
 * Return-key handling, and may add controls below the text. Each edit runs validateInput, which
 * shows or hides an error row and enables OK only when there is no error message. JFace builds the
 * dialog area before the button bar, so the text change in initData finds no OK button yet, and
 * createButtonsForButtonBar then sets OK's first state from the validator. getValue returns the
 * entered text after OK and null after Cancel.
 */
package de.lanritro.xslteditor.core.ui.dialog;

import de.lanritro.common.CommonActivator;
import de.lanritro.common.lang.CommonMessages;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Diese Klasse ist das abstrakte Modell für Dialoge die zum nachträglichen Bearbeiten
 * von Knoten dienen sollen. 
 */
public abstract class AbstractEditDialog extends Dialog {

	private IInputValidator validator;
	private final String title;
	/**
	 * Holds the initial text until a button sets it: the field's content on OK, null on Cancel.
	 */
	private String value;
	private String message = null;
	private int lineCount = 1;
	boolean resizable;
	/**
	 * With a help page set, the button bar gets a Help button that shows the page.
	 */
	private String helpPage = null;
	
	
	private Text valueTxt;
	private Label messageLbl;
	private Text errMsgTxt;
	private Composite errComp;
	
	
	public AbstractEditDialog(Shell parentShell, String title, String message, String value, int lineCount, boolean  resizable) {
		super(parentShell);
		this.title = title;
		this.message = message;
		this.value = value;
		this.lineCount = lineCount;
		this.resizable = resizable;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}
	
	@Override
	protected int getShellStyle() {
		int ret = super.getShellStyle();
		if(resizable) {
			return ret | SWT.RESIZE | SWT.MIN | SWT.MAX;
		} else {
			return ret;
		}
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite)super.createDialogArea(parent);
		GridData gd = new GridData(GridData.FILL_BOTH);
		composite.setLayoutData(gd);
		
		if(message != null) {
			messageLbl = new Label(composite, SWT.SINGLE);
		}
		
		this.valueTxt = addTextComponent(composite);
		valueTxt.setEnabled(true);
		valueTxt.addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				switch (e.detail) {
			      // Only Return is handed to the subclass; other traversal keys keep their default
			      // behaviour.
			      case SWT.TRAVERSE_RETURN:
						handleTraverseEvent(e);
			    }
			}
		});
		
		GridData textData = new GridData(GridData.FILL_BOTH);
		textData.widthHint = convertHorizontalDLUsToPixels(300);
		// E.g. a line height of 15 px and a lineCount of 4 give a 60 px hint; the 300 dialog units
		// set the width from the dialog font.
		textData.heightHint = valueTxt.getLineHeight() * lineCount;
		valueTxt.setLayoutData(textData);
		valueTxt.setSize(textData.widthHint, textData.heightHint);
		
		valueTxt.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				validateInput();
		}
		});
		
		// Subclass controls go between the text field and the error row.
		addDetailComponent(composite);
		
		errComp = new Composite(composite, SWT.NONE);
		GridLayout errCompLayout = new GridLayout(2, false);
		errCompLayout.horizontalSpacing = 0;
		errCompLayout.verticalSpacing = 0;
		errCompLayout.marginHeight = 0;
		errCompLayout.marginWidth = 0;
		errComp.setLayout(errCompLayout);
		errComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));
		
		Label errImg = new Label(errComp, SWT.NONE);
		ImageDescriptor imgDesc = PlatformUI.getWorkbench().getSharedImages().getImageDescriptor("IMG_OBJS_ERROR_TSK");
		errImg.setImage(imgDesc.createImage());
		// createImage makes a new image owned by the caller, so it is freed together with the
		// label.
		errImg.addDisposeListener(e -> errImg.getImage().dispose());
		errImg.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_BEGINNING));
		
		errMsgTxt = new Text(errComp, SWT.SINGLE | SWT.READ_ONLY);
		errMsgTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));

		// setup content
		applyDialogFont(composite);
		// Setting the text here fires validateInput, so an initial empty value shows the error at
		// once.
		initData();
		
		if(resizable) {
			composite.getShell().setMinimumSize(new Point(517,167));
		}
		
		return composite;
	}

	
	protected abstract Text addTextComponent(Composite parent); 
	protected void addDetailComponent(Composite composite) { }
	protected abstract void handleTraverseEvent(TraverseEvent e);

	private void initData() {
		if(messageLbl != null) {
			messageLbl.setText(message);
		}
		// Focus comes first, then select all, so typing replaces the whole initial value.
		valueTxt.setFocus();
		valueTxt.setText(value == null ? "" : value);
		valueTxt.selectAll();
	}
	

	
	@Override
	protected Control createButtonBar(Composite parent) {
		// A custom bar replaces the default one to right-align the buttons with no spacing and a 5
		// px bottom margin.
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginBottom = 5;
		composite.setLayout(layout);
		GridData data = new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_BEGINNING);
		composite.setLayoutData(data);
		createButtonsForButtonBar(composite);
		return composite;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		if(helpPage != null) {
			createButton(parent, IDialogConstants.HELP_ID, IDialogConstants.HELP_LABEL, false);
		}
		// create OK and Cancel buttons by default
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		
		if(validator != null) {
			// The validator's verdict on the initial text decides whether OK starts enabled;
			// without a validator OK starts enabled.
			setButtonEnabled(validator.isValid(valueTxt.getText()) == null);
		}
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		// Help leaves the dialog open and its value untouched.
		if(buttonId == IDialogConstants.HELP_ID) {
			CommonActivator.helpSystem.displayHelpResource(helpPage);
			return;
		}
		// Any button but OK and Help clears the value to null before the base class handles the
		// press.
		if (buttonId == IDialogConstants.OK_ID) {
			value = valueTxt.getText();
		} else {
			value = null;
		}
		super.buttonPressed(buttonId);
	}
	
	protected void validateInput() {
		String errorMessage = null;
		if (validator != null) {
			errorMessage = validator.isValid(valueTxt.getText());
		}
		// An empty value the validator lets pass is refused here.
		if(errorMessage == null && valueTxt.getText().equals("")) {
			errorMessage = CommonMessages.AbstractEditDialog_Unexpected;
		}
		
		setErrorMessage(errorMessage);
	}
	
	public void setErrorMessage(String errorMessage) {
		// Returns quietly before the dialog area exists or after it is disposed.
		if(errMsgTxt != null && ! errMsgTxt.isDisposed()) {
			// With no error the text is set to whitespace, which the check below treats as no
			// error.
			errMsgTxt.setText( errorMessage == null ? " \n " : errorMessage );
			
			// Whitespace-only messages hide the row but still disable OK; e.g. "  " strips to
			// length 0, so hasError is false while the message is non-null.
			boolean hasError = errorMessage != null && (StringConverter.removeWhiteSpaces(errorMessage).length() > 0);
			errComp.setEnabled(hasError);
			errComp.setVisible(hasError);
	
			// Repaints the parent at once so the row's visibility change shows without waiting for
			// the event loop.
			errComp.getParent().update();
			
			setButtonEnabled(errorMessage == null);
		}
	}
	
	public String getValue() {
		return value;
	}

	/**
	 * @param helpPage the href of a help page, such as "/plugin.id/page.html"
	 */
	public void setHelpPage(String helpPage) {
		// Must be set before the button bar is created, since the Help button is added only then.
		this.helpPage = helpPage;
	}

	protected void setValidator(IInputValidator validator) {
		// Also consulted when OK is first shown, so set it before the dialog opens.
		this.validator = validator;
	}

	protected void setButtonEnabled(boolean enabled) {
		// getButton returns null until the button bar exists, e.g. during the first validation in
		// initData.
		Control button = getButton(IDialogConstants.OK_ID);
		if(button != null) {
			button.setEnabled(enabled);
		}
	}
	
}
