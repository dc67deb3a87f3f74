/*
 * Models xsl:include with a single required href attribute of type any URI and no allowed child
 * elements; it keeps the inherited XSLT version.
 */
package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.xslteditor.core.model.AttributeType;
import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.DefaultDeclaration;
import de.lanritro.xslteditor.core.model.InternalAttribute;
import de.lanritro.xslteditor.core.model.RegexQuantifier;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * xsl:include 
 */

public class Include extends XslElement {

	public Include(Iterator<?> namespaces) {
		super(Constants.XSL_INCLUDE, namespaces);
		internalAtts.add(
				new InternalAttribute(Constants.HREF, AttributeType.ANY_URI,
						DefaultDeclaration.REQUIRED));
	}
	
	public Include() {
		this(EMPTY_ITERATOR);
	}

	@Override
	public Map<QName, RegexQuantifier> getListOfPossibleChildElements() {
		// Returns the shared immutable empty map, so the list of possible children is always empty
		// and cannot be extended by callers.
		return Collections.emptyMap();
	}
	
}
