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
 * Implementation of the xsl:namespace-alias element in an xslt document
 */
public class NamespaceAlias extends XslElement {

	/**
	 * @param namespaces Iterator&lt;?&gt; of namespace information associated
	 *            with this element
	 */
	public NamespaceAlias(Iterator<?> namespaces) {
		super(Constants.XSL_NAMESPACE_ALIAS, namespaces);

		// Both prefixes are required. Each accepts a prefix or the default-namespace form
		// (PREFIX_OR_DEFAULT), so neither may be left out.
		internalAtts.add(new InternalAttribute(Constants.STYLESHEET_PREFIX,
				AttributeType.PREFIX_OR_DEFAULT, DefaultDeclaration.REQUIRED));
		internalAtts.add(new InternalAttribute(Constants.RESULT_PREFIX,
				AttributeType.PREFIX_OR_DEFAULT, DefaultDeclaration.REQUIRED));
	}

	/**
	 * No namespace information. Should not be used except in test cases. The
	 * use of this constructor does not prevent the namespace information from
	 * being shared among multiple XsltElements
	 */
	public NamespaceAlias() {
		this(EMPTY_ITERATOR);
	}

	@Override
	public Map<QName, RegexQuantifier> getListOfPossibleChildElements() {
		// xsl:namespace-alias has no children. The returned map is immutable, so callers must not
		// put entries into it.
		return Collections.emptyMap();
	}

}
