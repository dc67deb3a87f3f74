package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.xslteditor.core.model.AttributeType;
import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.DefaultDeclaration;
import de.lanritro.xslteditor.core.model.InternalAttribute;
import de.lanritro.xslteditor.core.model.RegexQuantifier;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Implementation of the xsl:number element in an xslt document
 */
public class Number extends XslElement {

	/**
	 * @param namespaces Iterator&lt;?&gt; of namespace information associated
	 *            with this element
	 */
	public Number(Iterator<?> namespaces) {
		super(Constants.XSL_NUMBER, namespaces);

		// Every attribute is optional. value and select are expressions, level has its own type,
		// and count and from are patterns.
		internalAtts.add(new InternalAttribute(Constants.VALUE,
				AttributeType.EXPRESSION, DefaultDeclaration.OPTIONAL));
		internalAtts.add(new InternalAttribute(Constants.SELECT,
				AttributeType.EXPRESSION, DefaultDeclaration.OPTIONAL));
		internalAtts.add(new InternalAttribute(Constants.LEVEL,
				AttributeType.LEVEL, DefaultDeclaration.OPTIONAL));
		internalAtts.add(new InternalAttribute(Constants.COUNT,
				AttributeType.PATTERN, DefaultDeclaration.OPTIONAL));
		internalAtts.add(new InternalAttribute(Constants.FROM,
				AttributeType.PATTERN, DefaultDeclaration.OPTIONAL));
		// format, lang and letter-value are attribute value templates, so each may be computed
		// with {expressions}.
		internalAtts.add(new InternalAttribute(Constants.FORMAT,
				AttributeType.AVT, DefaultDeclaration.OPTIONAL));
		internalAtts.add(new InternalAttribute(Constants.LANG,
				AttributeType.AVT, DefaultDeclaration.OPTIONAL));
		internalAtts.add(new InternalAttribute(Constants.LETTER_VALUE,
				AttributeType.AVT, DefaultDeclaration.OPTIONAL));

		// ordinal and the grouping attributes are also attribute value templates. grouping-size is
		// typed as AVT, not as a number.
		internalAtts.add(new InternalAttribute(Constants.ORDINAL,
				AttributeType.AVT, DefaultDeclaration.OPTIONAL));
		internalAtts.add(new InternalAttribute(Constants.GROUPING_SEPARATOR,
				AttributeType.AVT, DefaultDeclaration.OPTIONAL));
		internalAtts.add(new InternalAttribute(Constants.GROUPING_SIZE,
				AttributeType.AVT, DefaultDeclaration.OPTIONAL));
	}

	/**
	 * No namespace information. Should not be used except in test cases. The
	 * use of this constructor does not prevent the namespace information from
	 * being shared among multiple XsltElements
	 */
	public Number() {
		this(EMPTY_ITERATOR);
	}

	@Override
	public Map<QName, RegexQuantifier> getListOfPossibleChildElements() {
		// xsl:number has no children. The empty map is immutable and must not be added to.
		return Collections.emptyMap();
	}

}
