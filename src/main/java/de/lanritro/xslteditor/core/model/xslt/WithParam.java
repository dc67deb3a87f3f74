/*
 * Models xsl:with-param. The constructors pass its element name and namespace iterator to the
 * superclass and declare four attributes, of which only name is required.
 */
package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.xslteditor.core.model.AttributeType;
import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.DefaultDeclaration;
import de.lanritro.xslteditor.core.model.InternalAttribute;

import java.util.Iterator;

public class WithParam extends XslElement
{
  public WithParam (Iterator<?> namespaces)
  {
    super(Constants.XSL_WITH_PARAM, namespaces);
    
    // attributes for this element according to xslt spec; when changing here, please define change sig if necessary
    internalAtts.add(new InternalAttribute(Constants.NAME, AttributeType.QNAME, DefaultDeclaration.REQUIRED));
    internalAtts.add(new InternalAttribute(Constants.SELECT, AttributeType.EXPRESSION, DefaultDeclaration.OPTIONAL));
    internalAtts.add(new InternalAttribute(Constants.AS, AttributeType.SEQUENCE_TYPE, DefaultDeclaration.OPTIONAL));
    internalAtts.add(new InternalAttribute(Constants.TUNNEL, AttributeType.YES_OR_NO, DefaultDeclaration.OPTIONAL));
  } 

  /**
   * No child-element method is overridden here, so whatever XslElement defines for possible
   * children applies.
   */
  public WithParam ()
  {
    this(EMPTY_ITERATOR);
  }
}
