package de.lanritro.xslteditor.core.model;

/**
 * This enum specifies the different roles a documents can have
 *
 */
public enum DocType {
	/**
	 * Role of a document: XSLT stylesheet, XML Schema, XML data or non-XML content.
	 */
	XSLT, XSD, XML, NON_XML;
}
