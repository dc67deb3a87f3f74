/*
 * Models an XSLT apply-templates element with two optional attributes and two kinds of repeatable
 * children, reported through a fresh map on each call.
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

public class ApplyTemplates extends XslElement
{

  public ApplyTemplates(final Iterator<?> namespaces)
  {
    super(Constants.XSL_APPLY_TEMPLATES, namespaces);

    // Neither attribute is required, so an element carrying neither one passes; mode gets its own
    // MODE value type rather than a plain qualified name.
    internalAtts.add(new InternalAttribute(Constants.SELECT,AttributeType.EXPRESSION,DefaultDeclaration.OPTIONAL));
    internalAtts.add(new InternalAttribute(Constants.MODE,AttributeType.MODE,DefaultDeclaration.OPTIONAL));
  }

  public ApplyTemplates()
  {
    this(EMPTY_ITERATOR);
  }

  @Override
  public Map<QName, RegexQuantifier> getListOfPossibleChildElements()
  {
    final Map<QName, RegexQuantifier> map = new HashMap<>();
    // The map has two entries, one for sort and one for with-param; both map to ZERO_OR_MANY, so
    // any mix or count of the two is allowed.
    map.put(Constants.XSL_SORT,RegexQuantifier.ZERO_OR_MANY);
    map.put(Constants.XSL_WITH_PARAM,RegexQuantifier.ZERO_OR_MANY);
    return map;
  }

}
