/*
 * Models the xsl:stylesheet root element, with version as its internal attribute, and builds the
 * skeleton of a new stylesheet.
 */
package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Namespace;
import de.lanritro.xslteditor.core.model.xml.Text;

import java.util.Iterator;

import javax.xml.namespace.QName;

public class Stylesheet extends Element
{
	public Stylesheet(QName name, Iterator<?> namespaces)
	{
	super(name, namespaces);
	internalAtts = new QName[] { Constants.VERSION };
	}

	/**
	 * Builds the smallest usable stylesheet: the xsl prefix bound to the XSLT namespace, version
	 * 1.0, and one root template set between whitespace text nodes.
	 */
	public static Stylesheet createEmptyStylesheet()
	{
	Stylesheet stylesheet = new Stylesheet(Constants.XSL_STYLESHEET, EMPTY_ITERATOR);
	stylesheet.appendNamespace(new Namespace("xsl", "http://www.w3.org/1999/XSL/Transform"));
	stylesheet.appendAttribute(new Attribute(Constants.VERSION, "1.0"));
	stylesheet.appendChild(new Text("\n\t", true, true, false));
	stylesheet.appendChild(Template.createRootTemplate());
	stylesheet.appendChild(new Text("\n", true, true, false));
	return stylesheet;
	}
}
