package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.xslteditor.core.model.AttributeType;
import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.DefaultDeclaration;
import de.lanritro.xslteditor.core.model.InternalAttribute;

import java.util.Iterator;

/**
 * Model of xsl:when. Its only attribute is the required test expression.
 */
public class When extends XslElement
{
  public When (Iterator<?> namespaces)
  {
    super(Constants.XSL_WHEN, namespaces);
    
    // attributes for this element according to xslt spec; when changing here, please define change sig if necessary
    internalAtts.add(new InternalAttribute(Constants.TEST, AttributeType.EXPRESSION, DefaultDeclaration.REQUIRED));
  } 

  public When ()
  {
    this(EMPTY_ITERATOR);
  }
}
