package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.xslteditor.core.model.Constants;

import java.util.Iterator;

/**
 * Implementation of the xsl:non-matching-substring element in an xslt document
 */
public class NonMatchingSubstring extends XslElement {

	/**
	 * @param namespaces Iterator&lt;?&gt; of namespace information associated
	 *            with this element
	 */
	public NonMatchingSubstring(Iterator<?> namespaces) {
		// No attributes are declared. The allowed child elements are inherited from XslElement.
		super(Constants.XSL_NON_MATCHING_SUBSTRING, namespaces);
	}

	/**
	 * No namespace information. Should not be used except in test cases. The
	 * use of this constructor does not prevent the namespace information from
	 * being shared among multiple XsltElements
	 */
	public NonMatchingSubstring() {
		this(EMPTY_ITERATOR);
	}

	@Override
	public XslVersion getXslVersion() {
		// xsl:non-matching-substring exists only from XSLT 2.0.
		return XslVersion.TWO_POINT_ZERO;
	}

}
