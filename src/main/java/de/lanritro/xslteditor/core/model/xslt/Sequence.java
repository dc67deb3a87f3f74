package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.xslteditor.core.model.AttributeType;
import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.DefaultDeclaration;
import de.lanritro.xslteditor.core.model.InternalAttribute;
import de.lanritro.xslteditor.core.model.RegexQuantifier;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Implementation of the xsl:sequence element in an xslt document
 */
public class Sequence extends XslElement {

	/**
	 * @param namespaces Iterator&lt;?&gt; of namespace information associated
	 *            with this element
	 */
	public Sequence(Iterator<?> namespaces) {
		super(Constants.XSL_SEQUENCE, namespaces);

		// select is optional.
		internalAtts.add(new InternalAttribute(Constants.SELECT,
				AttributeType.EXPRESSION, DefaultDeclaration.OPTIONAL));
	}

	/**
	 * No namespace information. Should not be used except in test cases. The
	 * use of this constructor does not prevent the namespace information from
	 * being shared among multiple XsltElements
	 */
	public Sequence() {
		this(EMPTY_ITERATOR);
	}

	@Override
	public Map<QName, RegexQuantifier> getListOfPossibleChildElements() {
		// A new map is built on every call, so callers may change the result freely.
		Map<QName, RegexQuantifier> possibleElements = new HashMap<QName, RegexQuantifier>();
		// Only xsl:fallback is listed, any number of times.
		possibleElements.put(Constants.XSL_FALLBACK, RegexQuantifier.ZERO_OR_MANY);
		return possibleElements;
	}
	
	@Override
	public XslVersion getXslVersion() {
		// XSLT 2.0 only.
		return XslVersion.TWO_POINT_ZERO;
	}

}
