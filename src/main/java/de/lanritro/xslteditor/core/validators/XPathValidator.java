/*
 * Text counts as a valid XPath when an XEXPath can be built from it without a JaxenException.
 * Empty text and parse failures return messages, and a failure appends Jaxen's own message after
 * ": ".
 */
package de.lanritro.xslteditor.core.validators;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.model.xpath.XEXPath;

import org.eclipse.jface.dialogs.IInputValidator;
import org.jaxen.JaxenException;

/**
 * This class validates some xpath instance
 *
 */
public class XPathValidator implements IInputValidator {

	@Override
	public String isValid(String newText) {
		try {
			if (newText.isEmpty())
				return CommonMessages.XPathValidator_EmptyXPathExpression;
			new XEXPath(newText);
		} catch (JaxenException e) {
			return CommonMessages.XPathValidator_InvalidXPath + ": " + e.getMessage();
		}
		// so it's fine
		return null;
	}
}
