package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.RegexQuantifier;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Implementation of the xsl:next-match element in an xslt document
 */
public class NextMatch extends XslElement {

	/**
	 * @param namespaces Iterator&lt;?&gt; of namespace information associated
	 *            with this element
	 */
	public NextMatch(Iterator<?> namespaces) {
		super(Constants.XSL_NEXT_MATCH, namespaces);
		// No internal attributes
	}

	/**
	 * No namespace information. Should not be used except in test cases. The
	 * use of this constructor does not prevent the namespace information from
	 * being shared among multiple XsltElements
	 */
	public NextMatch() {
		this(EMPTY_ITERATOR);
	}

	@Override
	public Map<QName, RegexQuantifier> getListOfPossibleChildElements() {
		// A new map is built on every call, so a caller may change the result without affecting
		// later calls.
		Map<QName, RegexQuantifier> possibleElements = new HashMap<QName, RegexQuantifier>();
		// Only xsl:with-param and xsl:fallback are listed, each any number of times.
		possibleElements.put(Constants.XSL_WITH_PARAM,
				RegexQuantifier.ZERO_OR_MANY);
		possibleElements.put(Constants.XSL_FALLBACK,
				RegexQuantifier.ZERO_OR_MANY);
		return possibleElements;
	}

	@Override
	public XslVersion getXslVersion() {
		// XSLT 2.0 only.
		return XslVersion.TWO_POINT_ZERO;
	}

}
