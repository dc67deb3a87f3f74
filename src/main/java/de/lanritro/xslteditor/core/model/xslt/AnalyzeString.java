/*
 * Models an XSLT analyze-string element for the editor: the constructor registers its attribute
 * definitions, and the overrides report which children it may hold and which XSLT version it
 * belongs to.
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

public class AnalyzeString extends XslElement
{

  public AnalyzeString(final Iterator<?> namespaces)
  {
    super(Constants.XSL_ANALYZE_STRING, namespaces);

    // Only flags may be left out; select is typed as an expression, while regex and flags are
    // attribute value templates.
    internalAtts.add(new InternalAttribute(Constants.SELECT,AttributeType.EXPRESSION,DefaultDeclaration.REQUIRED));
    internalAtts.add(new InternalAttribute(Constants.REGEX,AttributeType.AVT,DefaultDeclaration.REQUIRED));
    internalAtts.add(new InternalAttribute(Constants.FLAGS,AttributeType.AVT,DefaultDeclaration.OPTIONAL));
  }

  public AnalyzeString()
  {
    // Passing EMPTY_ITERATOR keeps a single constructor path, so the no-argument form registers
    // the same three attributes.
    this(EMPTY_ITERATOR);
  }

  @Override
  public Map<QName, RegexQuantifier> getListOfPossibleChildElements()
  {
    // A new map is built on each call, so a caller that edits the result does not change what
    // later calls return.
    final Map<QName, RegexQuantifier> map = new HashMap<>();
    map.put(Constants.XSL_MATCHING_SUBSTRING, RegexQuantifier.ZERO_OR_ONE);
    map.put(Constants.XSL_NON_MATCHING_SUBSTRING, RegexQuantifier.ZERO_OR_ONE);
    map.put(Constants.XSL_FALLBACK, RegexQuantifier.ZERO_OR_MANY);
    return map;
  }

  @Override
  public XslVersion getXslVersion()
  {
    return XslVersion.TWO_POINT_ZERO;
  }

}
