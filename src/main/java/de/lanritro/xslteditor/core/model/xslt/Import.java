/*
 * Models xsl:import, whose only registered attribute is a required href URI; it allows no child
 * elements.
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
 * xsl:import
 *
 */
public class Import extends XslElement {
	
	public Import(Iterator<?> namespaces) {
		super(Constants.XSL_IMPORT, namespaces);
		internalAtts.add(
				new InternalAttribute(Constants.HREF, AttributeType.ANY_URI,
						DefaultDeclaration.REQUIRED));
	}
	
	public Import() {
		this(EMPTY_ITERATOR);
	}

	@Override
	public Map<QName, RegexQuantifier> getListOfPossibleChildElements() {
		// Collections.emptyMap is immutable, so unlike in ForEachGroup and Function a caller
		// cannot add entries to this result; every call returns the same shared empty instance.
		return Collections.emptyMap();
	}
}
