package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.xslteditor.core.model.AttributeType;
import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.DefaultDeclaration;
import de.lanritro.xslteditor.core.model.InternalAttribute;

import java.util.Iterator;

import javax.xml.namespace.QName;

public class Attribute extends XslElement
{

  public Attribute(final Iterator<?> namespaces)
  {
    super(Constants.XSL_ATTRIBUTE, namespaces);

    internalAtts.add(new InternalAttribute(Constants.NAME,AttributeType.AVT,DefaultDeclaration.REQUIRED));
    internalAtts.add(new InternalAttribute(Constants.NAMESPACE,AttributeType.AVT,DefaultDeclaration.OPTIONAL));
    internalAtts.add(new InternalAttribute(Constants.SELECT,AttributeType.EXPRESSION,DefaultDeclaration.OPTIONAL));
    internalAtts.add(new InternalAttribute(Constants.SEPARATOR,AttributeType.AVT,DefaultDeclaration.OPTIONAL));
    internalAtts.add(new InternalAttribute(Constants.TYPE,AttributeType.QNAME,DefaultDeclaration.OPTIONAL));
    internalAtts.add(new InternalAttribute(Constants.VALIDATION,AttributeType.VALIDATION_TYPE,DefaultDeclaration.OPTIONAL));

  }

  public Attribute()
  {
    this(EMPTY_ITERATOR);
  }

  /**
   * Builds the plain XML attribute this instruction stands for, from its namespace and name
   * values. An absent attribute becomes an empty string, so a missing one never passes null to the
   * QName. Values are taken literally, so an AVT such as {$n} is not evaluated here.
   */
  public de.lanritro.xslteditor.core.model.xml.Attribute asAttribute()
  {
    final de.lanritro.xslteditor.core.model.xml.Attribute attNamespace = getAttribute(Constants.NAMESPACE);
    final de.lanritro.xslteditor.core.model.xml.Attribute attName      = getAttribute(Constants.NAME);
    final String ns = attNamespace == null ? "" : attNamespace.getValue();
    final String name = attName == null ? "" : attName.getValue();
    return new de.lanritro.xslteditor.core.model.xml.Attribute(new QName(ns,name),false);
  }
}
