/*
 * Models an xsl:for-each element whose select attribute holds its XPath expression. Because it is
 * an evaluation context, evaluable descendants resolve their expressions against the nodes this
 * element selects.
 */
package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.xml.Attribute;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.namespace.QName;

public class ForEach extends EvaluableElement implements EvaluationContext
{
	private Attribute select;

	public ForEach(QName name, Iterator<?> namespaces)
	{
	super(name, namespaces);
	internalAtts = new QName[] { Constants.SELECT };
	}

	public ForEach()
	{
	this(Constants.XSL_FOREACH, Collections.EMPTY_LIST.iterator());
	}

	@Override
	protected void initInternalAttributes()
	{
	for (int i = 0; i < attributes.size(); i++)
		{
		Attribute attribute = attributes.get(i);
		if (attribute.getName().equals(Constants.SELECT))
			{
			select = attribute;
			// Only parses the expression; matching nodes are computed later by evaluate().
			setXPath(select.getValue(), false);
			}
		}
	}

	@Override
	protected void assignXPath(String newXpath)
	{
	if (select == null)
		{
		select = new Attribute(Constants.SELECT, newXpath);
		appendAttribute(select);
		}
	else
		{
		select.setValue(newXpath);
		}
	// Checked after the write, so an empty or null value removes the attribute and getStringXPath
	// then returns an empty string.
	if (newXpath == null || newXpath.isEmpty())
		{
		removeAttribute(select);
		select = null;
		}
	}

	@Override
	public String getStringXPath()
	{
	return select != null ? select.getValue() : "";
	}
}
