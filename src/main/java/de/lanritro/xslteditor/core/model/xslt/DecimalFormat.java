/*
 * Models an XSLT decimal-format element, which sets the symbols used when numbers are formatted.
 * The constructor registers eleven attributes, all optional, and the element allows no children at
 * all.
 */
package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.xslteditor.core.model.AttributeType;
import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.DefaultDeclaration;
import de.lanritro.xslteditor.core.model.InternalAttribute;
import de.lanritro.xslteditor.core.model.RegexQuantifier;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

public class DecimalFormat extends XslElement
{

  public DecimalFormat(final Iterator<?> namespaces)
  {
    super(Constants.XSL_DECIMAL_FORMAT, namespaces);

    // The name is optional too, so one unnamed decimal-format element is allowed besides named
    // ones.
    internalAtts.add(new InternalAttribute(Constants.NAME,AttributeType.QNAME,DefaultDeclaration.OPTIONAL));
    // Each separator or sign symbol is typed as CHAR, which limits its value to one character.
    internalAtts.add(new InternalAttribute(Constants.DECIMAL_SEPARATOR,AttributeType.CHAR,DefaultDeclaration.OPTIONAL));
    internalAtts.add(new InternalAttribute(Constants.GROUPING_SEPARATOR,AttributeType.CHAR,DefaultDeclaration.OPTIONAL));
    // Infinity and NaN are the only STRING attributes, because their text may run to more than one
    // character.
    internalAtts.add(new InternalAttribute(Constants.INFINITY,AttributeType.STRING,DefaultDeclaration.OPTIONAL));
    internalAtts.add(new InternalAttribute(Constants.MINUS_SIGN,AttributeType.CHAR,DefaultDeclaration.OPTIONAL));
    internalAtts.add(new InternalAttribute(Constants.NAN,AttributeType.STRING,DefaultDeclaration.OPTIONAL));
    internalAtts.add(new InternalAttribute(Constants.PERCENT,AttributeType.CHAR,DefaultDeclaration.OPTIONAL));
    internalAtts.add(new InternalAttribute(Constants.PER_MILLE,AttributeType.CHAR,DefaultDeclaration.OPTIONAL));
    internalAtts.add(new InternalAttribute(Constants.ZERO_DIGIT,AttributeType.CHAR,DefaultDeclaration.OPTIONAL));
    internalAtts.add(new InternalAttribute(Constants.DIGIT,AttributeType.CHAR,DefaultDeclaration.OPTIONAL));
    internalAtts.add(new InternalAttribute(Constants.PATTERN_SEPARATOR,AttributeType.CHAR,DefaultDeclaration.OPTIONAL));
  }

  public DecimalFormat()
  {
    this(EMPTY_ITERATOR);
  }

  @Override
  public Map<QName, RegexQuantifier> getListOfPossibleChildElements()
  {
    // The empty map means no child element is allowed. Unlike the HashMap its sibling classes
    // return, Collections.emptyMap() cannot be changed, so a caller that tries to put into it gets
    // an UnsupportedOperationException.
    return Collections.emptyMap();
  }
}
