package de.lanritro.xslteditor.core.model.xpath;

import org.jaxen.JaxenException;

/**
 * Binds BaseXPath evaluation to DocumentNavigator's shared instance. The one-argument constructor
 * turns alternativeEvaluation on.
 */
public class XEXPath extends BaseXPath {
	private static final long serialVersionUID = -7284757396435780657L;
	public XEXPath(String xpathExpr) throws JaxenException {
		this(xpathExpr, true);
	}
	public XEXPath(String xpathExpr, boolean alternativeEvaluation) throws JaxenException {
		super(xpathExpr, DocumentNavigator.getInstance(), alternativeEvaluation);
	}

}
