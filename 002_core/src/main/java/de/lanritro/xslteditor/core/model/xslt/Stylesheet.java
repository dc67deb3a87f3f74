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

/**
 * Model of xsl:stylesheet. Version is the only declared attribute and it is required, so
 * createEmptyStylesheet must always set it.
 */
public class Stylesheet extends XslElement
{
  public Stylesheet (Iterator<?> namespaces)
  {
    super(Constants.XSL_STYLESHEET, namespaces);
    
    // attributes for this element according to xslt spec; when changing here, please define change sig if necessary
    internalAtts.add(new InternalAttribute(Constants.VERSION, AttributeType.NMTOKEN, DefaultDeclaration.REQUIRED));

  } 

  public Stylesheet ()
  {
    this(EMPTY_ITERATOR);
  }
  
  /**
   * Builds a new stylesheet whose children are, in append order, a newline plus tab, a root
   * template and a trailing newline. Changing the append order changes the written layout.
   */
  public static Stylesheet createEmptyStylesheet()
  {
    Stylesheet stylesheet = new Stylesheet();
    
    // Binds the xsl prefix to the XSLT namespace URI on the root element, so the xsl: names of the
    // children resolve.
    de.lanritro.xslteditor.core.model.xml.Namespace ns = new de.lanritro.xslteditor.core.model.xml.Namespace("xsl", "http://www.w3.org/1999/XSL/Transform");    
    stylesheet.appendNamespace(ns);
    
    de.lanritro.xslteditor.core.model.xml.Attribute attr = new de.lanritro.xslteditor.core.model.xml.Attribute(Constants.VERSION, "1.0");
    stylesheet.appendAttribute(attr);
    
    // Newline plus tab puts the root template on its own line, indented one level.
    de.lanritro.xslteditor.core.model.xml.Text text = new de.lanritro.xslteditor.core.model.xml.Text("\n\t", true, true, false);
    stylesheet.appendChild(text);
        
    // Template with match="/", so isRootTemplate is true for it.
    Template rootTemplate = Template.createRootTemplate();        
    stylesheet.appendChild(rootTemplate);
    
    // add trailing line feed
    text = new de.lanritro.xslteditor.core.model.xml.Text("\n", true, true, false);
    stylesheet.appendChild(text);
    
    return stylesheet;
  }

  @Override
  public Map<QName, RegexQuantifier> getListOfPossibleChildElements ()
  {
    // A new map is built on every call, so callers may add to it without affecting later calls.
    // Every top-level declaration is ZERO_OR_MANY, so neither order nor count is checked here.
    // Transform keeps an identical list that must be changed with this one.
    Map<QName, RegexQuantifier> possibleElements = new HashMap<QName, RegexQuantifier>();
    
    // xsl:attribute-set
    possibleElements.put(Constants.XSL_ATTRIBUTE_SET, RegexQuantifier.ZERO_OR_MANY);

    // xsl:character-map
    possibleElements.put(Constants.XSL_CHARACTER_MAP, RegexQuantifier.ZERO_OR_MANY);

    // xsl:decimal-format
    possibleElements.put(Constants.XSL_DECIMAL_FORMAT, RegexQuantifier.ZERO_OR_MANY);

    // xsl:function
    possibleElements.put(Constants.XSL_FUNCTION, RegexQuantifier.ZERO_OR_MANY);

    // xsl:import
    possibleElements.put(Constants.XSL_IMPORT, RegexQuantifier.ZERO_OR_MANY);

    // xsl:import-schema
    possibleElements.put(Constants.XSL_IMPORT_SCHEMA, RegexQuantifier.ZERO_OR_MANY);

    // xsl:include
    possibleElements.put(Constants.XSL_INCLUDE, RegexQuantifier.ZERO_OR_MANY);

    // xsl:key
    possibleElements.put(Constants.XSL_KEY, RegexQuantifier.ZERO_OR_MANY);

    // xsl:namespace-alias
    possibleElements.put(Constants.XSL_NAMESPACE_ALIAS, RegexQuantifier.ZERO_OR_MANY);

    // xsl:output
    possibleElements.put(Constants.XSL_OUTPUT, RegexQuantifier.ZERO_OR_MANY);

    // xsl:param
    possibleElements.put(Constants.XSL_PARAM, RegexQuantifier.ZERO_OR_MANY);

    // xsl:preserve-space
    possibleElements.put(Constants.XSL_PRESERVE_SPACE, RegexQuantifier.ZERO_OR_MANY);

    // xsl:strip-space
    possibleElements.put(Constants.XSL_STRIP_SPACE, RegexQuantifier.ZERO_OR_MANY);

    // xsl:template
    possibleElements.put(Constants.XSL_TEMPLATE, RegexQuantifier.ZERO_OR_MANY);

    // xsl:variable
    possibleElements.put(Constants.XSL_VARIABLE, RegexQuantifier.ZERO_OR_MANY);

    return possibleElements;
  }

}
