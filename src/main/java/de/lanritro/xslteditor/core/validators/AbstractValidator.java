package de.lanritro.xslteditor.core.validators;

import javax.xml.stream.XMLStreamException;

import org.eclipse.jface.dialogs.IInputValidator;

/**
 * 
 * This abstract class is for helping. It does some error message formating
 * for validators that parse their input as XML.
 *
 */
public abstract class AbstractValidator implements IInputValidator
{
	/**
	 * Turns the stream error into the text shown under the input field; non-null from isValid
	 * means the input is rejected.
	 */
	protected String handleException(XMLStreamException e)
	{ 
      String str = e.getMessage();
      // the message looks as follows:
      // ParseError at [row,col]:[5,44]\nMessage: ...
      // This cut the leading rubbish (from ParseError till Message:)         
		if (str.startsWith("ParseError at [row,col]:")) {        	    
        	// Keeps only what follows the first newline, and with no newline the whole message is
        	// kept. "ParseError at [row,col]:[5,44]\nMessage: x" becomes "x".
        	str = str.substring(str.indexOf('\n') + 1);        	    
        	str = str.replace("Message: ", "");
        }
		
      return str; 
	}	
}
