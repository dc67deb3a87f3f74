package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.xslteditor.core.model.EvaluableNode;

/**
 * Node that represents/requires an XPath evaluation
 *
 */ 
public interface EvaluationContext extends EvaluableNode {

}
