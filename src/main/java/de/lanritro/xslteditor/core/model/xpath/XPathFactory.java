package de.lanritro.xslteditor.core.model.xpath;

import org.jaxen.JaxenException;
import org.jaxen.expr.DefaultXPathFactory;
import org.jaxen.expr.Expr;
import org.jaxen.expr.Predicate;
import org.jaxen.expr.Step;
import org.jaxen.expr.iter.IterableAxis;

/**
 * Supplies the parser with NameStep objects for abbreviated text output, and wraps every predicate
 * expression in a TruePredicate in place of Jaxen's default predicate.
 */
public class XPathFactory extends DefaultXPathFactory {

	@Override
	public Step createNameStep(int axis, String prefix, String localName) throws JaxenException {
		// The numeric axis code is mapped to Jaxen's iterable axis, and each step starts with a
		// fresh predicate set from the factory.
		IterableAxis iter = getIterableAxis(axis);
		
		return new NameStep(iter, prefix, localName, createPredicateSet());
	}
	
	@Override
	public Predicate createPredicate(Expr predicateExpr) throws JaxenException {
		return new TruePredicate(predicateExpr);
	}
}
