/*
 * Models an xsl:value-of element, a leaf node whose select attribute holds its XPath expression,
 * resolved against the nearest enclosing evaluation context. The select attribute is created on
 * first assignment and removed again once the expression is set to empty or null.
 */
package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.LeafNode;

import java.util.Iterator;

import javax.xml.namespace.QName;

public class ValueOf extends EvaluableElement implements LeafNode
{
	private Attribute select;

	public ValueOf(QName name, Iterator<?> namespaces)
	{
	super(name, namespaces);
	this.internalAtts = new QName[] { Constants.SELECT };
	}

	public ValueOf()
	{
	this(Constants.XSL_VALUEOF, EMPTY_ITERATOR);
	}

	/**
	 * Returns an empty string rather than null after select has been removed.
	 */
	public String getSelect()
	{
	return select != null ? select.getValue() : "";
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
	// Checked after the write, so an empty value ends with no select attribute and a null field,
	// and the next assignment creates a new one.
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
