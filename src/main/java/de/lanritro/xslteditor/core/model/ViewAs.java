package de.lanritro.xslteditor.core.model;

import de.lanritro.xslteditor.core.model.xml.Document;
import de.lanritro.xslteditor.core.model.xml.Namespace;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xslt.Attribute;
import de.lanritro.xslteditor.core.model.xslt.Doc;
import de.lanritro.xslteditor.core.model.xslt.Element;
import de.lanritro.xslteditor.core.model.xslt.EvaluableElement;
import de.lanritro.xslteditor.core.model.xslt.Stylesheet;
import de.lanritro.xslteditor.core.operations.Executor;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * This class converts the underlying XML tree (which is syntactically correct) 
 * into a more logical tree (by moving around different nodes).
 * Separation (or better combining) between XML and XSLT is the
 * absolute strong point of this model.  
 * 
 */
public class ViewAs {
	/**
	 * Returns the logical children for a given {@parent pre} node.
	 * @param parent a node {@link pre} != null
	 * @return a list of all children, the order is the same as in the XML tree
	 * {@pos} result != null
	 */
	public static final List<Node> logicalChildren(Node parent) {
		List<Node> res = new ArrayList<Node>();
		// XSLT model elements and attributes are not expanded. Their single logical child is the
		// view returned by asElement() or asAttribute().
		if (parent instanceof Element) {
			res.add(((Element)parent).asElement());
		} else if (parent instanceof Attribute) {
			res.add(((Attribute)parent).asAttribute());
		} else {					
			// The comment is not a statement, so this if governs only the namespace check below.
			// Attributes come first in the result, and only for an xml element outside the XSL
			// namespace.
			if (parent instanceof de.lanritro.xslteditor.core.model.xml.Element)
			// external namespace (internal XSL is handled separately!)
			if (!parent.getName().getNamespaceURI().equals(
					"http://www.w3.org/1999/XSL/Transform"))
				res.addAll(((de.lanritro.xslteditor.core.model.xml.Element)parent).getAttributes());
			// Only element children are taken; text, comments and processing instructions are
			// dropped. An XSL-namespace child is replaced in place by its own logical children,
			// recursively, so nested XSL instructions are flattened in document order and their
			// attributes never appear.
			for (Node child : parent.getChildren()) {			
				if (child instanceof de.lanritro.xslteditor.core.model.xml.Element) {
					de.lanritro.xslteditor.core.model.xml.Element childElement =
						(de.lanritro.xslteditor.core.model.xml.Element)child; 
					// integrate de.lanritro.xslteditor.core.model.xslt namespace
					if (childElement.getName().getNamespaceURI().equals(
							"http://www.w3.org/1999/XSL/Transform"))
						res.addAll(logicalChildren(childElement));
					else res.add(child);			
				}
			}						
		}
		return res;
	}
	/**
	 * Returns the logical children for a given {@parent pre} node.
	 * @param parent a node {@link pre} != null
	 * @param virtualAttributes list of attributes to use for an element
	 * outside the XSL namespace
	 * @return a list of all children, the order is the same as in the XML tree
	 * {@pos} result != null
	 */
	public static final List<Node> logicalChildren(Node parent,
			List<de.lanritro.xslteditor.core.model.xml.Attribute> virtualAttributes) {
		List<Node> res = new ArrayList<Node>();
		// Same walk as the overload above, but the attribute list comes from the caller. It is
		// used only when parent is an xml element outside the XSL namespace and is ignored for
		// XSLT model parents.
		if (parent instanceof Element) {
			res.add(((Element)parent).asElement());
		} else if (parent instanceof Attribute) {
			res.add(((Attribute)parent).asAttribute());
		} else {					
			if (parent instanceof de.lanritro.xslteditor.core.model.xml.Element) {
				// external namespace (internal XSL is handled separately!)
				if (!parent.getName().getNamespaceURI().equals(
						"http://www.w3.org/1999/XSL/Transform"))
					res.addAll(virtualAttributes);
			}
			for (Node child : parent.getChildren()) {			
				if (child instanceof de.lanritro.xslteditor.core.model.xml.Element) {
					de.lanritro.xslteditor.core.model.xml.Element childElement =
						(de.lanritro.xslteditor.core.model.xml.Element)child; 
					// integrate de.lanritro.xslteditor.core.model.xslt namespace
					if (childElement.getName().getNamespaceURI().equals(
							"http://www.w3.org/1999/XSL/Transform"))
						res.addAll(logicalChildren(childElement, childElement.getAttributes()));
					else res.add(child);			
				}
			}						
		}
		return res;
	}	
	/**
	 * Finds parent of a tree i.e. the parent of the currently
	 * pointed node must not belong the XSLT namespace.
	 * @param node actual node, the parent should be searched for {@link pre} != null
	 * @return the parent of the {@link node} 
	 * {@link pos} result == null || !result.isXSLT() || result is the root template
	 */
	public static final de.lanritro.xslteditor.core.model.xml.Element 
		logicalParent(Node node) {
		// A node whose parent is null or not an xml element, such as the document, has no logical
		// parent.
		if (!(node.getParent() instanceof de.lanritro.xslteditor.core.model.xml.Element)) return null;
		de.lanritro.xslteditor.core.model.xml.Element res = 
			(de.lanritro.xslteditor.core.model.xml.Element)node.getParent();
		// Climbs past XSL-namespace ancestors. The root template of a Doc is returned even though
		// it is XSLT. Otherwise the result is null when only XSL elements lie above, up to a
		// non-element.
		while (res != null && res.isXSLT()) {
			// stop at the root template of the document
			 if (node.getOwnerDocument() instanceof Doc &&
				((Doc)node.getOwnerDocument()).getRootTemplate() == res)
				 return res;
			// get parent
			if (res.getParent() instanceof de.lanritro.xslteditor.core.model.xml.Element) 
				res = (de.lanritro.xslteditor.core.model.xml.Element)res.getParent();
			else res = null;
		} 
		return res;
	}		
	/**
	 * Returns all children which are evaluable.
	 * @param parent the node for which the evaluable children should be found
	 * {@link pre} != null
	 * @return the list of all children that are evaluable
	 * {@link pos} result != null
	 */
	public static final List<EvaluableElement> evaluableChildren(Node parent) {
		// The parent itself is never added, even when it is evaluable.
		List<EvaluableElement> res = new ArrayList<EvaluableElement>();
		for (Node node : parent.getChildren())
			findEvaluables(node, res);			
		return res;
	}
	/**
	 * Implementation of {@link #evaluableChildren(Node)}
	 * @see #evaluableChildren(Node)
	 */
	public static final void findEvaluables(Node node, List<EvaluableElement> res) {
		// Descent stops at the first evaluable node on each path, so evaluables nested inside
		// another evaluable are not collected. Results come in depth-first document order.
		if (!(node instanceof EvaluableElement))
			for (Node child : node.getChildren()) 
				findEvaluables(child, res);			
		else res.add((EvaluableElement)node);
	}
	/**
	 * Returns the schema AbsoluteXPath expression for the {@link e} node.
	 * @param e element for which the AbsoluteXPath expression should be found
	 * {@link pre} != null
	 * @return the AbsoluteXPath expression i.e. and expression that unambigously
	 * points to the node in the XML tree, or <code>null</code> if the element
	 * has no parent or is not among its parent's children
	 */
	public static final String absoluteXPath(de.lanritro.xslteditor.core.model.xml.Element e) {
		int count = 0;
		if (e.getParent() != null) {
			List<Node> children = e.getParent().getChildren();
			boolean found = false;
			for (Node child : children) {
				// Counts earlier siblings with the same qualified name plus e itself, giving a
				// 1-based index. For siblings a, b, a with e as the second a, count is 2 and the
				// step is /a[2].
				if (e.getName().equals(child.getName())) count++;
				if (child == e) {
					found = true;
					break;
				}
			}
			// e is not among its parent's children, so no path can be built.
			if (!found) return null;
			StringBuilder absoluteName = new StringBuilder();
			absoluteName.append('/');
			Namespace ns = e.getNamespace(e.getName().getNamespaceURI());
			// The prefix comes from the namespace in scope for e's URI. With no such namespace or
			// an empty prefix, only the local name is written.
			if (ns != null && !ns.getPrefix().isEmpty()) {
				absoluteName.append(ns.getPrefix());
				absoluteName.append(':');
			}
			absoluteName.append(e.getName().getLocalPart()); 
			absoluteName.append('[');
			absoluteName.append(count);
			absoluteName.append(']');
			// Recursion ends at a Doc parent. Any other parent is cast to an xml Element and its
			// path prepended, e.g. /root[1]/a[2].
			if (e.getParent() != null && !(e.getParent() instanceof Doc))
				return absoluteXPath((de.lanritro.xslteditor.core.model.xml.Element)e.getParent()) +
					absoluteName;
			else return absoluteName.toString();
		}
		return null;
	}
	/**
	 * Returns the schema AbsoluteXPath expression for the {@link a} node.
	 * @param a attribute for which the AbsoluteXPath expression should be found
	 * {@link pre} != null
	 * @return the AbsoluteXPath expression i.e. and expression that unambigously
	 * points to the node in the XML tree 
	 */	
	public static final String absolutePosition(de.lanritro.xslteditor.core.model.xml.Attribute a) {
		return absolutePosition((de.lanritro.xslteditor.core.model.xml.Element)a.getParent()) +
			"/@" + a.getName().getLocalPart();
	}
	/**
	 * Returns the schema AbsolutePosition expression for the {@link e} node.
	 * For example "/*[1]/*[1]" for "/ChildOfDoc[1]/ChildOfChildOfDoc[1]"  
	 * @param e element for which the absolutePosition expression should be found
	 * {@link pre} != null
	 * @return the absolutePosition expression i.e. and expression that unambigously
	 * points to the node in the XML tree, or <code>null</code> if the element
	 * has no parent or is not among its parent's children
	 */	
	public static final String absolutePosition(de.lanritro.xslteditor.core.model.xml.Element e) {
		int count = 0;
		if (e.getParent() != null) {
			List<Node> children = e.getParent().getChildren();
			boolean found = false;
			for (Node child : children) {
				if (child instanceof de.lanritro.xslteditor.core.model.xml.Element) count++;
				if (child == e) {
					found = true;
					break;
				}
			}
			if (!found) return null;
			StringBuilder absoluteName = new StringBuilder();
			absoluteName.append("/*[");
			absoluteName.append(count);
			absoluteName.append(']');
			// As in absoluteXPath, a Doc parent ends the recursion.
			if (e.getParent() != null && !(e.getParent() instanceof Doc))
				return absolutePosition((de.lanritro.xslteditor.core.model.xml.Element)e.getParent()) +
					absoluteName;
			else return absoluteName.toString();
		}
		return null;
	}	
	/**
	 * Finds the logical tree roots from a given {@link nodes} array.
	 * The root elements are all those nodes which are actually root elements
	 * of a subtree within the tree i.e. the statement
	 * <code>return!result.contains(result.getParent())</code> must not apply
	 * for one of the roots. The stylesheet node and virtual nodes are skipped.
	 * @param nodes the nodes for which the branch roots should be found
	 * {@link pre} !=null
	 * @return the array of all branch roots
	 * {@link pos} result != null
	 */
	public static final List<Node> independentBranchRoots(Node ... nodes) {
		ArrayList<Node> res = new ArrayList<Node>();
		// Stylesheet and virtual nodes are dropped before the ancestor test and never enter res,
		// so their descendants can still become roots.
		for (Node node : nodes) {
			// skip the stylesheet node
			if (node instanceof Stylesheet) continue;
			// these are just virtual nodes 
			if (node.isVirtual()) continue;
			// we don't disinguish independent branches within the same subtree
			if (containsAncestor(res, node)) continue;
			// nothing has matched so far so its as independent branch root
			res.add(node);
		}
		return res;
	}
	/**
	 * Does exactly the same as {@link independentBranchRoots(Node ... )},
	 * thus look there for more information. The only but significant difference
	 * is that this method does not skip the stylesheet node or virtual nodes.
	 * @param nodes the nodes for which the branch roots should be found
	 * {@link pre} !=null
	 * @return the array of all branch roots
	 * {@link pos} result != null
	 */
	public static final List<Node> independentBranchRootsIncludingStylesheet(Node ... nodes) {
		ArrayList<Node> res = new ArrayList<Node>();
		// Only ancestors already in res are checked, so a node is dropped when one of its
		// ancestors was accepted earlier in the loop.
		for (Node node : nodes) {
			// we don't disinguish independent branches within the same subtree
			if (containsAncestor(res, node)) continue;
			// nothing has matched so far so its as independent branch root
			res.add(node);
		}
		return res;
	}	
	/**
	 * Finds out whether the given {@link nodes} list contains an ancestor
	 * of the given {@link node} (the document node is not considered).
	 * @param nodes the node list the elements of which should be checked
	 * {@link pre} != null
	 * @param node the node the ancestors of which should be checked
	 * {@link pre} != null
	 * @return <code>true</code> if the list contains an ancestor of the current
	 * {@link node} node, otherwise <code>false</code>
	 * {@link pos} still nothing happened
	 */
	private static final boolean containsAncestor(List<Node> nodes, Node node) {
		Node parent = node.getParent();
		// The Document node ends the climb and is never looked up in the list. Recursion depth
		// equals the node's depth in the tree.
		if (parent == null || parent instanceof Document) return false;
		else if (!nodes.contains(parent) && !containsAncestor(nodes, parent)) return false;
		else return true;
	}
	/**
	 * Finds the common ancestor element of two or more {@link nodes}.
	 * @parent nodes the nodes for which we should find an Ancestor
	 * {@link pre} != null && nodes.length >= 1
	 * @return the common ancestor of the given nodes array or {@link null}
	 * {@pos} result == null || result is an ancestor-or-self of every node
	 */
	public static final Node commonAncestor(Node ... nodes) {
		// An empty array throws here. The first pass compares nodes[0] with itself and keeps it.
		// Once res is null it stays null, since a null node yields an empty path.
		Node res = nodes[0];
		for (Node node : nodes)
			res = findCommonAncestor(res, node);
		return res;
	}
	/**
	 * Finds the first common ancestor of the given {@link nodeA} and {@link nodeB}
	 * node. For example:
	 * <br>
	 * <ul>
	 *  <li>
	 *  	nodeA = /someDeepPath/*[0]/* and 
	 *  	nodeB = /someDeepPath/*[0], then
	 *  	the common ancestor looks like /someDeepPath/*[0]
	 *  </li>
	 *  <li>
	 *  	nodeA = /someDeepPath/*[0]/* and 
	 *  	nodeB = /someDeepPath/* then
	 *  	the common ancestor looks like /someDeepPath/*
	 *  </li>	
	 *  <li>
	 *  	nodeA = /someDeepPath/* and 
	 *  	nodeB = /someDeepPath/* then
	 *  	the common ancestor looks like /someDeepPath/*
	 *  </li>	
	 * </ul>
	 * @param nodeA the first node, the first ancestor should be found for
	 * {@link pre} != null
	 * @param nodeB the second node, the first ancestor should be found for
	 * {@link pre} != null
	 * @return the common ancestor-or-self for the two nodes or {@link null}
	 * if they share no ancestor
	 */
	private static final Node findCommonAncestor(Node nodeA, Node nodeB) {
		// Both paths start at the root, so the last index holding the same object in both is the
		// deepest shared ancestor. Paths doc, r, x, y and doc, r, z give r. Nodes from different
		// trees give null.
		Node[] listA = asNodePath(nodeA);
		Node[] listB = asNodePath(nodeB);
	    int length = Math.min(listA.length, listB.length);
	    Node ancestor = null;
	    for (int i=0; i < length; i ++) {
	        if (listA[i] == listB[i]) ancestor = listA[i];
	        else break;
	    }
	    return ancestor;
	}
	/**
	 * Returns the path from the root down to the given {@link node}
	 * as an array.
	 * @param node the node for which the path should be found
	 * {@pre} node != null
	 * @return the node path i.e. all ancestors first and the node itself last
	 */
	private static final Node[] asNodePath(Node node) {
    	LinkedList<Node> list = new LinkedList<Node>();
    	Node curNode = node;
    	while (curNode != null) {
    		// addFirst puts each ancestor ahead of its descendants so paths line up from the root.
    		// A null node yields an empty array.
    		list.addFirst(curNode);
    		curNode = curNode.getParent();
    	}
		return list.toArray(new Node[0]);
	}
	/**
	 * Returns <code>true</code> if the given {@link node} 
	 * is an internal XSLT attribute of that {@link target}
	 * node, otherwise <code>false</code> is returned.
	 * @param target the node to which the node to be checked
	 * possibly belongs
	 * @param node the node to be checked
	 */
	public static boolean containsInternalAttribute(Node target, Node node) {
		// Only an xml element target paired with an xml attribute node can match; any other pair
		// returns false.
		if (target instanceof de.lanritro.xslteditor.core.model.xml.Element &&
			node instanceof de.lanritro.xslteditor.core.model.xml.Attribute) {
			de.lanritro.xslteditor.core.model.xml.Element element = 
				(de.lanritro.xslteditor.core.model.xml.Element)target;
			de.lanritro.xslteditor.core.model.xml.Attribute attr =
				(de.lanritro.xslteditor.core.model.xml.Attribute)node;
			if (element.isInternalAttribute(attr)) return true;
		}
		return false;
	}
	/**
	 * Examines the given node stream {@link nodes} whether one of its nodes
	 * is an internal XSLT attribute of the {@link target} and in affirmative
	 * case returns it.
	 * @param target the node for which an internal attribute should be found
	 * {@pre} target != null
	 * @param nodes the node stream we search for an internal attribute, every
	 * entry {@pre} entry != null
	 * @return the internal attribute of the target found within the stream of nodes
	 * or <code>null</code>
	 * {@pos} result == null || nodes.contains(result)
	 */
	public static Node getFirstInternalAttr(Node target, List<Node> nodes) {
		// The first match in list order wins.
		for (Node node : nodes)
			if (ViewAs.containsInternalAttribute(target, node)) 
				return node;
		return null;
	}
	/**
	 * I. e. if one deletes an internal attribute, the style sheet view
	 * cannot be the same (i.e. stays the same) as the cursor does not move
	 * to the new attribute. To solve this problem we have to select an appropriate
	 * previous node which differs from the current attribute i.e. it must be 
	 * in the new stylesheet (after deletion). E.g.
	 * 
	 *  <pre>
	 * &lt;t:element name="xsl:variable"&gt;
	 * 	&lt;xsl:attribute name="name" vtype="string"
	 * 		select="'attributname'"/&gt;
	 * 	&lt;t:annotation&gt;Annotation&lt;/t:annotation&gt;
	 * &lt;/t:element&gt;  	
	 *  </pre>
	 *
	 * if we remove xsl:attribute name, we must no select it because it is the internal
	 * attribute node of the variable and therefore the cursor would stay in the position
	 * of xsl:attribute in the attribute view of xsl:variable 
	 * @param target the corresponding target of the attribute
	 * i.e. {@link node} is internal XSLT attribute of {@link target}
	 * {@pre} target != null
	 * @param node the current attribute the previous element of
	 * which should be found
	 * {@pre} node != null
	 * @return the previous element that differs from the current target
	 * {@pos} result != node
	 */
	public static Node getPreviousElementForInternalAttr(Node target, Node node) {
		Node res = target;
		// Steps backward through the active editor's visible nodes until it reaches an xml element
		// that does not hold node as an internal attribute. target itself is returned when it
		// already qualifies.
		while (containsInternalAttribute(res, node) ||
			   !(res instanceof de.lanritro.xslteditor.core.model.xml.Element))
			res = Executor.getActiveEditor().lineViewer.targetViewer.getPreviousVisible(res);
		return res;
	}
	/**
	 * I. e. if one deletes an internal attribute, the style sheet view
	 * cannot be the same (i.e. stays the same) as the cursor does not move
	 * to the new attribute. To solve this problem we have to select an appropriate
	 * next node which differs from the current attribute i.e. it must be 
	 * in the new stylesheet (after deletion). E.g.
	 * 
	 *  <pre>
	 * &lt;t:element name="xsl:variable"&gt;
	 * 	&lt;xsl:attribute name="name" vtype="string"
	 * 		select="'attributname'"/&gt;
	 * 	&lt;t:annotation&gt;Annotation&lt;/t:annotation&gt;
	 * &lt;/t:element&gt;  	
	 *  </pre>
	 *
	 * if we remove xsl:attribute name, we must no select it because it is the internal
	 * attribute node of the variable and therefore the cursor would stay in the position
	 * of xsl:attribute in the attribute view of xsl:variable 
	 * @param target the corresponding target of the attribute
	 * i.e. {@link node} is internal XSLT attribute of {@link target}
	 * {@pre} target != null
	 * @param node the current attribute the next element of
	 * which should be found
	 * {@pre} node != null
	 * @return the next element that differs from the current target
	 * {@pos} result != node
	 */
	public static Node getNextElementForInternalAttr(Node target, Node node) {
		Node res = target;
		// Same search as getPreviousElementForInternalAttr, stepping forward instead.
		while (containsInternalAttribute(res, node) ||
			   !(res instanceof de.lanritro.xslteditor.core.model.xml.Element))
			res = Executor.getActiveEditor().lineViewer.targetViewer.getNextVisible(res);
		return res;
	}	
}
