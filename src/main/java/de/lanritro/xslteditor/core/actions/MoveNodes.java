/*
 * Moves selected nodes to a target node. run casts the stored data to a TreeSelection and copies
 * its elements into a Node array. It then hands that array, with the target and the Location, to
 * the MoveNodes operation, executed with history.
 */
package de.lanritro.xslteditor.core.actions;

import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.operations.Executor;

import java.util.Arrays;

import org.eclipse.jface.viewers.TreeSelection;

public class MoveNodes extends BaseAction implements Runnable{
	private final Node target;
	/**
	 * Must be a TreeSelection whose elements are all Nodes, or run fails with a ClassCastException
	 * or ArrayStoreException.
	 */
	private final Object data;
	private final Location location;

	public MoveNodes(Node target, Object data, Location location) {
		this.target = target;
		this.data = data;
		this.location = location;
	}

	public void run() {
		TreeSelection treeselection = ((TreeSelection) data);
		// copyOf with Node[].class turns the Object[] from toArray into a typed array; three
		// selected nodes give a Node[3].
		Node[] selection = Arrays.copyOf(treeselection.toArray(),
				treeselection.toArray().length, Node[].class);
		de.lanritro.xslteditor.core.operations.MoveNodes op 
		= new de.lanritro.xslteditor.core.operations.MoveNodes(target, selection,location);
		Executor.executeWithHistory(op);		
	}

}
