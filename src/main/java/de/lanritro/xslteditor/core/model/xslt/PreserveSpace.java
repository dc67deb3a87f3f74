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
 * Implementation of the xsl:preserve-space element in an xslt document
 */
public class PreserveSpace extends XslElement {

	/**
	 * @param namespaces Iterator&lt;?&gt; of namespace information associated
	 *            with this element
	 */
	public PreserveSpace(Iterator<?> namespaces) {
		super(Constants.XSL_PRESERVE_SPACE, namespaces);

		// elements is required and holds a whitespace-separated list of name tests.
		internalAtts.add(new InternalAttribute(Constants.ELEMENTS,
				AttributeType.NAMETESTS, DefaultDeclaration.REQUIRED));
	}

	/**
	 * No namespace information. Should not be used except in test cases. The
	 * use of this constructor does not prevent the namespace information from
	 * being shared among multiple XsltElements
	 */
	public PreserveSpace() {
		this(EMPTY_ITERATOR);
	}

	@Override
	public Map<QName, RegexQuantifier> getListOfPossibleChildElements() {
		// xsl:preserve-space has no children. The returned map is immutable and must not be added
		// to.
		return Collections.emptyMap();
	}

}
