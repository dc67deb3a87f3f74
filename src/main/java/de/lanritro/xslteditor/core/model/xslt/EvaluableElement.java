package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.common.CommonActivator;
import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.model.EvaluableNode;
import de.lanritro.xslteditor.core.model.ViewAs;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xpath.NamespaceContext;
import de.lanritro.xslteditor.core.model.xpath.XEXPath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.jaxen.Context;
import org.jaxen.JaxenException;
import org.jaxen.expr.LocationPath;
import org.jaxen.expr.Step;

/**
 * XSLT element that holds one XPath expression. It evaluates the expression against the current
 * nodes of the nearest enclosing EvaluationContext and keeps the matched nodes.
 */
public abstract class EvaluableElement extends Element implements EvaluableNode
{
	protected XEXPath xpath = null;
	/**
	 * Parallel to predicateList: entries are added in pairs, so index i of each list describes the
	 * same matched node.
	 */
	ArrayList<Node> currentNodeList = new ArrayList<Node>();
	ArrayList<Boolean> predicateList = new ArrayList<Boolean>();
	/**
	 * A new element with no expression reports the empty-expression error until an expression is
	 * set.
	 */
	protected String errorMessage = CommonMessages.XPathValidator_EmptyXPathExpression;
	protected String warningMessage;

	// Absolute path of the element whose XPath expression failed to parse,
	// so that the editor can navigate to the node holding the error.
	protected String absolutePath;

	public String getAbsolutePath()
	{
	return absolutePath;
	}

	protected EvaluableElement(QName name, Iterator<?> namespaces)
	{
	super(name, namespaces);
	}

	public XEXPath getXPath()
	{
	return xpath;
	}

	/**
	 * The one parsed expression, or none.
	 */
	public Collection<XEXPath> getXPaths()
	{
	return xpath == null ? Collections.<XEXPath>emptyList() : Collections.singletonList(xpath);
	}

	public boolean isEvaluable()
	{
	return true;
	}

	// Sets the XPath expression and optionally evaluates it right away
	public void setXPath(String xpath, boolean evaluate)
	{
	setXPath(xpath);

	if (evaluate)
		{
		evaluate();
		}
	}

	protected void setXPath(String xpath)
	{
	if (xpath == null)
		{
		assignXPath("");
		this.xpath = null;
		errorMessage = CommonMessages.XPathValidator_EmptyXPathExpression;
		}
	else
		{

		assignXPath(xpath);

		try
			{
			this.xpath = new XEXPath(xpath);
			errorMessage = null;
			}
		catch (JaxenException e)
			{
			this.xpath = null;

			// An empty XPath expression is reported as such instead of
			// the parser's message
			errorMessage = e.getMessage().equals("Unexpected ''") ? CommonMessages.XPathValidator_EmptyXPathExpression : e.getMessage();

			// If an error occurred, getting the absolute path of this
			// element, which will retrieve in which node reside the error
			absolutePath = ViewAs.absoluteXPath(this);
			}
		}
	}

	public ArrayList<Node> getCurrentNodeList()
	{
	return currentNodeList;
	}

	/**
	 * Both lists are rebuilt from scratch. With no parsed expression or no enclosing context they
	 * stay empty, but children are still evaluated.
	 */
	public void evaluate()
	{
	currentNodeList.clear();
	predicateList.clear();

	if (xpath != null && getParentContext() != null)
		{
		// Rebuilt on every evaluation, so prefix resolution follows the current namespaces of this
		// element.
		xpath.setNamespaceContext(new NamespaceContext(this));
		for (Node currentNode : getParentContext().getCurrentNodeList())
			{
			for (LocationPath locationPath : xpath.getLocations())
				{
				try
					{
					Context xpathContext = xpath.getContext(currentNode);

					for (Object node : (List<?>) locationPath.evaluate(xpathContext))
						{
	      	   		// A node matched by several context nodes or location paths is kept once. Its
	      	   		// predicate flag comes from the first path that matched it.
	      	   		if(!currentNodeList.contains(node))
							{
							currentNodeList.add((Node) node);
							if (hasPredicate(locationPath))
								{
							      predicateList.add(true);
								}
							else
								{
								predicateList.add(false);
								}
							}
						}
					}
				catch (JaxenException e)
					{
					// A failing location path is logged and skipped, so the remaining paths and
					// context nodes are still evaluated.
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

	/**
	 * Returns null when no ancestor is an EvaluationContext. The cast requires every
	 * EvaluationContext in the tree to be an EvaluableElement.
	 */
	public EvaluableElement getParentContext()
	{
	for (Node parent = getParent(); parent != null; parent = parent.getParent())
		{
		if (parent instanceof EvaluationContext)
			{
			return (EvaluableElement) parent;
			}
		}

	return null;
	}

	protected abstract void assignXPath(String newXpath);

	public abstract String getStringXPath();

	public String getErrorMessage()
	{
	return errorMessage;
	}

	/**
	 * True as soon as any step of the path carries at least one predicate.
	 */
	public boolean hasPredicate(LocationPath path)
	{
	assert path != null;

	for (Object s : path.getSteps())
		{
		if (((Step) s).getPredicates().size() > 0)
			return true;
		}

	return false;
	}

	public ArrayList<Boolean> getPredicateList()
	{
	return predicateList;
	}

	
	/**
	 * 
	 * @return true if the xpath node set matches relevant XML nodes
	 */
	public boolean isMatchingNodes()
	{
	
		// Reports no match only for a parsed expression with location paths that selected no
		// nodes. An unparsed expression counts as matching.
		if( getXPath()!=null && getXPath().getLocations().size()>0  && getCurrentNodeList().size()==0)
		{
			return false;
		}
		return true;
	}

	/**
	 * Recomputed on every call, so the stored warningMessage reflects the latest evaluation.
	 */
	public String getWarningMessage()
	{
	if (isMatchingNodes())
		{
		warningMessage = null;
		}
	else
		{
		warningMessage = CommonMessages.Marker_warning;
		}
	return warningMessage;
	}

}
