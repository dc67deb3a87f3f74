package de.lanritro.xslteditor.core.ui.dialog;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * Base dialog with two single-line fields, a name and a value. Subclasses decide how the two
 * combine into one string, when that string counts as empty, and which message to show then. The
 * validator only ever sees the combined string.
 */
public abstract class NameAndValueEditDialog extends Dialog implements TraverseListener, ModifyListener{

    /**
     * The validator, or <code>null</code> if none.
     */
    private IInputValidator validator;
    
    private String title;
    
    /**
     * The label for the value; <code>null</code> if none.
     */
    protected String valueMsg;
    
    /**
     * Creates a dialog for the given shell provider without title or initial values.
     * 
     * @param parentShell
     *            the provider of the parent shell
     */
	protected NameAndValueEditDialog(IShellProvider parentShell) {
		// Title, name and value stay null here. The dialog then starts with empty fields.
		super(parentShell);
	}
    
    public NameAndValueEditDialog(Shell parentShell, String title, String nameVal, String valueVal) {
        super(parentShell);
        this.title = title;
        this.nameVal = nameVal;
        this.valueVal = valueVal;
	}

	/**
     * The label for the name; <code>null</code> if none.
     */
    protected String nameMsg = null;
    
    /**
     * The input value; <code>null</code> if none.
     */
    private String valueVal;

    /**
     * The input name; <code>null</code> if none.
     */
    private String nameVal = null;
    
    /**
     * The Text widget for the value.
     */
    private Text valueTxt;
    
    /**
     * The Text widget for the name.
     */
    private Text nameTxt;

    /**
     * The label for the name text widget.
     */
	private Label nameLbl;

	private Label valueLbl;

	private Text errMsgTxt;

	private Composite errComp;

    /*
     * (non-Javadoc) Method declared on Window.
     */
    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        
        shell.setText(title);
    }

    /* (non-Javadoc)
     * Method declared on Dialog.
     */
    @Override
    protected Control createDialogArea(Composite parent) {
        // create composite
        Composite superComposite = new Composite(parent, SWT.NONE);
        superComposite.setLayout(new GridLayout());
    
        // Two columns pair each label with its text field. When a message is null its label is
        // skipped, so the widgets after it shift one cell.
        Composite composite = new Composite(superComposite, SWT.NONE);
        composite.setLayout(new GridLayout(2, false));
        GridData compositeData = new GridData(GridData.FILL_BOTH);
        composite.setLayoutData(compositeData);
        
        // create message
        if (nameMsg != null) {
        	nameLbl = new Label(composite,SWT.NONE);
        }
        
        // create name text widget
        nameTxt = new Text(composite, SWT.SINGLE | SWT.BORDER);
        nameTxt.setEnabled(true);
        nameTxt.addTraverseListener(this);
        GridData nameTextData = new GridData(GridData.FILL_HORIZONTAL);
        // 300 dialog units are converted through the dialog font, so the width follows the font.
        // The height is one text line.
        nameTextData.widthHint = convertHorizontalDLUsToPixels(300);
        nameTextData.heightHint = nameTxt.getLineHeight();
        nameTxt.setLayoutData(nameTextData);
        nameTxt.addModifyListener(this);
        
        // create message
        if (valueMsg != null) {
        	valueLbl = new Label(composite,SWT.NONE);
        }
        
        // create value text widget
        valueTxt = new Text(composite, SWT.SINGLE | SWT.BORDER);
        valueTxt.setEnabled(true);
        valueTxt.addTraverseListener(this);
        GridData valueTextData = new GridData(GridData.FILL_HORIZONTAL);
        valueTextData.widthHint = convertHorizontalDLUsToPixels(300);
        valueTextData.heightHint = valueTxt.getLineHeight();
        valueTxt.setLayoutData(valueTextData);
        valueTxt.addModifyListener(this);
        
        // create composite for error message
        errComp = new Composite(superComposite, SWT.NONE);
        GridLayout errCompLayout = new GridLayout(2, false);
        errCompLayout.horizontalSpacing = 0;
        errCompLayout.verticalSpacing = 0;
        errCompLayout.marginHeight = 0;
        errCompLayout.marginWidth = 0;
        errComp.setLayout(errCompLayout);
        errComp.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));
        
        // create error image
		Label errImg = new Label(errComp, SWT.NONE);
		ImageDescriptor imgDesc = PlatformUI
		.getWorkbench()
		.getSharedImages()
		.getImageDescriptor(ISharedImages.IMG_OBJS_ERROR_TSK);
		
		errImg.setImage(imgDesc.createImage());
		errImg.addDisposeListener(e -> errImg.getImage().dispose());
		errImg.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_BEGINNING));
		
        // create error message
		errMsgTxt = new Text(errComp, SWT.SINGLE | SWT.READ_ONLY);
		errMsgTxt.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING));
        
        
        applyDialogFont(composite);
    
        // initialize content
        initData();
        
        return composite;
    }

    /**
     * Initialize all content.
     * 
     */
    private void initData() {
    	if (nameLbl != null) {
    		nameLbl.setText(nameMsg);
    	}
    	if (valueLbl != null) {
    		valueLbl.setText(valueMsg);
    	}
		nameTxt.setFocus();
		// Setting the text can fire modifyText and so validateInput. The OK button does not exist
		// yet at this point, so only the error line changes. The OK state is set later in
		// createButtonsForButtonBar.
		nameTxt.setText(nameVal == null?"":nameVal);
		// The whole initial name is selected, so typing replaces it.
		nameTxt.selectAll();
		valueTxt.setText(valueVal == null?"":valueVal);
        
	}
    
	/**
     * Creates and returns the button bar of this dialog, a right-aligned
     * composite holding the OK and Cancel buttons.
     */
    protected Control createButtonBar(Composite parent) {
        Composite composite= new Composite(parent, SWT.NONE);
        GridLayout layout= new GridLayout();
        layout.horizontalSpacing= 0;
        layout.verticalSpacing= 0;
        layout.marginHeight= 0;
        layout.marginBottom = 5;
        composite.setLayout(layout);
        GridData data= new GridData(GridData.HORIZONTAL_ALIGN_END | GridData.VERTICAL_ALIGN_BEGINNING);
        composite.setLayoutData(data);
        
        createButtonsForButtonBar(composite);

        return composite;
    }
    
    // Creates the OK and Cancel buttons and sets the initial enablement of the OK button.
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
        
        // This checks the initial values stored in the fields, not the widgets. The empty check is
        // skipped here. With no validator, OK starts enabled.
        if (validator != null) setButtonEnabled(validator.isValid(getValue()) == null);

    }

    
    /* (non-Javadoc)
     * Method declared on Dialog.
     */
    @Override
    protected void buttonPressed(int buttonId) {
        if (buttonId == IDialogConstants.OK_ID) {
        	nameVal = nameTxt.getText();
            valueVal = valueTxt.getText();
        } else {
        	// Any button other than OK clears both values. getValue then combines two empty
        	// strings.
        	nameVal = null;
            valueVal = null;
        }
        // The texts must be copied before super runs, because OK closes the dialog and disposes
        // the widgets.
        super.buttonPressed(buttonId);
    }
    
    /**
     * Validates the input.
     * <p>
     * The default implementation of this framework method delegates the request
     * to the supplied input validator object; if it finds the input invalid,
     * the error message is displayed in the dialog's message line. This hook
     * method is called whenever the text changes in the input field.
     * </p>
     */
    protected void validateInput() {
        String errorMessage = null;
        String name = nameTxt.getText()!=null ? nameTxt.getText():"";
        String value = valueTxt.getText()!=null ? valueTxt.getText():"";
        
        String completeAttrib = getCombinedNameAndValue(name,value);
		// Empty content gets the subclass message, and the validator is not asked.
		if (isContentEmpty(completeAttrib)) {
        	errorMessage = getEmptyErrorMessage();
        } else {
	        if (validator != null) {
	            errorMessage = validator.isValid(completeAttrib);
	        }
        }
        setErrorMessage(errorMessage);
    }
    
    public void setErrorMessage(String errorMessage) {
        // This is public and may be called before the widgets exist or after they are disposed.
        // Then it does nothing.
        if (errMsgTxt != null && !errMsgTxt.isDisposed()) {
        	errMsgTxt.setText(errorMessage == null?" \n ":errorMessage);
			boolean hasError = errorMessage != null	&& (StringConverter.removeWhiteSpaces(errorMessage))
        	        .length() > 0;
        	errComp.setEnabled(hasError);
        	errComp.setVisible(hasError);
        	// Forces a repaint so the row shows or hides at once.
        	errComp.getParent().update();

            // OK is enabled only for a null message. A blank message hides the error row but still
            // disables OK.
            setButtonEnabled(errorMessage == null);
        }
    }
    
    /**
     * Returns the name and value of this dialog combined into one string.
     * 
     * @return the combined input string
     */
    public String getValue() {
    	String name = nameVal != null? nameVal:"";
        String value = valueVal != null?valueVal:"";
        return getCombinedNameAndValue(name, value);
    }
    
    /**
     * Builds the string passed to the validator and returned by getValue. Both arguments are never
     * null here.
     */
    protected abstract String getCombinedNameAndValue(String name,
			String value);

	/**
	 * Receives the string built by getCombinedNameAndValue.
	 */
	protected abstract boolean isContentEmpty(String completeAttrib);

	protected abstract String getEmptyErrorMessage();

	/**
     * Sets the validator to use to validate the input field.
     * 
     * @param validator
     *            the validator, or <code>null</code> if there is none
     */
    protected void setValidator(IInputValidator validator) {
        this.validator = validator;
    }
    
    /**
     * Enable or disable the ok button.
     * 
     * @param enable
     *            <code>true</code> to enable, <code>false</code> to disable
     */
    protected void setButtonEnabled(boolean enable){
        // Before the button bar exists there is no OK button, and the call is ignored.
        Control button = getButton(IDialogConstants.OK_ID);
        if(button != null){
            button.setEnabled(enable);
        }
    }
    
    /**
     * Letting Return traverse lets Enter activate OK, which is created as the default button.
     */
    public void keyTraversed(TraverseEvent e) {
    
        switch (e.detail) {
        case SWT.TRAVERSE_RETURN:
            e.doit = true;
            break;
        default:
            break;
        }
    }

	public void modifyText(ModifyEvent e) {
		validateInput();
	}
}
