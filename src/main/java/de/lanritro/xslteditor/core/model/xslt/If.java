/*
 * Models an xsl:if element whose test attribute holds its XPath expression, resolved against the
 * nodes of the nearest enclosing evaluation context. Unlike for-each, an empty expression keeps
 * the test attribute with an empty value.
 */
package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.xml.Attribute;

import java.util.Iterator;

import javax.xml.namespace.QName;

public class If extends EvaluableElement
{
	private Attribute test = null;

	public If(QName name, Iterator<?> namespaces)
	{
	super(name, namespaces);
	internalAtts = new QName[] { Constants.TEST };
	}

	public If()
	{
	this(Constants.XSL_IF, EMPTY_ITERATOR);
	}

	@Override
	protected void initInternalAttributes()
	{
	for (Attribute attribute : attributes)
		{
		if (attribute.getName().equals(Constants.TEST))
			{
			test = attribute;
			// Only parses the expression; matching nodes come later from evaluate().
			setXPath(test.getValue(), false);
			}
		}
	}

	@Override
	protected void assignXPath(String newXpath)
	{
	if (test == null)
		{
		test = new Attribute(Constants.TEST, newXpath);
		appendAttribute(test);
		}
	else
		{
		test.setValue(newXpath);
		}
	}

	@Override
	public String getStringXPath()
	{
	return test != null ? test.getValue() : "";
	}
}
