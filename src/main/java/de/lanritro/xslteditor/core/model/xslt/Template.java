package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.common.CommonActivator;
import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.ViewAs;
import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Node;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.jaxen.Context;
import org.jaxen.JaxenException;
import org.jaxen.expr.LocationPath;

/**
 * Models an xsl:template whose match attribute holds its XPath expression, and serves as the
 * evaluation context for evaluable descendants. It does not read a parent context: setCurrentNode
 * seeds the node list, evaluate replaces it with what the match expression selects, and evaluable
 * children are then evaluated against that list. A template matching "/" takes its children from
 * all descendants supplied by the context.
 */
public class Template extends EvaluableElement implements EvaluationContext
{
	private Attribute match = null;
	private Attribute attName = null;

	public Template(QName name, Iterator<?> namespaces)
	{
	super(name, namespaces);
	internalAtts = new QName[] { Constants.MATCH, Constants.NAME };
	}

	@Override
	protected void rebuildChildren()
	{
	/*
	* If this is a template applied to the document root, then we need to
	 * get all descendants.
	*/
	if (context != null && match != null && "/".equals(match.getValue()))
		{
		children = context.getAllChildren(this, children, true);
		}
	else
		{
		super.rebuildChildren();
		}
	}

	public String getMatch()
	{
	return match != null ? match.getValue() : null;
	}

	public String getAttName()
	{
	return attName != null ? attName.getValue() : null;
	}

	@Override
	protected void initInternalAttributes()
	{
	for (Attribute attribute : attributes)
		{
		if (attribute.getName().equals(Constants.MATCH))
			{
			match = attribute;
			setXPath(match.getValue(), false);
			}
		else if (attribute.getName().equals(Constants.NAME))
			{
			// The name attribute is recorded but takes no part in the XPath expression.
			attName = attribute;
			}
		}
	}

	@Override
	protected void assignXPath(String newXpath)
	{
	if (match == null)
		{
		match = new Attribute(Constants.MATCH, newXpath);
		appendAttribute(match);
		}
	else
		{
		match.setValue(newXpath);
		}
	}

	public void setCurrentNode(Node root)
	{
	// Clearing first means a null root leaves the list empty, so evaluate selects nothing and
	// child contexts see no nodes.
	currentNodeList.clear();

	if (root != null)
		{
		currentNodeList.add(root);
		}

	evaluate();
	}

	// Templates evaluate against their own current nodes instead of a parent context.

	@Override
	public void evaluate()
	{
	// Copied because the loop refills currentNodeList; for example a list seeded with one root
	// becomes the nodes each location path selects from that root.
	ArrayList<Node> nodeList = new ArrayList<Node>(currentNodeList);
	currentNodeList.clear();

	if (getXPath() != null)
		{
		for (Node currentNode : nodeList)
			{
			for (LocationPath locationPath : getXPath().getLocations())
				{
				try
					{
					Context xpathContext = getXPath().getContext(currentNode);

					for (Object node : (List<?>) locationPath.evaluate(xpathContext))
						{
						// Unlike the base evaluate there is no duplicate check and no predicate
						// flag, so a node selected by two location paths is added twice.
						currentNodeList.add((Node) node);
						}
					}
				catch (JaxenException e)
					{
					// keep going, without adding this node
					CommonActivator.logException(e);
					}
				}
			}
		}

	// Then we recursively evaluate the evaluable children
	for (EvaluableElement eval : ViewAs.evaluableChildren(this))
		{
		eval.evaluate();
		}
	}

	@Override
	public String getStringXPath()
	{
	return match != null ? match.getValue() : "";
	}

	public static Template createRootTemplate()
	{
	Template template = new Template(Constants.XSL_TEMPLATE, EMPTY_ITERATOR);
	template.appendAttribute(new Attribute(Constants.MATCH, "/"));
	return template;
	}
}
