/*
 * Holds the names that the model matches node names against and writes out: wrapper names in the
 * xe namespace that StringProcessor uses when turning node lists into text and back, XSLT element
 * names, unqualified attribute names and four plain string keys. Fields of an interface are
 * implicitly public, static and final, so every entry is one shared instance. QName.equals
 * compares only namespace URI and local part, never the prefix, so a parsed element named xe:root
 * matches XE_ROOT_ELM under any prefix bound to the xe URI.
 */
package de.lanritro.xslteditor.core.model;

import javax.xml.namespace.QName;

/**
 * Names shared by the model: XE wrapper elements, XSLT elements and unqualified attribute names.
 */
public interface Constants {
	/**
	 * Namespace of the wrapper elements that StringProcessor writes around serialised nodes and
	 * strips again when parsing them back.
	 */
	public static final String XE_NS_URI	= "http://lanritro.de/xe";
	/**
	 * The prefix given to all three wrapper names below. writeNodes reads it back through
	 * XE_ROOT_ELM.getPrefix() to declare the xe namespace on the anchor element.
	 */
	public static final String XE_PREFIX	= "xe";
	/**
	 * The anchor that writeNodes opens before any content and closes last. Its start tag carries
	 * every namespace collected from the written nodes. parseDocumentFragment recognises it by
	 * this name, returns its non-xe declarations as namespace nodes and unwraps its children.
	 */
	public static final QName  XE_ROOT_ELM = new QName(XE_NS_URI, "root", XE_PREFIX);
	/**
	 * Wraps namespace nodes that are written as standalone items. Their declarations sit on this
	 * element's start tag, and parseInternalDocumentFragment returns them as namespace nodes
	 * again.
	 */
	public static final QName  XE_NAMESPACES_ELM = new QName(XE_NS_URI, "namespaces", XE_PREFIX);
	/**
	 * Wraps standalone attribute nodes so that they have an element to sit on.
	 * parseInternalDocumentFragment returns this element's attributes instead of the element
	 * itself.
	 */
	public static final QName  XE_ATTRIBUTES_ELM = new QName(XE_NS_URI, "attributes", XE_PREFIX);
	
	/**
	 * The same URI also appears as a literal xmlns:xsl declaration in
	 * StringProcessor.parseElement(String), so both places must change together.
	 */
	public static final String XSLT_NS_URI	= "http://www.w3.org/1999/XSL/Transform";
	public static final String XSD_NS_URI	= "http://www.w3.org/2001/XMLSchema";
	
	public static final QName EMPTY_NAME	= new QName("");
	/**
	 * The two-argument constructor leaves the prefix empty. Since equals ignores prefixes, an
	 * element written as xsl:element or under any other prefix bound to the XSLT URI still
	 * matches.
	 */
	public static final QName XSL_ELEMENT	= new QName(XSLT_NS_URI, "element");
	public static final QName XSL_ATTRIBUTE	= new QName(XSLT_NS_URI, "attribute");
	public static final QName XSL_OTHERWISE	= new QName(XSLT_NS_URI, "otherwise");
	public static final QName XSL_WHEN		= new QName(XSLT_NS_URI, "when");

	public static final QName XSL_OUTPUT	= new QName(XSLT_NS_URI, "output");
	public static final QName XSL_TEMPLATE	= new QName(XSLT_NS_URI, "template");
	/**
	 * XSLT allows either stylesheet or transform as the root element name, so both are kept.
	 */
	public static final QName XSL_STYLESHEET= new QName(XSLT_NS_URI, "stylesheet");
	public static final QName XSL_TRANSFORM	= new QName(XSLT_NS_URI, "transform");
	public static final QName XSL_CHOOSE		= new QName(XSLT_NS_URI, "choose");
	public static final QName XSL_IF		= new QName(XSLT_NS_URI, "if");
	public static final QName XSL_FOREACH	= new QName(XSLT_NS_URI, "for-each");
	public static final QName XSL_COPYOF	= new QName(XSLT_NS_URI, "copy-of");
	public static final QName XSL_VALUEOF	= new QName(XSLT_NS_URI, "value-of");
	public static final QName XSL_VARIABLE	= new QName(XSLT_NS_URI, "variable");

	/**
	 * XSLT 2.0 elements. XSL_FOR_EACH and XSL_VALUE_OF are second names for XSL_FOREACH and
	 * XSL_VALUEOF.
	 */
	public static final QName XSL_ANALYZE_STRING	= new QName(XSLT_NS_URI, "analyze-string");
	public static final QName XSL_APPLY_IMPORTS	= new QName(XSLT_NS_URI, "apply-imports");
	public static final QName XSL_APPLY_TEMPLATES	= new QName(XSLT_NS_URI, "apply-templates");
	public static final QName XSL_ATTRIBUTE_SET	= new QName(XSLT_NS_URI, "attribute-set");
	public static final QName XSL_CALL_TEMPLATE	= new QName(XSLT_NS_URI, "call-template");
	public static final QName XSL_CHARACTER_MAP	= new QName(XSLT_NS_URI, "character-map");
	public static final QName XSL_COMMENT	= new QName(XSLT_NS_URI, "comment");
	public static final QName XSL_COPY	= new QName(XSLT_NS_URI, "copy");
	public static final QName XSL_DECIMAL_FORMAT	= new QName(XSLT_NS_URI, "decimal-format");
	public static final QName XSL_DOCUMENT	= new QName(XSLT_NS_URI, "document");
	public static final QName XSL_FALLBACK	= new QName(XSLT_NS_URI, "fallback");
	/**
	 * This is the very same object as XSL_FOREACH, so both == and equals hold between them. A map
	 * keyed by both names therefore keeps a single entry.
	 */
	public static final QName XSL_FOR_EACH	= XSL_FOREACH;
	public static final QName XSL_FOR_EACH_GROUP	= new QName(XSLT_NS_URI, "for-each-group");
	public static final QName XSL_FUNCTION	= new QName(XSLT_NS_URI, "function");
	public static final QName XSL_IMPORT	= new QName(XSLT_NS_URI, "import");
	public static final QName XSL_IMPORT_SCHEMA	= new QName(XSLT_NS_URI, "import-schema");
	public static final QName XSL_INCLUDE	= new QName(XSLT_NS_URI, "include");
	public static final QName XSL_KEY	= new QName(XSLT_NS_URI, "key");
	public static final QName XSL_MATCHING_SUBSTRING	= new QName(XSLT_NS_URI, "matching-substring");
	public static final QName XSL_MESSAGE	= new QName(XSLT_NS_URI, "message");
	/**
	 * This name carries the XSLT namespace and therefore never equals NAMESPACE below, which has
	 * none. One matches the xsl:namespace element, the other a namespace attribute.
	 */
	public static final QName XSL_NAMESPACE	= new QName(XSLT_NS_URI, "namespace");
	public static final QName XSL_NAMESPACE_ALIAS	= new QName(XSLT_NS_URI, "namespace-alias");
	public static final QName XSL_NEXT_MATCH	= new QName(XSLT_NS_URI, "next-match");
	public static final QName XSL_NON_MATCHING_SUBSTRING	= new QName(XSLT_NS_URI, "non-matching-substring");
	public static final QName XSL_NUMBER	= new QName(XSLT_NS_URI, "number");
	public static final QName XSL_OUTPUT_CHARACTER	= new QName(XSLT_NS_URI, "output-character");
	public static final QName XSL_PARAM	= new QName(XSLT_NS_URI, "param");
	public static final QName XSL_PERFORM_SORT	= new QName(XSLT_NS_URI, "perform-sort");
	public static final QName XSL_PRESERVE_SPACE	= new QName(XSLT_NS_URI, "preserve-space");
	public static final QName XSL_PROCESSING_INSTRUCTION	= new QName(XSLT_NS_URI, "processing-instruction");
	public static final QName XSL_RESULT_DOCUMENT	= new QName(XSLT_NS_URI, "result-document");
	public static final QName XSL_SEQUENCE	= new QName(XSLT_NS_URI, "sequence");
	public static final QName XSL_SORT	= new QName(XSLT_NS_URI, "sort");
	public static final QName XSL_STRIP_SPACE	= new QName(XSLT_NS_URI, "strip-space");
	public static final QName XSL_TEXT	= new QName(XSLT_NS_URI, "text");
	/**
	 * This is the same instance as XSL_VALUEOF, so comparisons against either name give identical
	 * results.
	 */
	public static final QName XSL_VALUE_OF	= XSL_VALUEOF;
	public static final QName XSL_WITH_PARAM	= new QName(XSLT_NS_URI, "with-param");

	/**
	 * These names carry no namespace, because XSLT attributes such as select or test are
	 * unqualified.
	 */
	public static final QName NAME			= new QName("name");
	/**
	 * This name has no namespace, so it matches an attribute called namespace, for example on
	 * xsl:element. It does not match the XSLT element of the same local name.
	 */
	public static final QName NAMESPACE	= new QName("namespace");
	public static final QName SELECT		= new QName("select");
	public static final QName TEST			= new QName("test");
	public static final QName MATCH			= new QName("match");
	public static final QName VERSION		= new QName("version");

	/**
	 * Unqualified attribute names of the XSLT 2.0 elements. The decimal-format attribute NaN is
	 * case-sensitive.
	 */
	public static final QName AS	= new QName("as");
	public static final QName BYTE_ORDER_MARK	= new QName("byte-order-mark");
	public static final QName CASE_ORDER	= new QName("case-order");
	public static final QName CDATA_SECTION_ELEMENTS	= new QName("cdata-section-elements");
	public static final QName CHARACTER	= new QName("character");
	public static final QName COLLATION	= new QName("collation");
	public static final QName COPY_NAMESPACES	= new QName("copy-namespaces");
	public static final QName COUNT	= new QName("count");
	public static final QName DATA_TYPE	= new QName("data-type");
	public static final QName DECIMAL_SEPARATOR	= new QName("decimal-separator");
	public static final QName DEFAULT_VALIDATION	= new QName("default-validation");
	public static final QName DIGIT	= new QName("digit");
	public static final QName DOCTYPE_PUBLIC	= new QName("doctype-public");
	public static final QName DOCTYPE_SYSTEM	= new QName("doctype-system");
	public static final QName ELEMENTS	= new QName("elements");
	public static final QName ENCODING	= new QName("encoding");
	public static final QName ESCAPE_URI_ATTRIBUTES	= new QName("escape-uri-attributes");
	public static final QName FLAGS	= new QName("flags");
	public static final QName FORMAT	= new QName("format");
	public static final QName FROM	= new QName("from");
	public static final QName GROUPING_SEPARATOR	= new QName("grouping-separator");
	public static final QName GROUPING_SIZE	= new QName("grouping-size");
	public static final QName GROUP_ADJACENT	= new QName("group-adjacent");
	public static final QName GROUP_BY	= new QName("group-by");
	public static final QName GROUP_ENDING_WITH	= new QName("group-ending-with");
	public static final QName GROUP_STARTING_WITH	= new QName("group-starting-with");
	public static final QName HREF	= new QName("href");
	public static final QName ID	= new QName("id");
	public static final QName INCLUDE_CONTENT_TYPE	= new QName("include-content-type");
	public static final QName INDENT	= new QName("indent");
	public static final QName INFINITY	= new QName("infinity");
	public static final QName INHERIT_NAMESPACES	= new QName("inherit-namespaces");
	public static final QName INPUT_TYPE_ANNOTATIONS	= new QName("input-type-annotations");
	public static final QName LANG	= new QName("lang");
	public static final QName LETTER_VALUE	= new QName("letter-value");
	public static final QName LEVEL	= new QName("level");
	public static final QName MEDIA_TYPE	= new QName("media-type");
	public static final QName METHOD	= new QName("method");
	public static final QName MINUS_SIGN	= new QName("minus-sign");
	public static final QName MODE	= new QName("mode");
	public static final QName NAN	= new QName("NaN");
	public static final QName NORMALIZATION_FORM	= new QName("normalization-form");
	public static final QName OMIT_XML_DECLARATION	= new QName("omit-xml-declaration");
	public static final QName ORDER	= new QName("order");
	public static final QName ORDINAL	= new QName("ordinal");
	public static final QName OUTPUT_VERSION	= new QName("output-version");
	public static final QName OVERRIDE	= new QName("override");
	public static final QName PATTERN_SEPARATOR	= new QName("pattern-separator");
	public static final QName PERCENT	= new QName("percent");
	public static final QName PER_MILLE	= new QName("per-mille");
	public static final QName REGEX	= new QName("regex");
	public static final QName REQUIRED	= new QName("required");
	public static final QName RESULT_PREFIX	= new QName("result-prefix");
	public static final QName SCHEMA_LOCATION	= new QName("schema-location");
	public static final QName STABLE	= new QName("stable");
	public static final QName STANDALONE	= new QName("standalone");
	public static final QName STRING	= new QName("string");
	public static final QName STYLESHEET_PREFIX	= new QName("stylesheet-prefix");
	public static final QName TERMINATE	= new QName("terminate");
	public static final QName TUNNEL	= new QName("tunnel");
	public static final QName TYPE	= new QName("type");
	public static final QName UNDECLARE_PREFIXES	= new QName("undeclare-prefixes");
	public static final QName USE	= new QName("use");
	public static final QName USE_ATTRIBUTE_SETS	= new QName("use-attribute-sets");
	public static final QName USE_CHARACTER_MAPS	= new QName("use-character-maps");
	public static final QName VALIDATION	= new QName("validation");
	public static final QName VALUE	= new QName("value");
	public static final QName ZERO_DIGIT	= new QName("zero-digit");
	
	/**
	 * Unlike every entry above, these four are plain strings, not QName values. They cannot stand
	 * in for a node name in an equals check against getName().
	 */
	public static final String XE_TARGET	= "xe.target";
	public static final String XE_TARGET_PIPELINE	= "xe.target.pipeline";
	public static final String XE_SOURCE_PIPELINE	= "xe.source.pipeline";
	public static final String XE_SOURCE			= "xe.source";
}
