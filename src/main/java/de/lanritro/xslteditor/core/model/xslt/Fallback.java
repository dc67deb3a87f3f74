/*
 * Models xsl:fallback, an XslElement with no attributes of its own; the no-argument form passes
 * EMPTY_ITERATOR as namespaces.
 */
package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.xslteditor.core.model.Constants;

import java.util.Iterator;

/**
 * xsl:fallback 
 */
public class Fallback extends XslElement {
	
    public Fallback(Iterator<?> namespaces) {
    	super(Constants.XSL_FALLBACK, namespaces);
    }
	
	public Fallback() {
		this(EMPTY_ITERATOR);
	}

}
