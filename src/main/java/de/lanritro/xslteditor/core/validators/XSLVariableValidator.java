/*
 * Checks a new variable name. The text is wrapped as xsl:variable name="…" and parsed, and the
 * name must contain no colon and must parse as an element name. A name already used by a Variable
 * among the context's direct children is rejected, unless it is the name of the variable being
 * edited.
 */
package de.lanritro.xslteditor.core.validators;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.model.StringProcessor;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xslt.Variable;

import java.text.MessageFormat;

import javax.xml.stream.XMLStreamException;

/**
 * Class for validating the name of a new variable
 *
 */
public class XSLVariableValidator extends AbstractValidator 
{
	Element context;
	private final Variable var;
	
    public XSLVariableValidator( final Element context, final Variable var )
    {
       this.context = context;
       this.var = var;
    }

	@Override
	public String isValid(String newText) 
	{
        try 
        {
        	if( newText.isEmpty() )
        		return CommonMessages.ElementValidator_EmptyElement;         	
        	
        	// E.g. input count is parsed as xsl:variable name="count", so getAttName yields count.
        	Variable xslVar = (Variable)StringProcessor.parseElement("xsl:variable name=\"" + newText + "\""); 
        	
        	if( xslVar.getAttName().contains(":") )
        		return CommonMessages.Dialog_InvalidXSLVariableName;
        	
		  StringProcessor.parseElement(null, xslVar.getAttName());
		  
		  // Keeping the edited variable's own name is accepted; otherwise an unchanged name would
		  // clash with the variable itself.
		  if( this.var != null && this.var.getAttName().equals( xslVar.getAttName() ) )
		     return null;		  
		  
		  // Only direct children of the context element are scanned, not nested or enclosing
		  // elements.
		  for (final Node node : this.context.getChildren()) {
           if (node instanceof Variable && ((Variable) node).getAttName().equals(xslVar.getAttName())) {
              return MessageFormat.format(CommonMessages.VariableValidator_ElementContainsVAriableErrorMessage, this.context.getName()
                       .getLocalPart(), newText);
           }
		  }
		  
        } 
        catch (XMLStreamException e) 
        {
	      return handleException(e);
        }

		return null;		
	}
}
