/*
 * Copies a tree selection of nodes to a location relative to a target node as one operation run
 * with history.
 */
package de.lanritro.xslteditor.core.actions;

import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.model.ViewAs;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.operations.Executor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.TreeSelection;

/**
 * Copies nodes which are of a type tree selection
 * 
 */
public class CopyNodes extends BaseAction implements Runnable {
	private final Node target;
	/***
	 * an XML node structure as a tree selection
	 */
	private final Object data;
	private final Location location;
	
	public CopyNodes(Node target, Object data, Location location){
		this.target=target;
		this.data=data;
		this.location=location;
	}

	@Override
	public void run(){
		// data must be a TreeSelection holding only Node objects, or the cast or the typed array
		// copy throws.
		Object[] items = ((TreeSelection) data).toArray();
		Node[] source = Arrays.copyOf(items, items.length, Node[].class);
		List<Node> copy = new ArrayList<Node>();
		// Only the nodes returned by independentBranchRoots are copied. The copies, not the
		// originals, are handed to MoveNodes in both array arguments.
		for (Node node : ViewAs.independentBranchRoots(source))
			copy.add(node.copy());
		Executor.executeWithHistory(new de.lanritro.xslteditor.core.operations.MoveNodes(target,
				copy.toArray(new Node[] {}), location, copy.toArray(new Node[] {})));
	}

}
