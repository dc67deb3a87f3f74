/*
 * Models xsl:matching-substring as an XslElement without attributes of its own that overrides the
 * version to XSLT 2.0; the no-argument constructor passes EMPTY_ITERATOR.
 */
package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.xslteditor.core.model.Constants;

import java.util.Iterator;

/**
 * xsl:matching-substring
 */

public class MatchingSubstring extends XslElement {
	
	public MatchingSubstring(Iterator<?> namespaces) {
		super(Constants.XSL_MATCHING_SUBSTRING, namespaces);
	}
	
	public MatchingSubstring() {
		this(EMPTY_ITERATOR);
	}

	@Override
	public XslVersion getXslVersion() {
		return XslVersion.TWO_POINT_ZERO;
	}
}
