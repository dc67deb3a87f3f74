package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.xslteditor.core.model.AttributeType;
import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.DefaultDeclaration;
import de.lanritro.xslteditor.core.model.InternalAttribute;

import java.util.Iterator;

/**
 * Implementation of the xsl:namespace element in an xslt document
 */
public class Namespace extends XslElement {

	/**
	 * @param namespaces Iterator&lt;?&gt; of namespace information associated
	 *            with this element
	 */
	public Namespace(Iterator<?> namespaces) {
		// Java requires the superclass call first; the attribute declarations below are then added
		// to the inherited internalAtts.
		super(Constants.XSL_NAMESPACE, namespaces);

		// name is required and is an attribute value template, so its value may contain
		// {expressions}. select is optional.
		internalAtts.add(new InternalAttribute(Constants.NAME,
				AttributeType.AVT, DefaultDeclaration.REQUIRED));
		internalAtts.add(new InternalAttribute(Constants.SELECT,
				AttributeType.EXPRESSION, DefaultDeclaration.OPTIONAL));
	}

	/**
	 * No namespace information. Should not be used except in test cases. The
	 * use of this constructor does not prevent the namespace information from
	 * being shared among multiple XsltElements
	 */
	public Namespace() {
		this(EMPTY_ITERATOR);
	}

	@Override
	public XslVersion getXslVersion() {
		// Marks xsl:namespace as XSLT 2.0 only. Classes without this override keep the version
		// from XslElement.
		return XslVersion.TWO_POINT_ZERO;
	}

}
