/*
 * Builds a CreateCopyOf operation from the target, the source, the location and a new xslt CopyOf
 * model element, then runs it through Executor.executeWithHistory.
 */
package de.lanritro.xslteditor.core.actions;

import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.operations.CreateCopyOf;
import de.lanritro.xslteditor.core.operations.Executor;

public class CopyOf extends BaseAction implements Runnable {
	private final Node target;
	private final Node source;
	private final Location location;

	public CopyOf(Node target, Node source, Location location) {
		super();
		this.target = target;
		this.source = source;
		this.location = location;
	}

	@Override
	public void run() {
		// A fresh CopyOf element is made on each run, so repeated runs never share one.
		CreateCopyOf op = new CreateCopyOf(target, source, location, new de.lanritro.xslteditor.core.model.xslt.CopyOf());
		Executor.executeWithHistory(op);
	}

}
