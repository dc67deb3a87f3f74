package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.xslteditor.core.model.AttributeType;
import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.DefaultDeclaration;
import de.lanritro.xslteditor.core.model.InternalAttribute;
import de.lanritro.xslteditor.core.model.xml.LeafNode;

import java.util.Iterator;

/**
 * Model of xsl:value-of, marked as a LeafNode. Select is required, separator is an attribute value
 * template and disable-output-escaping takes yes or no.
 */
public class ValueOf extends XslElement implements LeafNode
{
  public ValueOf (Iterator<?> namespaces)
  {
    super(Constants.XSL_VALUE_OF, namespaces);
    
    // attributes for this element according to xslt spec; when changing here, please define change sig if necessary    
    internalAtts.add(new InternalAttribute(Constants.SELECT, AttributeType.EXPRESSION, DefaultDeclaration.REQUIRED));   
    internalAtts.add(new InternalAttribute(Constants.SEPARATOR, AttributeType.AVT, DefaultDeclaration.OPTIONAL));
    internalAtts.add(new InternalAttribute(Constants.DISABLE_OUTPUT_ESCAPING, AttributeType.YES_OR_NO, DefaultDeclaration.OPTIONAL));

  } 

  public ValueOf ()
  {
    this(EMPTY_ITERATOR);
  }
}
