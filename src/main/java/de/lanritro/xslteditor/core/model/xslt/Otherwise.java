/*
 * Models an xsl:otherwise element that carries no XPath expression; the no-argument constructor
 * supplies the standard name and no namespaces.
 */
package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.xml.Element;

import java.util.Iterator;

import javax.xml.namespace.QName;

public class Otherwise extends Element
{

	public Otherwise(QName name, Iterator<?> namespaces)
	{
	super(name, namespaces);
	}

	public Otherwise()
	{
	this(Constants.XSL_OTHERWISE, EMPTY_ITERATOR);
	}
}
