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
 * Implementation of the xsl:perform-sort element in an xslt document
 */
public class PerformSort extends XslElement {

	/**
	 * @param namespaces Iterator&lt;?&gt; of namespace information associated
	 *            with this element
	 */
	public PerformSort(Iterator<?> namespaces) {
		super(Constants.XSL_PERFORM_SORT, namespaces);
		// select is optional. Without it, the sequence to sort comes from the element content.
		internalAtts.add(new InternalAttribute(Constants.SELECT,
				AttributeType.EXPRESSION, DefaultDeclaration.OPTIONAL));
	}

	/**
	 * No namespace information. Should not be used except in test cases. The
	 * use of this constructor does not prevent the namespace information from
	 * being shared among multiple XsltElements
	 */
	public PerformSort() {
		this(EMPTY_ITERATOR);
	}

	@Override
	public Map<QName, RegexQuantifier> getListOfPossibleChildElements() {
		// Starts from the inherited child map and adds to it. That map must accept put, or this
		// throws UnsupportedOperationException.
		Map<QName, RegexQuantifier> possibleElements = super.getListOfPossibleChildElements();
		// At least one xsl:sort is required. The put replaces any quantifier the inherited map
		// held for xsl:sort.
		possibleElements.put(Constants.XSL_SORT, RegexQuantifier.ONE_ORE_MANY);
		return possibleElements;
	}

	@Override
	public XslVersion getXslVersion() {
		// XSLT 2.0 only.
		return XslVersion.TWO_POINT_ZERO;
	}

}
