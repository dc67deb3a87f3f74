/*
 * Models an XSLT call-template element, which needs a name naming the template to run and may pass
 * parameters through with-param children.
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

public class CallTemplate extends XslElement
{

  public CallTemplate(final Iterator<?> namespaces)
  {
    super(Constants.XSL_CALL_TEMPLATE, namespaces);

    // This is the only attribute, and it is required, so an element without a name is incomplete
    // in the model.
    internalAtts.add(new InternalAttribute(Constants.NAME,AttributeType.QNAME,DefaultDeclaration.REQUIRED));
  }


  public CallTemplate()
  {
    this(EMPTY_ITERATOR);
  }

  @Override
  public Map<QName, RegexQuantifier> getListOfPossibleChildElements()
  {
    final Map<QName, RegexQuantifier> map = new HashMap<>();
    // Parameters are optional and may repeat, so a call with no with-param children is allowed.
    map.put(Constants.XSL_WITH_PARAM,RegexQuantifier.ZERO_OR_MANY);
    return map;
  }


}
