/*
 * Edits an attribute as a name and value pair and joins them into name="value" text, escaping the
 * value. The combined text counts as empty only when both the name and the value are blank.
 */
package de.lanritro.xslteditor.core.ui.dialog;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.model.StringProcessor;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.widgets.Shell;

public class AttributeEditDialog extends NameAndValueEditDialog {

	
	/**
	 * This constructor sets no field labels and no validator.
	 */
	public AttributeEditDialog(IShellProvider parentShell) {
		super(parentShell);
	}
	
	public AttributeEditDialog(Shell parentShell, String title, String nameVal, String valueVal, IInputValidator validator) {
		super(parentShell, title, nameVal, valueVal);
		this.nameMsg = CommonMessages.AttributeEditDialog_Name;
		this.valueMsg = CommonMessages.AttributeEditDialog_Value;
		setValidator(validator);
	}

	/**
	 * Builds name="value" with the value escaped. If escaping throws, the raw value is used, and a
	 * null name becomes "null".
	 */
	@Override
	protected String getCombinedNameAndValue(String name, String value) {
		try {
			return name + "=\"" + StringProcessor.escapeAttributeValue(value) + "\"";
		} catch (Exception e) {
			return name + "=\"" + value + "\"";
		}
	}
	
	@Override
	protected String getEmptyErrorMessage() {
		return CommonMessages.AttributeEditDialog_EmptyErrorMessage;
	}
	
	@Override
	protected boolean isContentEmpty(String content) {
		// matches tests the whole string, so only exactly ="" counts as empty; a name with an
		// empty value, such as a="", does not.
		return content.matches("=\"\"");
	}
}
