/*
 * Describes the xsl:result-document element in the model. The constructor hands the element name
 * and the namespace iterator to XslElement, then appends one InternalAttribute descriptor per
 * allowed attribute to the inherited internalAtts list. Every declared attribute is OPTIONAL, so
 * none is required of the element. Child elements are not overridden here, so the inherited
 * getListOfPossibleChildElements applies, while getXslVersion marks the element as XSLT 2.0.
 */
package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.xslteditor.core.model.AttributeType;
import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.DefaultDeclaration;
import de.lanritro.xslteditor.core.model.InternalAttribute;

import java.util.Iterator;

/**
 * Implementation of the xsl:result-document element in an xslt document
 */
public class ResultDocument extends XslElement {

	/**
	 * @param namespaces Iterator&lt;?&gt; of namespace information associated
	 *            with this element
	 */
	public ResultDocument(Iterator<?> namespaces) {
		// Element name and namespace iterator go to XslElement first; the adds below then extend
		// the inherited internalAtts list.
		super(Constants.XSL_RESULT_DOCUMENT, namespaces);

		// FORMAT and HREF are AVTs, so their values are typed as attribute value templates rather
		// than plain strings.
		internalAtts.add(new InternalAttribute(Constants.FORMAT,
				AttributeType.AVT, DefaultDeclaration.OPTIONAL));
		internalAtts.add(new InternalAttribute(Constants.HREF,
				AttributeType.AVT, DefaultDeclaration.OPTIONAL));
		// TYPE takes a single QName rather than an AVT, unlike the output-style attributes below.
		internalAtts.add(new InternalAttribute(Constants.TYPE,
				AttributeType.QNAME, DefaultDeclaration.OPTIONAL));
		// VALIDATION is checked against its own VALIDATION_TYPE kind.
		internalAtts.add(new InternalAttribute(Constants.VALIDATION,
				AttributeType.VALIDATION_TYPE, DefaultDeclaration.OPTIONAL));

		// Attributes from the xsl:output element
		internalAtts.add(new InternalAttribute(Constants.METHOD,
				AttributeType.AVT, DefaultDeclaration.OPTIONAL));
		internalAtts.add(new InternalAttribute(Constants.BYTE_ORDER_MARK,
				AttributeType.AVT, DefaultDeclaration.OPTIONAL));
		internalAtts.add(new InternalAttribute(
				Constants.CDATA_SECTION_ELEMENTS, AttributeType.AVT,
				DefaultDeclaration.OPTIONAL));
		internalAtts.add(new InternalAttribute(Constants.DOCTYPE_PUBLIC,
				AttributeType.AVT, DefaultDeclaration.OPTIONAL));
		internalAtts.add(new InternalAttribute(Constants.DOCTYPE_SYSTEM,
				AttributeType.AVT, DefaultDeclaration.OPTIONAL));
		internalAtts.add(new InternalAttribute(Constants.ENCODING,
				AttributeType.AVT, DefaultDeclaration.OPTIONAL));
		internalAtts.add(new InternalAttribute(Constants.ESCAPE_URI_ATTRIBUTES,
				AttributeType.AVT, DefaultDeclaration.OPTIONAL));
		internalAtts.add(new InternalAttribute(
				Constants.INCLUDE_CONTENT_TYPE, AttributeType.AVT,
				DefaultDeclaration.OPTIONAL));
		internalAtts.add(new InternalAttribute(Constants.INDENT,
				AttributeType.AVT, DefaultDeclaration.OPTIONAL));
		internalAtts.add(new InternalAttribute(Constants.MEDIA_TYPE,
				AttributeType.AVT, DefaultDeclaration.OPTIONAL));
		internalAtts.add(new InternalAttribute(Constants.NORMALIZATION_FORM,
				AttributeType.AVT, DefaultDeclaration.OPTIONAL));
		internalAtts.add(new InternalAttribute(Constants.OMIT_XML_DECLARATION,
				AttributeType.AVT, DefaultDeclaration.OPTIONAL));

		internalAtts.add(new InternalAttribute(Constants.STANDALONE,
				AttributeType.AVT, DefaultDeclaration.OPTIONAL));
		internalAtts.add(new InternalAttribute(Constants.UNDECLARE_PREFIXES,
				AttributeType.AVT, DefaultDeclaration.OPTIONAL));
		// USE_CHARACTER_MAPS is the one QNAMES attribute, a list of names, while its neighbours
		// are AVTs.
		internalAtts.add(new InternalAttribute(Constants.USE_CHARACTER_MAPS,
				AttributeType.QNAMES, DefaultDeclaration.OPTIONAL));
		internalAtts.add(new InternalAttribute(Constants.OUTPUT_VERSION,
				AttributeType.AVT, DefaultDeclaration.OPTIONAL));
	}

	/**
	 * No namespace information. Should not be used except in test cases. The
	 * use of this constructor does not prevent the namespace information from
	 * being shared among multiple XsltElements
	 */
	public ResultDocument() {
		this(EMPTY_ITERATOR);
	}

	@Override
	public XslVersion getXslVersion() {
		// Reported as XSLT 2.0, matching the other 2.0-only elements in this package such as
		// Sequence and NextMatch.
		return XslVersion.TWO_POINT_ZERO;
	}

}
