package de.lanritro.xslteditor.core.validators;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.model.StringProcessor;

import javax.xml.stream.XMLStreamException;

/**
 * Class for validating the PI of a new pi
 * 
 */
public class ProcessingInstructionValidator extends AbstractValidator {

	@Override
	public String isValid(String newText) {
		try {
			if (newText.isEmpty())
				return CommonMessages.ProcessingInstructionValidator_EmptyPI;
			// Parsing is the whole check: an XMLStreamException becomes the message, otherwise
			// null is returned.
			StringProcessor.parseProcessingInstruction(newText);
		} catch (XMLStreamException e) {
			return handleException(e);
		}
		// so it's fine
		return null;
	}
}
