/*
 * Models an XSLT attribute-set element: the constructor declares a required name and an optional
 * list of other sets to use, and only attribute children are allowed.
 */
package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.xslteditor.core.model.AttributeType;
import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.DefaultDeclaration;
import de.lanritro.xslteditor.core.model.InternalAttribute;
import de.lanritro.xslteditor.core.model.RegexQuantifier;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

public class AttributeSet extends XslElement
{

  public AttributeSet(final Iterator<?> namespaces)
  {
    super(Constants.XSL_ATTRIBUTE_SET, namespaces);

    // Name takes one qualified name (QNAME), while the set-reference attribute takes a list of
    // them (QNAMES).
    internalAtts.add(new InternalAttribute(Constants.NAME,AttributeType.QNAME,DefaultDeclaration.REQUIRED));
    internalAtts.add(new InternalAttribute(Constants.USE_ATTRIBUTE_SETS, AttributeType.QNAMES,DefaultDeclaration.OPTIONAL));
  }

  public AttributeSet()
  {
    this(EMPTY_ITERATOR);
  }

  @Override
  public Map<QName, RegexQuantifier> getListOfPossibleChildElements()
  {
    final Map<QName, RegexQuantifier> map = new HashMap<>();
    // Any number of attribute children is allowed, including none, so an empty attribute set is
    // valid here.
    map.put(Constants.XSL_ATTRIBUTE, RegexQuantifier.ZERO_OR_MANY);
    return map;
  }

}
