package de.lanritro.xslteditor.core.model;

import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xpath.XEXPath;
import de.lanritro.xslteditor.core.model.xslt.EvaluationContext;

import java.util.Collection;
import java.util.List;

import org.jaxen.expr.LocationPath;
import org.jaxen.expr.Step;

/**
 * Node holding XPath expressions that are evaluated against the current nodes of the nearest
 * enclosing EvaluationContext.
 */
public interface EvaluableNode {

	Collection<XEXPath> getXPaths();

	boolean isEvaluable();

	void evaluate();

	String getWarningMessage();

	String getErrorMessage();

	List<Boolean> getPredicateList();

	List<Node> getCurrentNodeList();

	/**
	 * Implemented by every model node.
	 */
	Node getParent();

	/**
	 * Returns null when no ancestor is an EvaluationContext.
	 */
	default EvaluableNode getParentContext() {
		for (Node parent = getParent(); parent != null; parent = parent.getParent()) {
			if (parent instanceof EvaluationContext) {
				return (EvaluationContext) parent;
			}
		}
		return null;
	}

	/**
	 * True as soon as any step of the path carries at least one predicate.
	 */
	default boolean hasPredicate(LocationPath path) {
		for (Object s : path.getSteps()) {
			if (((Step) s).getPredicates().size() > 0)
				return true;
		}
		return false;
	}

	/**
	 * @return false only if an XPath with location paths selected no nodes
	 */
	default boolean isMatchingNodes() {
		for (XEXPath xpath : getXPaths()) {
			if (xpath != null && xpath.getLocations().size() > 0 && getCurrentNodeList().size() == 0) {
				return false;
			}
		}
		return true;
	}
}
