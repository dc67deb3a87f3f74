package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.xslteditor.core.model.AttributeType;
import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.DefaultDeclaration;
import de.lanritro.xslteditor.core.model.InternalAttribute;

import java.util.Iterator;

/**
 * Implementation of the xsl:sort element in an xslt document
 */
public class Sort extends XslElement {

	/**
	 * @param namespaces Iterator&lt;?&gt; of namespace information associated
	 *            with this element
	 */
	public Sort(Iterator<?> namespaces) {
		// Neither child elements nor version is overridden here, so both come from XslElement.
		super(Constants.XSL_SORT, namespaces);

		// Every attribute is optional. lang, data-type, order, case-order and collation are AVTs,
		// so their values may be computed.
		internalAtts.add(new InternalAttribute(Constants.SELECT,
				AttributeType.EXPRESSION, DefaultDeclaration.OPTIONAL));
		internalAtts.add(new InternalAttribute(Constants.LANG,
				AttributeType.AVT, DefaultDeclaration.OPTIONAL));
		internalAtts.add(new InternalAttribute(Constants.DATA_TYPE,
				AttributeType.AVT, DefaultDeclaration.OPTIONAL));
		internalAtts.add(new InternalAttribute(Constants.ORDER,
				AttributeType.AVT, DefaultDeclaration.OPTIONAL));
		internalAtts.add(new InternalAttribute(Constants.CASE_ORDER,
				AttributeType.AVT, DefaultDeclaration.OPTIONAL));

		internalAtts.add(new InternalAttribute(Constants.COLLATION,
				AttributeType.AVT, DefaultDeclaration.OPTIONAL));
		// stable alone is a fixed yes/no value, not an AVT.
		internalAtts.add(new InternalAttribute(Constants.STABLE,
				AttributeType.YES_OR_NO, DefaultDeclaration.OPTIONAL));
	}

	/**
	 * No namespace information. Should not be used except in test cases. The
	 * use of this constructor does not prevent the namespace information from
	 * being shared among multiple XsltElements
	 */
	public Sort() {
		this(EMPTY_ITERATOR);
	}

}
