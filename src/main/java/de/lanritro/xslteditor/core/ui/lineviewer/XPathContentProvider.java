/*
 * Static helpers that walk the XML node model for XPath context selection. They list evaluable
 * children, flatten them in depth-first order, find the nearest evaluable or evaluation-context
 * ancestor, test whether evaluable descendants exist, and collect top-level templates. The walks
 * rely only on Node.getParent and getChildren, with ViewAs.evaluableChildren deciding what counts
 * as an evaluable child.
 */
package de.lanritro.xslteditor.core.ui.lineviewer;

import de.lanritro.xslteditor.core.model.ViewAs;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xslt.Doc;
import de.lanritro.xslteditor.core.model.xslt.EvaluableElement;
import de.lanritro.xslteditor.core.model.xslt.EvaluationContext;
import de.lanritro.xslteditor.core.model.xslt.Template;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/** Content provider of the TreeViewer displaying possible context nodes for the XPath expression to edit
 */
public class XPathContentProvider
{

	public static List<EvaluableElement> getChildren( Node parent )
	{
		return ViewAs.evaluableChildren(parent);
	}

	public static List<EvaluableElement> getContextChildren( Node parent )
	{
		// The result is in pre-order: each element is followed by its own evaluable descendants
		// before its next sibling.
		List<EvaluableElement> children = new LinkedList<EvaluableElement>();
		addEvaluables(parent,children);
		return children;
	}

	private static void addEvaluables( Node parent, List<EvaluableElement> children )
	{
		for ( EvaluableElement e : ViewAs.evaluableChildren(parent) )
		{
			// an evaluation context is added, but its children are not descended into
			if ( e instanceof EvaluationContext )
				children.add( e );
			else
			{
				children.add( e );
				addEvaluables( e, children);
			}
		}
	}

	/**
	 * 返回上一层元素element（得到的结果为EvaluableElement）
	 * 
	 * @param element
	 * Node
	 */
	public static EvaluableElement getParent( Node element )
	{
		// Starts at the parent, so the element itself is never returned; the result is null when
		// no ancestor is evaluable.
		Node parent = element.getParent();
		while ( parent!=null && !(parent instanceof EvaluableElement) )
			parent = parent.getParent();
		return (EvaluableElement)parent;
	}

	public static EvaluationContext getParentEvaluationContext( Node element )
	{
		// Same upward walk as getParent, stopping at evaluation contexts; the result is null when
		// none is found.
		Node parent = element.getParent();
		while ( parent!=null && !(parent instanceof EvaluationContext) )
			parent = parent.getParent();
		return (EvaluationContext)parent;
	}

	public static boolean hasChildren( EvaluableElement element )
	{
		// Searches the whole subtree, so an evaluable nested under non-evaluable nodes still
		// counts.
		for ( Node child : element.getChildren() )
			if ( XPathContentProvider.isOrContainsEvaluable(child) )
				return true;
		return false;
	}

	private static boolean isOrContainsEvaluable( Node node )
	{
		if ( node instanceof EvaluableElement )
			return true;
		for ( Node child : node.getChildren() )
			if ( XPathContentProvider.isOrContainsEvaluable(child) )
				return true;
		return false;
	}

	public static List<Template> getTemplates( Doc doc )
	{
		List<Template> templates = new ArrayList<Template>();
		Element element = doc.getRootElement();
		// Only direct children of the root element are checked; nested templates are not
		// collected.
		for ( Node node : element.getChildren() )
			if ( node instanceof Template )
				templates.add( (Template)node );
		return templates;
	}

}
