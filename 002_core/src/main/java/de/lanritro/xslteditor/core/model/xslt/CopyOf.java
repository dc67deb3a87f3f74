package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.xslteditor.core.model.AttributeType;
import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.DefaultDeclaration;
import de.lanritro.xslteditor.core.model.InternalAttribute;
import de.lanritro.xslteditor.core.model.RegexQuantifier;
import de.lanritro.xslteditor.core.model.xml.LeafNode;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * A leaf node: xsl:copy-of takes no children, which matches the empty child map below. select is
 * its only required attribute.
 */
public class CopyOf extends XslElement implements LeafNode
{
  public CopyOf(final Iterator<?> namespaces)
  {
    super(Constants.XSL_COPYOF, namespaces);

    internalAtts.add(new InternalAttribute(Constants.SELECT,AttributeType.EXPRESSION,DefaultDeclaration.REQUIRED));
    internalAtts.add(new InternalAttribute(Constants.COPY_NAMESPACES,AttributeType.YES_OR_NO,DefaultDeclaration.OPTIONAL));
    internalAtts.add(new InternalAttribute(Constants.TYPE,AttributeType.QNAME,DefaultDeclaration.OPTIONAL));
    internalAtts.add(new InternalAttribute(Constants.VALIDATION,AttributeType.VALIDATION_TYPE,DefaultDeclaration.OPTIONAL));

  }

  public CopyOf()
  {
    this(EMPTY_ITERATOR);
  }

  @Override
  public Map<QName, RegexQuantifier> getListOfPossibleChildElements()
  {
    // Unlike the HashMaps built elsewhere, this is a shared immutable map, so callers must not add
    // entries to it.
    return Collections.emptyMap();
  }

}
