package de.lanritro.xslteditor.core.model.xpath;

import org.jaxen.Context;
import org.jaxen.JaxenException;
import org.jaxen.expr.Expr;
import org.jaxen.expr.Predicate;

/**
 * A predicate that holds for every node in alternative evaluation (mapping lines), so a path
 * reaches all nodes its steps name. Otherwise it evaluates like jaxen's DefaultPredicate: the
 * predicate set takes a number as a position test and anything else as a boolean.
 */
public class TruePredicate implements Predicate {
	private static final long serialVersionUID = 1L;

	private Expr expr;

	public TruePredicate(Expr expr) {
		this.expr = expr;
	}

	@Override
	public Expr getExpr() {
		return expr;
	}

	@Override
	public void setExpr(Expr expr) {
		this.expr = expr;
	}

	@Override
	public void simplify() {
		expr = expr.simplify();
	}

	@Override
	public String getText() {
		return "[" + expr.getText() + "]";
	}

	@Override
	public Object evaluate(Context context) throws JaxenException {
		// The evaluation mode travels with the context support of the BaseXPath being evaluated.
		if (context.getContextSupport() instanceof BaseXPath.EvaluationSupport
				&& ((BaseXPath.EvaluationSupport) context.getContextSupport()).alternativeEvaluation) {
			return Boolean.TRUE;
		}
		return expr.evaluate(context);
	}

}
