package de.lanritro.xslteditor.core.validators;

import de.lanritro.xslteditor.core.model.StringProcessor;

import javax.xml.stream.XMLStreamException;

/**
 * Class for validating the name of a new comment
 *
 */
public class CommentValidator extends AbstractValidator 
{

    /**
     * Empty text is not refused up front here; only a parse failure produces a message.
     */
    @Override
	public String isValid(String newText) 
	{
        try 
        {
		  StringProcessor.parseComment(newText); 					
        } 
        catch (XMLStreamException e) 
        { 
	       return handleException(e);	      
        }  
           
          // so it's fine
		  return null;
   }
}
