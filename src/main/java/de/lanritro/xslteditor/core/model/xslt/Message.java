/*
 * Models xsl:message with an optional select expression and an optional terminate attribute,
 * keeping the inherited child list and version.
 */
package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.xslteditor.core.model.AttributeType;
import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.DefaultDeclaration;
import de.lanritro.xslteditor.core.model.InternalAttribute;

import java.util.Iterator;

/**
 * xsl:message 
 */

public class Message extends XslElement {
	
    public Message(Iterator<?> namespaces) {
    	super(Constants.XSL_MESSAGE, namespaces);
		internalAtts.add(
				new InternalAttribute(Constants.SELECT, AttributeType.EXPRESSION,
						DefaultDeclaration.OPTIONAL));
		// terminate is typed AttributeType.AVT rather than YES_OR_NO, which Function uses for its
		// override attribute.
		internalAtts.add(
				new InternalAttribute(Constants.TERMINATE, AttributeType.AVT,
						DefaultDeclaration.OPTIONAL));
    }
	
	public Message() {
		this(EMPTY_ITERATOR);
	}

}
