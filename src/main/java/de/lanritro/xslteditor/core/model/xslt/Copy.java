/*
 * Models an XSLT copy element: the constructor registers five optional attributes for namespace
 * handling, attribute sets, type and validation, and it declares no child-element rules of its
 * own.
 */
package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.xslteditor.core.model.AttributeType;
import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.DefaultDeclaration;
import de.lanritro.xslteditor.core.model.InternalAttribute;

import java.util.Iterator;

public class Copy extends XslElement
{
  public Copy(final Iterator<?> namespaces)
  {
    super(Constants.XSL_COPY, namespaces);

    // The two namespace flags use the YES_OR_NO value type, while type takes one qualified name
    // (QNAME).
    internalAtts.add(new InternalAttribute(Constants.COPY_NAMESPACES,AttributeType.YES_OR_NO,DefaultDeclaration.OPTIONAL));

    internalAtts.add(new InternalAttribute(Constants.INHERIT_NAMESPACES,AttributeType.YES_OR_NO,DefaultDeclaration.OPTIONAL));

    // Several attribute-set names may be given here (QNAMES), and validation has its own
    // VALIDATION_TYPE value type.
    internalAtts.add(new InternalAttribute(Constants.USE_ATTRIBUTE_SETS,AttributeType.QNAMES,DefaultDeclaration.OPTIONAL));
    internalAtts.add(new InternalAttribute(Constants.TYPE,AttributeType.QNAME,DefaultDeclaration.OPTIONAL));
    internalAtts.add(new InternalAttribute(Constants.VALIDATION,AttributeType.VALIDATION_TYPE,DefaultDeclaration.OPTIONAL));

  }


  public Copy()
  {
    this(EMPTY_ITERATOR);
  }

}
