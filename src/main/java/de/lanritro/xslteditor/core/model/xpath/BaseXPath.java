package de.lanritro.xslteditor.core.model.xpath;

import java.io.Serializable;
import java.util.List;

import org.jaxen.Context;
import org.jaxen.ContextSupport;
import org.jaxen.FunctionContext;
import org.jaxen.JaxenException;
import org.jaxen.NamespaceContext;
import org.jaxen.Navigator;
import org.jaxen.SimpleNamespaceContext;
import org.jaxen.SimpleVariableContext;
import org.jaxen.VariableContext;
import org.jaxen.XPath;
import org.jaxen.XPathFunctionContext;
import org.jaxen.XPathSyntaxException;
import org.jaxen.expr.Expr;
import org.jaxen.expr.LocationPath;
import org.jaxen.expr.XPathExpr;
import org.jaxen.function.BooleanFunction;
import org.jaxen.function.NumberFunction;
import org.jaxen.function.StringFunction;
import org.jaxen.saxpath.SAXPathException;
import org.jaxen.saxpath.XPathReader;
import org.jaxen.saxpath.helpers.XPathReaderFactory;
import org.jaxen.util.SingletonList;

/**
 * A parsed XPath expression, adapted from jaxen's BaseXPath (BSD licence). It parses with the
 * LocationRememberingHandler, so it knows its location paths and builds NameSteps and
 * TruePredicates.
 */
public class BaseXPath implements XPath, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * True if the expression calls a function.
	 */
	public boolean containsFunction;
	/**
	 * True if any location path of the expression, nested ones included, is absolute.
	 */
	public boolean containsAbsoluteLocationPath;

	private final String exprText;
	private final XPathExpr xpath;
	private final List<LocationPath> locations;
	private final Navigator navigator;
	private final EvaluationSupport support;

	protected BaseXPath(String xpathExpr, Navigator navigator, boolean alternativeEvaluation) throws JaxenException {
		LocationRememberingHandler handler = new LocationRememberingHandler();
		try {
			XPathReader reader = XPathReaderFactory.createReader();
			reader.setXPathHandler(handler);
			reader.parse(xpathExpr);
		} catch (org.jaxen.saxpath.XPathSyntaxException e) {
			throw new XPathSyntaxException(e);
		} catch (SAXPathException e) {
			throw new JaxenException(e);
		}
		this.xpath = handler.getXPathExpr();
		this.exprText = xpathExpr;
		this.locations = handler.getLocations();
		this.containsFunction = handler.hasFunction();
		this.containsAbsoluteLocationPath = handler.hasAbsoluteLocationPath();
		this.navigator = navigator;
		this.support = new EvaluationSupport(navigator, alternativeEvaluation);
	}

	/**
	 * Every location path of the expression, including those nested in predicates and function
	 * arguments. They are part of the root expression, so changing their steps changes its text.
	 */
	public List<LocationPath> getLocations() {
		return locations;
	}

	@Override
	public Object evaluate(Object node) throws JaxenException {
		List<?> answer = selectNodes(node);
		// A single string, number or boolean is returned by itself, as in jaxen.
		if (answer.size() == 1) {
			Object first = answer.get(0);
			if (first instanceof String || first instanceof Number || first instanceof Boolean) {
				return first;
			}
		}
		return answer;
	}

	@Override
	public List<?> selectNodes(Object node) throws JaxenException {
		return xpath.asList(getContext(node));
	}

	@Override
	public Object selectSingleNode(Object node) throws JaxenException {
		List<?> results = selectNodes(node);
		return results.isEmpty()? null : results.get(0);
	}

	@Override
	public String valueOf(Object node) throws JaxenException {
		return stringValueOf(node);
	}

	@Override
	public String stringValueOf(Object node) throws JaxenException {
		Object result = selectSingleNode(node);
		return (result == null)? "" : StringFunction.evaluate(result, navigator);
	}

	@Override
	public boolean booleanValueOf(Object node) throws JaxenException {
		return BooleanFunction.evaluate(selectNodes(node), navigator).booleanValue();
	}

	@Override
	public Number numberValueOf(Object node) throws JaxenException {
		return NumberFunction.evaluate(selectSingleNode(node), navigator);
	}

	@Override
	public void addNamespace(String prefix, String uri) throws JaxenException {
		if (getNamespaceContext() instanceof SimpleNamespaceContext) {
			((SimpleNamespaceContext) getNamespaceContext()).addNamespace(prefix, uri);
			return;
		}
		throw new JaxenException("Operation not permitted while using a non-simple namespace context.");
	}

	@Override
	public void setNamespaceContext(NamespaceContext namespaceContext) {
		support.setNamespaceContext(namespaceContext);
	}

	@Override
	public void setFunctionContext(FunctionContext functionContext) {
		support.setFunctionContext(functionContext);
	}

	@Override
	public void setVariableContext(VariableContext variableContext) {
		support.setVariableContext(variableContext);
	}

	@Override
	public NamespaceContext getNamespaceContext() {
		return support.getNamespaceContext();
	}

	@Override
	public FunctionContext getFunctionContext() {
		return support.getFunctionContext();
	}

	@Override
	public VariableContext getVariableContext() {
		return support.getVariableContext();
	}

	@Override
	public Navigator getNavigator() {
		return navigator;
	}

	public Expr getRootExpr() {
		return xpath.getRootExpr();
	}

	/**
	 * A context for the given node, list of nodes or context. Its support carries this
	 * expression's namespace context and evaluation mode.
	 */
	public Context getContext(Object node) {
		if (node instanceof Context) {
			return (Context) node;
		}
		Context context = new Context(support);
		context.setNodeSet((node instanceof List)? (List<?>) node : new SingletonList(node));
		return context;
	}

	@Override
	public String toString() {
		return exprText;
	}

	/**
	 * Context support that tells TruePredicate whether predicates are evaluated or taken as true.
	 */
	static class EvaluationSupport extends ContextSupport {
		private static final long serialVersionUID = 1L;

		final boolean alternativeEvaluation;

		EvaluationSupport(Navigator navigator, boolean alternativeEvaluation) {
			super(new SimpleNamespaceContext(), XPathFunctionContext.getInstance(), new SimpleVariableContext(), navigator);
			this.alternativeEvaluation = alternativeEvaluation;
		}
	}
}
