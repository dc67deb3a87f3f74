/*
 * Checks the name for an XSL attribute. The text is parsed as an element and read as an xslt
 * Attribute. Its name must contain no colon and must then parse as a plain attribute name.
 */
package de.lanritro.xslteditor.core.validators;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.model.StringProcessor;
import de.lanritro.xslteditor.core.model.xslt.Attribute;

import javax.xml.stream.XMLStreamException;

/**
 * Class for validating the name of a new element in the dialog "New XSL attribute"
 *
 */
public class XSLAttributeValidator extends AbstractValidator 
{

	@Override
	public String isValid(String newText) 
	{
        try 
        {
        	if( newText.isEmpty() )
        		return CommonMessages.ElementValidator_EmptyElement; 
        	
        	Attribute xslAttr = (Attribute)StringProcessor.parseElement(newText);
        	
        	if( xslAttr.getAttName().contains(":") )
        		return CommonMessages.Dialog_InvalidXSLAttributeName;	 
        	
        	
		  // Parses name="" with no context element only to test the name; the result is discarded
		  // and only a thrown XMLStreamException matters.
		  StringProcessor.parseAttribute(null, xslAttr.getAttName() + "=\"\""); 
		
        } 
        catch (XMLStreamException e) 
        {
        	return handleException(e);
        }        
        
        // so it's fine
		return null;		
	}
}
