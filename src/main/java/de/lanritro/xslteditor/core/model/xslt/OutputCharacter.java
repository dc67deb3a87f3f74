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
 * Implementation of the xsl:output-character element in an xslt document
 */
public class OutputCharacter extends XslElement {

	/**
	 * @param namespaces Iterator&lt;?&gt; of namespace information associated
	 *            with this element
	 */
	public OutputCharacter(Iterator<?> namespaces) {
		super(Constants.XSL_OUTPUT_CHARACTER, namespaces);

		// Both attributes are required: a single character (CHAR) and the string written out in
		// its place.
		internalAtts.add(new InternalAttribute(Constants.CHARACTER,
				AttributeType.CHAR, DefaultDeclaration.REQUIRED));
		internalAtts.add(new InternalAttribute(Constants.STRING,
				AttributeType.STRING, DefaultDeclaration.REQUIRED));
	}

	/**
	 * No namespace information. Should not be used except in test cases. The
	 * use of this constructor does not prevent the namespace information from
	 * being shared among multiple XsltElements
	 */
	public OutputCharacter() {
		this(EMPTY_ITERATOR);
	}

	@Override
	public Map<QName, RegexQuantifier> getListOfPossibleChildElements() {
		// No children are allowed. The empty map is immutable.
		return Collections.emptyMap();
	}

	@Override
	public XslVersion getXslVersion() {
		// XSLT 2.0 only.
		return XslVersion.TWO_POINT_ZERO;
	}

}
