/*
 * Models xsl:function as an XslElement with a required QName name, an optional yes-or-no override
 * and an optional sequence-type as attribute. It extends the inherited child map with xsl:param
 * and reports XSLT 2.0.
 */
package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.xslteditor.core.model.AttributeType;
import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.DefaultDeclaration;
import de.lanritro.xslteditor.core.model.InternalAttribute;
import de.lanritro.xslteditor.core.model.RegexQuantifier;

import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * xsl:function 
 */

public class Function extends XslElement {
	
	public Function(Iterator<?> namespaces) {
		super(Constants.XSL_FUNCTION, namespaces);
		internalAtts.add(
				new InternalAttribute(Constants.NAME, AttributeType.QNAME, 
						DefaultDeclaration.REQUIRED));
		internalAtts.add(
				new InternalAttribute(Constants.OVERRIDE, AttributeType.YES_OR_NO, 
						DefaultDeclaration.OPTIONAL));
		internalAtts.add(
				new InternalAttribute(Constants.AS, AttributeType.SEQUENCE_TYPE, 
						DefaultDeclaration.OPTIONAL));
	}
	
	public Function() {
		this(EMPTY_ITERATOR);
	}

	@Override
	public Map<QName, RegexQuantifier> getListOfPossibleChildElements() {
		// Map.put overwrites, so xsl:param ends up with ZERO_OR_MANY even if the superclass map
		// already held another quantifier for it; each call yields the superclass entries plus
		// xsl:param.
		Map<QName, RegexQuantifier> possibleElements = super.getListOfPossibleChildElements();
		possibleElements.put(Constants.XSL_PARAM, RegexQuantifier.ZERO_OR_MANY);
		return possibleElements;
	}

	@Override
	public XslVersion getXslVersion() {
		return XslVersion.TWO_POINT_ZERO;
	}
}
