/*
 * Models the xsl:document instruction as an XslElement that registers two optional attributes,
 * type as a QName and validation as a validation type, and reports XSLT version 2.0.
 */
package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.xslteditor.core.model.AttributeType;
import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.DefaultDeclaration;
import de.lanritro.xslteditor.core.model.InternalAttribute;

import java.util.Iterator;

/**
 * xsl:document 
 */

public class Document extends XslElement {
	
	public Document(Iterator<?> namespaces) {
		super(Constants.XSL_DOCUMENT, namespaces);
		internalAtts.add(
				new InternalAttribute(Constants.TYPE, AttributeType.QNAME, 
						DefaultDeclaration.OPTIONAL)); 
		internalAtts.add(
				new InternalAttribute(Constants.VALIDATION, AttributeType.VALIDATION_TYPE, 
						DefaultDeclaration.OPTIONAL)); 
	}
	
	public Document() {
		// Delegates with the inherited EMPTY_ITERATOR, so the superclass receives no namespaces.
		this(EMPTY_ITERATOR);
	}

	@Override
	public XslVersion getXslVersion() {
		return XslVersion.TWO_POINT_ZERO;
	}
}
