/*
 * Edits the head of an xsl:element. The name and namespace fields of the base dialog are joined
 * into one xsl:element text, which the emptiness check and then the validator judge.
 */
package de.lanritro.xslteditor.core.ui.dialog;

import de.lanritro.common.lang.CommonMessages;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.swt.widgets.Shell;

public class XSLElementEditDialog extends NameAndValueEditDialog {

	public XSLElementEditDialog(Shell parentShell, String title, String nameVal, String valueVal, IInputValidator validator) {
		super(parentShell, title, nameVal, valueVal);
		nameMsg = CommonMessages.XSLElementEditDialog_Name;
		valueMsg = CommonMessages.XSLElementEditDialog_Namespace;
		setValidator(validator);
	}

	@Override
	protected String getCombinedNameAndValue(String name, String namespace) {
		// The namespace part is dropped when empty, e.g. name "e" with namespace "n" gives
		// xsl:element name="e" namespace="n".
		return "xsl:element name=\"" + name + "\"" +  
		(namespace==null || namespace.isEmpty()?"":" namespace=\"" + namespace + "\"");
	}

	@Override
	protected String getEmptyErrorMessage() {
		return CommonMessages.XSLElementEditDialog_EmptyErrorMessage;
	}

	@Override
	protected boolean isContentEmpty(String completeAttrib) {
		// A blank name with a blank namespace yields exactly the second pattern; a blank name with
		// a namespace set matches neither and is passed to the validator.
		if (completeAttrib.matches("xsl:element name=\"\" namespace=\"\"") ||
				completeAttrib.matches("xsl:element name=\"\"")) {
			return true;
		} else {
			return false;
		}
	}

}
