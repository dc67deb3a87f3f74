/*
 * Models xsl:key with a required QName name, a required match pattern, an optional use expression
 * and an optional collation URI, registered in that order. It keeps the inherited child list and
 * version.
 */
package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.xslteditor.core.model.AttributeType;
import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.DefaultDeclaration;
import de.lanritro.xslteditor.core.model.InternalAttribute;

import java.util.Iterator;

/**
 * xsl:key 
 */

public class Key extends XslElement {
	
    public Key(Iterator<?> namespaces) {
    	super(Constants.XSL_KEY, namespaces);
		internalAtts.add(
				new InternalAttribute(Constants.NAME, AttributeType.QNAME, 
						DefaultDeclaration.REQUIRED));
		internalAtts.add(
				new InternalAttribute(Constants.MATCH, AttributeType.PATTERN, 
						DefaultDeclaration.REQUIRED));
		internalAtts.add(
				new InternalAttribute(Constants.USE, AttributeType.EXPRESSION, 
						DefaultDeclaration.OPTIONAL));
		internalAtts.add(
				new InternalAttribute(Constants.COLLATION, AttributeType.ANY_URI, 
						DefaultDeclaration.OPTIONAL));
    }
	
	/**
	 * Delegates with EMPTY_ITERATOR so an element built without parsed input still gets the same
	 * four attributes.
	 */
	public Key() {
		this(EMPTY_ITERATOR);
	}
	
}
