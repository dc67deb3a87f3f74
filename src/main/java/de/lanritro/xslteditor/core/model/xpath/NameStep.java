package de.lanritro.xslteditor.core.model.xpath;

import org.jaxen.expr.DefaultNameStep;
import org.jaxen.expr.PredicateSet;
import org.jaxen.expr.iter.IterableAxis;

/**
 * Prints a name step in abbreviated XPath form. The child axis is left out, the attribute axis
 * becomes @, and any other axis keeps the axis::name form.
 */
public class NameStep extends DefaultNameStep {
	private static final long serialVersionUID = 1L;

	public NameStep(IterableAxis axis, String prefix, String localName, PredicateSet predicateSet) {
		super(axis, prefix, localName, predicateSet);
	}

	@Override
	public String getText() {

        StringBuffer buf = new StringBuffer(64);

        // For example, attribute axis with prefix x and name id gives @x:id, and a descendant step
        // named b gives descendant::b.
        if (! getAxisName().equals("child") ) {
        	if (getAxisName().equals("attribute")) {
        		buf.append("@");
        	} else {
        		buf.append(getAxisName()).append("::");
        	}
        }

        if (getPrefix() != null && getPrefix().length() > 0) {
            buf.append(getPrefix()).append(':');
        }

        return buf.append(getLocalName()).append(getPredicateSet().getText()).toString();
	
	}

}
