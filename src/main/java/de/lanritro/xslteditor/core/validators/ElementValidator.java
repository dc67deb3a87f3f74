/*
 * Checks the text for a new element. Empty text gets its own message; otherwise the text must
 * parse via StringProcessor.parseElement against the context element, and any XMLStreamException
 * becomes the returned message. Null means valid.
 */
package de.lanritro.xslteditor.core.validators;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.model.StringProcessor;
import de.lanritro.xslteditor.core.model.xml.Element;

import javax.xml.stream.XMLStreamException;

/**
 * Class for validating the name of a new element
 * 
 */
public class ElementValidator extends AbstractValidator {

	private final Element contextNode;

	public ElementValidator(Element contextNode) {
		this.contextNode = contextNode;
	}

	@Override
	public String isValid(String newText) {
		try {
			if (newText.isEmpty())
				return CommonMessages.ElementValidator_EmptyElement;
			StringProcessor.parseElement(contextNode, newText);
		} catch (XMLStreamException e) {
			return handleException(e);
		}
		// so it's fine
		return null;
	}
}
