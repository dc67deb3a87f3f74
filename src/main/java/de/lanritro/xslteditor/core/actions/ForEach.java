/*
 * Runnable that wraps a CreateForEach operation for a target and a source node and runs it through
 * Executor.executeWithHistory.
 */
package de.lanritro.xslteditor.core.actions;

import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.operations.CreateForEach;
import de.lanritro.xslteditor.core.operations.Executor;

public class ForEach extends BaseAction implements Runnable {
	private final Node source;
	private final Node target;
	
	public ForEach(Node target, Node source) {
		this.target = target;
		// Both nodes are stored as given; nothing checks them before run.
		this.source = source;
	}

	public void run() {
		Executor.executeWithHistory(new CreateForEach(target, source));
	}
}
