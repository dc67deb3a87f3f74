/*
 * Edits a namespace declaration. The base dialog joins the prefix and URI fields through
 * getCombinedNameAndValue into one xmlns attribute, and both the emptiness check and the validator
 * judge that joined text.
 */
package de.lanritro.xslteditor.core.ui.dialog;

import de.lanritro.common.lang.CommonMessages;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.swt.widgets.Shell;

public class NamespaceEditDialog extends NameAndValueEditDialog {
   
	public NamespaceEditDialog(Shell parentShell, String title, String nameVal, String valueVal, IInputValidator validator) {
		super(parentShell, title, nameVal, valueVal);
		nameMsg = CommonMessages.NamespaceEditDialog_Prefix;
		valueMsg = CommonMessages.NamespaceEditDialog_URI;
		setValidator(validator);
	}
	
	@Override
	protected String getCombinedNameAndValue(String prefix, String url) {
		// An empty prefix gives a default declaration, e.g. prefix "" with URI "u" gives
		// xmlns="u", while prefix "p" gives xmlns:p="u".
		if (prefix==null || prefix.equals("")) {
			return "xmlns=\"" + url + "\"";
		} else {
			return "xmlns:" + prefix + "=\"" + url + "\"";
		}
		
	}

	@Override
	protected String getEmptyErrorMessage() {
		return CommonMessages.NamespaceEditDialog_EmptyErrorMessage;
	}

	@Override
	protected boolean isContentEmpty(String completeAttrib) {
		 // Only a prefixed declaration with an empty URI counts as empty; xmlns="" does not match.
		 return completeAttrib.matches("xmlns:.*=\"\"");
	}
}
