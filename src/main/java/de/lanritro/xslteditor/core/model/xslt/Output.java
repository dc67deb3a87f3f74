/*
 * Models an xsl:output element as a plain element with no expression or extra state.
 */
package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.xslteditor.core.model.xml.Element;

import java.util.Iterator;

import javax.xml.namespace.QName;

public class Output extends Element
{

	public Output(QName name, Iterator<?> namespaces)
	{
	super(name, namespaces);
	}

}
