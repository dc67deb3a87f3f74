/*
 * Models the xsl:transform element in the editor's XSLT model. The constructors record its element
 * name, the namespaces passed in, and the attributes it may carry. A separate method reports which
 * top-level declarations may appear as its children and how often each may occur.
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

public class Transform extends XslElement
{
  public Transform (Iterator<?> namespaces)
  {
    // The superclass receives the element's qualified name and the namespace iterator, and the
    // attribute declarations below are added to the inherited internalAtts list.
    super(Constants.XSL_TRANSFORM, namespaces);
    
    // attributes for this element according to xslt spec; when changing here, please define change sig if necessary
    internalAtts.add(new InternalAttribute(Constants.ID, AttributeType.ID, DefaultDeclaration.OPTIONAL));
    // None of the three attributes is required, so an xsl:transform with no attributes satisfies
    // these declarations.
    internalAtts.add(new InternalAttribute(Constants.DEFAULT_VALIDATION, AttributeType.VALIDATION_STRIP_OR_PRESERVE, DefaultDeclaration.OPTIONAL));
    internalAtts.add(new InternalAttribute(Constants.INPUT_TYPE_ANNOTATIONS, AttributeType.INPUT_TYPE_ANNOTATIONS_TYPE, DefaultDeclaration.OPTIONAL));
  } 

  public Transform ()
  {
    // The no-argument form passes EMPTY_ITERATOR in place of a caller's namespaces.
    this(EMPTY_ITERATOR);
  }
  
  @Override
  public Map<QName, RegexQuantifier> getListOfPossibleChildElements ()
  {
    // A new HashMap is built on each call, so a caller may change the result without affecting
    // later calls. A HashMap keeps no insertion order, so the sequence of puts below carries no
    // meaning.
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

    // All fifteen entries map to ZERO_OR_MANY, so each child kind may be absent or repeated; a
    // name missing from the map, such as xsl:text, is not listed as a possible child.
    return possibleElements;
  }

}
