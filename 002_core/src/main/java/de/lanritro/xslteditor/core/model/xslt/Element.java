package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.xslteditor.core.model.AttributeType;
import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.DefaultDeclaration;
import de.lanritro.xslteditor.core.model.InternalAttribute;

import java.util.Iterator;

import javax.xml.namespace.QName;

/**
 * xsl:element 
 */

public class Element extends XslElement {
	
    /**
     * Model of xsl:element. Only name is required. Both name and namespace are attribute value
     * templates.
     */
    public Element(Iterator<?> namespaces) {
    	super(Constants.XSL_ELEMENT, namespaces);
		internalAtts.add(
				new InternalAttribute(Constants.NAME, AttributeType.AVT, 
						DefaultDeclaration.REQUIRED));
		internalAtts.add(
				new InternalAttribute(Constants.NAMESPACE, AttributeType.AVT, 
						DefaultDeclaration.OPTIONAL));
		internalAtts.add(
				new InternalAttribute(Constants.INHERIT_NAMESPACES, AttributeType.YES_OR_NO, 
						DefaultDeclaration.OPTIONAL));
		internalAtts.add(
				new InternalAttribute(Constants.USE_ATTRIBUTE_SETS, AttributeType.QNAMES, 
						DefaultDeclaration.OPTIONAL));
		internalAtts.add(
				new InternalAttribute(Constants.TYPE, AttributeType.QNAME, 
						DefaultDeclaration.OPTIONAL)); 
		internalAtts.add(
				new InternalAttribute(Constants.VALIDATION, AttributeType.VALIDATION_TYPE,
						DefaultDeclaration.OPTIONAL)); 
    }
	
	public Element() {
		this(EMPTY_ITERATOR);
	}

	/**
	 * Builds a plain element from the raw attribute values. Braces are not evaluated, so
	 * name="{$n}" gives local name "{$n}". A missing name or namespace becomes "".
	 */
	public de.lanritro.xslteditor.core.model.xml.Element asElement() {
		de.lanritro.xslteditor.core.model.xml.Attribute attNamespace = getAttribute(Constants.NAMESPACE);
		de.lanritro.xslteditor.core.model.xml.Attribute attName = getAttribute(Constants.NAME);
		String ns = attNamespace == null ? "" : attNamespace.getValue();
		String name = attName == null ? "" : attName.getValue();
		return new de.lanritro.xslteditor.core.model.xml.Element(
				new QName(ns, name), false);
	}
}
