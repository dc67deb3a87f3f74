/*
 * Models an XSLT character-map element: the constructor declares a required name and an optional
 * list of other maps, the children are output-character mappings, and the element is marked as
 * XSLT 2.0.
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

public class CharacterMap extends XslElement
{

  public CharacterMap(final Iterator<?> namespaces)
  {
    super(Constants.XSL_CHARACTER_MAP, namespaces);

    // The name is a single qualified name, while the reference list takes several (QNAMES), one
    // per map it draws on.
    internalAtts.add(new InternalAttribute(Constants.NAME,AttributeType.QNAME,DefaultDeclaration.REQUIRED));
    internalAtts.add(new InternalAttribute(Constants.USE_CHARACTER_MAPS, AttributeType.QNAMES,DefaultDeclaration.OPTIONAL));
  }

  public CharacterMap()
  {
    this(EMPTY_ITERATOR);
  }

  @Override
  public Map<QName, RegexQuantifier> getListOfPossibleChildElements()
  {
    final Map<QName, RegexQuantifier> map = new HashMap<>();
    // Any number of output-character children is allowed, including none.
    map.put(Constants.XSL_OUTPUT_CHARACTER, RegexQuantifier.ZERO_OR_MANY);
    return map;
  }

  @Override
  public XslVersion getXslVersion()
  {
    return XslVersion.TWO_POINT_ZERO;
  }

}
