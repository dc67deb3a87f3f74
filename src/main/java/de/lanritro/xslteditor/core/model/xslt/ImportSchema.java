/*
 * Models xsl:import-schema with two optional URI attributes, namespace and schema-location, no
 * allowed child elements, and XSLT version 2.0.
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
 * xsl:import-schema
 */

public class ImportSchema extends XslElement {
	
	public ImportSchema(Iterator<?> namespaces) {
		super(Constants.XSL_IMPORT_SCHEMA, namespaces);
		// Both attributes are declared OPTIONAL, so the model itself demands neither of them.
		internalAtts.add(
				new InternalAttribute(Constants.NAMESPACE, AttributeType.ANY_URI, 
						DefaultDeclaration.OPTIONAL));
		internalAtts.add(
				new InternalAttribute(Constants.SCHEMA_LOCATION, AttributeType.ANY_URI, 
						DefaultDeclaration.OPTIONAL));
	}
	
	public ImportSchema() {
		this(EMPTY_ITERATOR);
	}
	
	@Override
	public Map<QName, RegexQuantifier> getListOfPossibleChildElements() {
		// Returns an immutable empty map, so the model offers no child elements and any attempt to
		// put into the result throws UnsupportedOperationException.
		return Collections.emptyMap();
	}

	@Override
	public XslVersion getXslVersion() {
		return XslVersion.TWO_POINT_ZERO;
	}
}
