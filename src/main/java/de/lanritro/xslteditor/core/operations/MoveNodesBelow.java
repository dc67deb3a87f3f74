/*
 * Builds one undoable composite that copies the selected nodes and inserts each copy after a node
 * of the original selection. It copies into a new block rather than moving anything. The nodes are
 * taken last to first. A run of adjacent selected siblings shares one insertion target, namely the
 * last node of the run. The copies become the new selection.
 */
package de.lanritro.xslteditor.core.operations;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.event.NotificationBuffer;
import de.lanritro.xslteditor.core.model.ViewAs;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xslt.Stylesheet;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;

/**
 * Move nodes below. Inspite of name, the nodes are copied, not moved.
 */
public class MoveNodesBelow extends CompositeOperation {
	/**
	 * Works the same as the iterator in MoveNodes; only AFTER is ever passed here, so the walk
	 * always runs from the last node to the first.
	 */
	private static class MyIterator implements Iterator<Node> {
		private final Node[] nodes;
		final boolean isDescending;
		private int i;
		public MyIterator(Location location, Node... nodes) {
			isDescending = location.equals(Location.AFTER);
			this.nodes = nodes;
			i = isDescending ? nodes.length : -1;
		}
		public boolean hasNext() {
			return isDescending ? i > 0 : i < nodes.length - 1;
		}
		public Node next() {
			i = isDescending ? i - 1 : i + 1;
			return nodes[i];
		}
		public void remove() {}
	}
	public MoveNodesBelow(Node target, Node[] nodes) {
		this(target, nodes, getNotificationBuffer(target), true, null);
	}

	public MoveNodesBelow(Node target, Node[] nodes, Node... newSelection) {
		this(target, nodes, getNotificationBuffer(target), true, newSelection);
	}

	MoveNodesBelow(Node target, Node[] nodes, NotificationBuffer notification) {
		this(target, nodes, notification, false);
	}

	private MoveNodesBelow(Node target, Node[] nodes, NotificationBuffer notification,
			boolean isTopLevelOperation, Node... newSelection) {
		super(CommonMessages.MoveNodes_MoveNodes, notification, isTopLevelOperation, newSelection);
		nodes = ViewAs.independentBranchRoots(nodes).toArray(new Node[0]);

		List<Node> copy = new LinkedList<Node>();
		List<Node> nodesList = Arrays.asList(nodes);
		// This start value is overwritten whenever the first node processed has a next sibling
		// that is not selected.
		Node targetForCopy = nodes[0];

		Iterator<Node> i = new MyIterator(Location.AFTER, nodes);
		while(i.hasNext()) {
			Node node = i.next();
			assert !node.isVirtual();
			assert !(node instanceof Stylesheet);
			Node copyOfNode = node.copy();
			copy.add(copyOfNode);
			// Copy each node in turn, last first. A new target is only chosen when
			// the node is not directly followed by another selected node; otherwise
			// the copy is inserted after the target of the previous copy.
			if(!nodesList.contains(node.nextSibling()))
				targetForCopy = node;

			addOperation(new MoveNode(targetForCopy, copyOfNode, Location.AFTER, notification));
		}
		// The copies are listed in processing order, which is the reverse of the array order.
		this.newSelection = new StructuredSelection(copy.toArray(new Node[0]));
	}
}
