/*
 * While Jaxen's parser drives the handler callbacks, every completed location path and function
 * call is added to a list that callers query after parsing. The lists are never cleared here, so
 * reusing one handler accumulates entries from every parse.
 */
package de.lanritro.xslteditor.core.model.xpath;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.jaxen.JaxenException;
import org.jaxen.JaxenHandler;
import org.jaxen.expr.FunctionCallExpr;
import org.jaxen.expr.LocationPath;

/**
 * Produces Expr objects for a given Xpath.
 * 
 * Remembers the location paths and function calls of the parsed expression
 * and builds name steps through the own XPathFactory.
 */
public class LocationRememberingHandler extends JaxenHandler {
	private List<LocationPath> locations = new ArrayList<LocationPath>();
	private List<FunctionCallExpr> functions = new ArrayList<FunctionCallExpr>();
	private org.jaxen.expr.XPathFactory xpathFactory;

	public LocationRememberingHandler() {
		super();
		stack = new LinkedList<>();
		xpathFactory = new XPathFactory();
	}

	@Override
	protected void endLocationPath() throws JaxenException {
		// The path is taken from the current frame before super.endLocationPath runs, because that
		// call consumes the frame.
		LocationPath path = (LocationPath) peekFrame().getFirst();
		locations.add(path);
		super.endLocationPath();
	}

	public List<LocationPath> getLocations() {
		return locations;
	}
	
	@Override
	public void endFunction() {
		// remember function, too
		FunctionCallExpr function = (FunctionCallExpr) peekFrame().getFirst();
		// hasFunction reports true as soon as at least one call, even a nested one, has been
		// recorded.
		functions.add(function);
		super.endFunction();
	}

	public boolean hasFunction() {
		return functions.size() > 0;
	}
	
	@Override
	public org.jaxen.expr.XPathFactory getXPathFactory() {
		return xpathFactory;
	}

	public boolean hasAbsoluteLocationPath() {
		// True once any remembered path starts at the root, as /a/b does. A purely relative a/b,
		// or an expression with no paths, gives false.
		for (LocationPath path: locations) {
			if (path.isAbsolute()) {
				return true;
			}
		}
		return false;
	}

}
