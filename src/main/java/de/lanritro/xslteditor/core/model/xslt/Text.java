package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.RegexQuantifier;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Model of xsl:text. It declares no attributes and allows no element children.
 */
public class Text extends XslElement
{
  public Text (Iterator<?> namespaces)
  {
    super(Constants.XSL_TEXT, namespaces);
   
  } 

  public Text ()
  {
    this(EMPTY_ITERATOR);
  }

  /**
   * The only allowed child element of a text element is the text node.
   * But spaces between text-element and whitespace-element are allowed.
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
