/*
 * Checks the name for an XSL element. The text is parsed as an element and read as an xslt
 * Element. Its name must contain no colon and must then parse again as a plain element name.
 */
package de.lanritro.xslteditor.core.validators;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.model.StringProcessor;
import de.lanritro.xslteditor.core.model.xslt.Element;

import javax.xml.stream.XMLStreamException;

/**
 * Class for validating the name of a new element
 *
 */
public class XSLElementValidator extends AbstractValidator 
{

	@Override
	public String isValid(String newText) 
	{
        try 
        {
        	if( newText.isEmpty() )
        		return CommonMessages.ElementValidator_EmptyElement; 
        	
        	Element xslElem = (Element)StringProcessor.parseElement(newText);
        	
        	if( xslElem.getAttName().contains(":") )
        		return CommonMessages.Dialog_InvalidXSLElementName;	 
        	
		  // The parse result is discarded; it runs only so that an illegal name throws and is
		  // reported through handleException.
		  StringProcessor.parseElement(null, xslElem.getAttName()); 		 
		
        } 
        catch (XMLStreamException e) 
        {
	      return handleException(e);
        }

		return null;		
	}
}
