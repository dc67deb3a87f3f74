package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.model.AttributeType;
import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.DefaultDeclaration;
import de.lanritro.xslteditor.core.model.InternalAttribute;

import java.util.Iterator;

import javax.xml.namespace.QName;

public class Variable extends XslElement
{
  public Variable (Iterator<?> namespaces)
  {
    super(Constants.XSL_VARIABLE, namespaces);

    // attributes for this element according to xslt spec; when changing here, please define change sig if necessary    
    internalAtts.add(new InternalAttribute(Constants.NAME, AttributeType.QNAME, DefaultDeclaration.REQUIRED));
    internalAtts.add(new InternalAttribute(Constants.SELECT, AttributeType.EXPRESSION, DefaultDeclaration.OPTIONAL));
    internalAtts.add(new InternalAttribute(Constants.AS, AttributeType.SEQUENCE_TYPE, DefaultDeclaration.OPTIONAL));
    
    // A new variable starts with the empty-value error until the model decides otherwise.
    errorMessage = CommonMessages.Variable_empty_value;
  }

  public Variable ()
  {
    this(EMPTY_ITERATOR);
  }
  
  @Override
  protected void setXPath(QName attName, String xpath)
  {
    super.setXPath(attName, xpath);
    // Clearing or emptying select also drops the cached children warning.
    if ((xpath == null) || xpath.isEmpty()) 
    {
      // Content can supply the value, so the empty-value error is set only when there are no
      // children.
      if (getChildren().isEmpty()) 
        errorMessage = CommonMessages.Variable_empty_value;
      warningRespectChildren = null;
    }
  }
  
  private String warningRespectChildren = null;
  
  @Override
  public String getWarningMessage()
  {
    // Warns when both select and children are present. If neither branch applies, the previously
    // cached warning is kept until setXPath clears it.
    if (!isMatchingNodes()) 
      warningRespectChildren = null;
    else if (!getChildren().isEmpty() && (getAttribute(Constants.SELECT) != null)) 
      warningRespectChildren = CommonMessages.Variable_warning;
    // The local warning takes precedence over the inherited one.
    return (warningRespectChildren != null) ? warningRespectChildren : super.getWarningMessage();
  }
 
}
