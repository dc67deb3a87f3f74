/*
 * Models an XSLT comment element whose only declared attribute is an optional select expression.
 */
package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.xslteditor.core.model.AttributeType;
import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.DefaultDeclaration;
import de.lanritro.xslteditor.core.model.InternalAttribute;

import java.util.Iterator;

public class Comment extends XslElement
{

  public Comment(final Iterator<?> namespaces)
  {
    super(Constants.XSL_COMMENT, namespaces);

    // Because select is optional, a comment element with no attributes is valid in the model.
    internalAtts.add(new InternalAttribute(Constants.SELECT,AttributeType.EXPRESSION,DefaultDeclaration.OPTIONAL));
  }

  public Comment()
  {
    this(EMPTY_ITERATOR);
  }
}
