package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.xslteditor.core.model.Constants;

import java.util.Iterator;

/**
 * Implementation of the xsl:otherwise element in an xslt document
 */
public class Otherwise extends XslElement {

	/**
	 * @param namespaces Iterator&lt;?&gt; of namespace information associated
	 *            with this element
	 */
	public Otherwise(Iterator<?> namespaces) {
		// Only the element name is set. Child elements and version come from XslElement because
		// neither method is overridden here.
		super(Constants.XSL_OTHERWISE, namespaces);
		// No internal attributes
	}

	/**
	 * No namespace information. Should not be used except in test cases. The
	 * use of this constructor does not prevent the namespace information from
	 * being shared among multiple XsltElements
	 */
	public Otherwise() {
		this(EMPTY_ITERATOR);
	}

}
