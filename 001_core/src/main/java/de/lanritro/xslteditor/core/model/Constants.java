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
	public static final String XE_PREFIX	= "xe";
	public static final QName  XE_ROOT_ELM = new QName(XE_NS_URI, "root", XE_PREFIX);
	public static final QName  XE_NAMESPACES_ELM = new QName(XE_NS_URI, "namespaces", XE_PREFIX);
	public static final QName  XE_ATTRIBUTES_ELM = new QName(XE_NS_URI, "attributes", XE_PREFIX);
	
	public static final String XSLT_NS_URI	= "http://www.w3.org/1999/XSL/Transform";
	public static final String XSD_NS_URI	= "http://www.w3.org/2001/XMLSchema";
	
	public static final QName EMPTY_NAME	= new QName("");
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
	 * These names carry no namespace, because XSLT attributes such as select or test are
	 * unqualified.
	 */
	public static final QName NAME			= new QName("name");
	public static final QName NAMESPACE	= new QName("namespace");
	public static final QName SELECT		= new QName("select");
	public static final QName TEST			= new QName("test");
	public static final QName MATCH			= new QName("match");
	public static final QName VERSION		= new QName("version");
	
	public static final String XE_TARGET	= "xe.target";
	public static final String XE_TARGET_PIPELINE	= "xe.target.pipeline";
	public static final String XE_SOURCE_PIPELINE	= "xe.source.pipeline";
	public static final String XE_SOURCE			= "xe.source";
}
