package de.lanritro.xslteditor.core.validators;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.model.StringProcessor;

import javax.xml.stream.XMLStreamException;

/**
 * Class for validating the name of a new namespace node
 * 
 */
public class NamespaceValidator extends AbstractValidator {

	@Override
	public String isValid(String newText) {
		try {
			if (newText.isEmpty())
				return CommonMessages.NamespaceValidator_EmptyNamespace;
			// Parsed only as a check. The result is discarded, and no context element is involved.
			StringProcessor.parseNamespace(newText);
		} catch (XMLStreamException e) {
			return handleException(e);
		}
		// so it's fine
		return null;
	}
}
