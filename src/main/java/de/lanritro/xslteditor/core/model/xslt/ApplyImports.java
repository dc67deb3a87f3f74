/*
 * Models an XSLT apply-imports element, which declares no attributes of its own and allows only
 * with-param children.
 */
package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.RegexQuantifier;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

public class ApplyImports extends XslElement
{
  public ApplyImports(final Iterator<?> namespaces)
  {
    super(Constants.XSL_APPLY_IMPORTS, namespaces);
  }

  public ApplyImports()
  {
    this(EMPTY_ITERATOR);
  }

  @Override
  public Map<QName, RegexQuantifier> getListOfPossibleChildElements()
  {
    final Map<QName, RegexQuantifier> map = new HashMap<>();
    // With-param is the single allowed child and may repeat, so an empty element is also valid.
    map.put(Constants.XSL_WITH_PARAM,RegexQuantifier.ZERO_OR_MANY);
    return map;
  }

}
