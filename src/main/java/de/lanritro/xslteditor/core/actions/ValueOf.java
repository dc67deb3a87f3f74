/*
 * Creates a value-of for a source node. If the target is exactly a plain Element with an XSLT
 * ValueOf child, that child becomes the operation's target; otherwise the target itself does.
 */
package de.lanritro.xslteditor.core.actions;

import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.operations.CreateValueOf;
import de.lanritro.xslteditor.core.operations.Executor;

import java.util.Iterator;

public class ValueOf extends BaseAction implements Runnable{
	
	private final Node target;
	private final Node source;

	public ValueOf(Node target, Node source) {
		this.target = target;
		this.source = source;
	}

	public void run() {
		CreateValueOf op = null;
		// Exact class comparison, so subclasses of Element skip the child search and are used
		// directly.
		if(target.getClass().equals(Element.class)) {
			Iterator<Node> iterator = target.getChildren().iterator();
			while(iterator.hasNext()) {
				Node child = iterator.next();
				if(child instanceof de.lanritro.xslteditor.core.model.xslt.ValueOf) {
					op = new CreateValueOf(child, source);
					// Only the first ValueOf child among the children is used.
					break;
				}
			}
		}
		if(op == null) {
			op = new CreateValueOf(target, source);
		}
		Executor.executeWithHistory(op);		
	}

}
