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

/**
 * Model of xsl:strip-space. Its only declared attribute is the required elements list, typed as
 * name tests, so several names or wildcards fit in one value.
 */
public class StripSpace extends XslElement
{
  public StripSpace (Iterator<?> namespaces)
  {
    super(Constants.XSL_STRIP_SPACE, namespaces);
      
    // attributes for this element according to xslt spec; when changing here, please define change sig if necessary
    internalAtts.add(new InternalAttribute(Constants.ELEMENTS, AttributeType.NAMETESTS, DefaultDeclaration.REQUIRED));
  }

  /**
   * Uses EMPTY_ITERATOR in place of a caller's namespace iterator.
   */
  public StripSpace ()
  {
    this(EMPTY_ITERATOR);
  }

  /**
   * The only allowed child element of a strip-space element is the text node.
   * But spaces between strip-element and whitespace-element are allowed.
   * 
   * There are no other child elements allowed.
   */
  @Override
  public Map<QName, RegexQuantifier> getListOfPossibleChildElements ()
  {
    // return empty map
    return Collections.emptyMap();
  }
}
