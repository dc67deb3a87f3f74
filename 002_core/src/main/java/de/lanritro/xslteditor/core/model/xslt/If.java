package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.xslteditor.core.model.AttributeType;
import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.DefaultDeclaration;
import de.lanritro.xslteditor.core.model.InternalAttribute;

import java.util.Iterator;

/**
 * xsl:if 
 */

public class If extends XslElement {
	
    /**
     * Model of xsl:if. Its single attribute, test, is a required expression.
     */
    public If(Iterator<?> namespaces) {
    	super(Constants.XSL_IF, namespaces);
		internalAtts.add(
				new InternalAttribute(Constants.TEST, AttributeType.EXPRESSION, 
						DefaultDeclaration.REQUIRED));
    }
	
	public If() {
		this(EMPTY_ITERATOR);
	}
}
