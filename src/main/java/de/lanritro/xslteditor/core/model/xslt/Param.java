package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.xslteditor.core.model.AttributeType;
import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.DefaultDeclaration;
import de.lanritro.xslteditor.core.model.InternalAttribute;

import java.util.Iterator;

/**
 * Implementation of the xsl:param element in an xslt document
 */
public class Param extends XslElement {

	/**
	 * @param namespaces Iterator&lt;?&gt; of namespace information associated
	 *            with this element
	 */
	public Param(Iterator<?> namespaces) {
		super(Constants.XSL_PARAM, namespaces);

		// name is the only required attribute. select gives the default value, and as gives the
		// expected sequence type.
		internalAtts.add(new InternalAttribute(Constants.NAME,
				AttributeType.QNAME, DefaultDeclaration.REQUIRED));
		internalAtts.add(new InternalAttribute(Constants.SELECT,
				AttributeType.EXPRESSION, DefaultDeclaration.OPTIONAL));
		internalAtts.add(new InternalAttribute(Constants.AS,
				AttributeType.SEQUENCE_TYPE, DefaultDeclaration.OPTIONAL));
		// required and tunnel are yes/no flags, both optional.
		internalAtts.add(new InternalAttribute(Constants.REQUIRED,
				AttributeType.YES_OR_NO, DefaultDeclaration.OPTIONAL));
		internalAtts.add(new InternalAttribute(Constants.TUNNEL,
				AttributeType.YES_OR_NO, DefaultDeclaration.OPTIONAL));
	}

	/**
	 * No namespace information. Should not be used except in test cases. The
	 * use of this constructor does not prevent the namespace information from
	 * being shared among multiple XsltElements
	 */
	public Param() {
		this(EMPTY_ITERATOR);
	}

}
