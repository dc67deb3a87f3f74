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
 * Implementation of the xsl:output element in an xslt document
 */
public class Output extends XslElement {

	/**
	 * @param namespaces Iterator&lt;?&gt; of namespace information associated
	 *            with this element
	 */
	public Output(Iterator<?> namespaces) {
		super(Constants.XSL_OUTPUT, namespaces);

		// name is a single QName, unlike cdata-section-elements and use-character-maps, which take
		// QName lists (QNAMES).
		internalAtts.add(new InternalAttribute(Constants.NAME,
				AttributeType.QNAME, DefaultDeclaration.OPTIONAL));
		// method has its own attribute type rather than a free string.
		internalAtts.add(new InternalAttribute(Constants.METHOD,
				AttributeType.METHOD, DefaultDeclaration.OPTIONAL));
		// Flags take yes or no. Only standalone also allows omit (YES_OR_NO_OR_OMIT).
		internalAtts.add(new InternalAttribute(Constants.BYTE_ORDER_MARK,
				AttributeType.YES_OR_NO, DefaultDeclaration.OPTIONAL));
		internalAtts.add(new InternalAttribute(
				Constants.CDATA_SECTION_ELEMENTS, AttributeType.QNAMES,
				DefaultDeclaration.OPTIONAL));
		// doctype-public, doctype-system, encoding and media-type are free strings, not checked
		// against a fixed set here.
		internalAtts.add(new InternalAttribute(Constants.DOCTYPE_PUBLIC,
				AttributeType.STRING, DefaultDeclaration.OPTIONAL));
		internalAtts.add(new InternalAttribute(Constants.DOCTYPE_SYSTEM,
				AttributeType.STRING, DefaultDeclaration.OPTIONAL));
		internalAtts.add(new InternalAttribute(Constants.ENCODING,
				AttributeType.STRING, DefaultDeclaration.OPTIONAL));
		internalAtts.add(new InternalAttribute(Constants.ESCAPE_URI_ATTRIBUTES,
				AttributeType.YES_OR_NO, DefaultDeclaration.OPTIONAL));
		internalAtts.add(new InternalAttribute(
				Constants.INCLUDE_CONTENT_TYPE, AttributeType.YES_OR_NO,
				DefaultDeclaration.OPTIONAL));
		internalAtts.add(new InternalAttribute(Constants.INDENT,
				AttributeType.YES_OR_NO, DefaultDeclaration.OPTIONAL));
		internalAtts.add(new InternalAttribute(Constants.MEDIA_TYPE,
				AttributeType.STRING, DefaultDeclaration.OPTIONAL));
		// normalization-form and version are NMTOKENs.
		internalAtts.add(new InternalAttribute(Constants.NORMALIZATION_FORM,
				AttributeType.NMTOKEN, DefaultDeclaration.OPTIONAL));
		internalAtts.add(new InternalAttribute(Constants.OMIT_XML_DECLARATION,
				AttributeType.YES_OR_NO, DefaultDeclaration.OPTIONAL));
		internalAtts.add(new InternalAttribute(Constants.STANDALONE,
				AttributeType.YES_OR_NO_OR_OMIT, DefaultDeclaration.OPTIONAL));
		internalAtts.add(new InternalAttribute(Constants.UNDECLARE_PREFIXES,
				AttributeType.YES_OR_NO, DefaultDeclaration.OPTIONAL));

		// ResultDocument declares the same serialization attributes as AVTs. Here they keep fixed
		// types because xsl:output attributes are not attribute value templates.
		internalAtts.add(new InternalAttribute(Constants.USE_CHARACTER_MAPS,
				AttributeType.QNAMES, DefaultDeclaration.OPTIONAL));
		internalAtts.add(new InternalAttribute(Constants.VERSION,
				AttributeType.NMTOKEN, DefaultDeclaration.OPTIONAL));
	}

	/**
	 * No namespace information. Should not be used except in test cases. The
	 * use of this constructor does not prevent the namespace information from
	 * being shared among multiple XsltElements
	 */
	public Output() {
		this(EMPTY_ITERATOR);
	}

	@Override
	public Map<QName, RegexQuantifier> getListOfPossibleChildElements() {
		// xsl:output has no children. The returned map is immutable.
		return Collections.emptyMap();
	}

}
