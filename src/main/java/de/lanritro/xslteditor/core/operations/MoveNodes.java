/*
 * Builds one undoable composite that moves several nodes relative to a target node, using a single
 * MoveNode step per node. Before those steps it adds a RealizeNode step when the node that will
 * receive the moved nodes is virtual. For BEFORE and AFTER, that receiving node is the target's
 * parent; for other locations it is the target itself. The nodes are visited in reverse order for
 * AFTER and in forward order otherwise. An attribute or namespace placed BEFORE or AFTER an
 * ordinary node is instead moved ON that node's parent. The public constructors make a top-level
 * operation with its own notification buffer; the package constructor shares the caller's buffer.
 */
package de.lanritro.xslteditor.core.operations;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.event.NotificationBuffer;
import de.lanritro.xslteditor.core.model.ViewAs;
import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Namespace;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xslt.Stylesheet;

import java.util.Iterator;

public class MoveNodes extends CompositeOperation {
	/**
	 * Walks the array backwards for AFTER and forwards for every other location. For three nodes
	 * and AFTER, i starts at 3 and next yields indexes 2, 1, 0; otherwise i starts at -1 and
	 * yields 0, 1, 2. remove does nothing.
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
		@Override public boolean hasNext() {
			return isDescending ? i > 0 : i < nodes.length - 1;
		}
		@Override public Node next() {
			i = isDescending ? i - 1 : i + 1;
			return nodes[i];
		}
		@Override public void remove() {}
	}
	public MoveNodes(Node target, Node[] nodes, Location location) {
		// The null is passed as the varargs selection array itself, not as a one-element array.
		this(target, nodes, location, getNotificationBuffer(target), true, null);
	}

	public MoveNodes(Node target, Node[] nodes, Location location, Node... newSelection) {
		this(target, nodes, location, getNotificationBuffer(target), true, newSelection);
	}

	MoveNodes(Node target, Node[] nodes, Location location, NotificationBuffer notification) {
		this(target, nodes, location, notification, false);
	}

	private MoveNodes(Node target, Node[] nodes, Location location, NotificationBuffer notification,
			boolean isTopLevelOperation, Node... newSelection) {
		super(CommonMessages.MoveNodes_MoveNodes, notification, isTopLevelOperation, newSelection);
		// The parameter is reassigned, so validation and the move loop both work on the reduced
		// array from ViewAs.independentBranchRoots.
		nodes = ViewAs.independentBranchRoots(nodes).toArray(new Node[0]);
		validateAssertions(target, location, nodes);

		if(isBeforeOrAfter(location)) {
			if(target.getParent().isVirtual())
				addOperation(new RealizeNode(target.getParent(), notification));
		} else if(target.isVirtual())
			addOperation(new RealizeNode(target, notification));

		Iterator<Node> i = new MyIterator(location, nodes);
		while(i.hasNext()) {
			Node node = i.next();
			assert !node.isVirtual();
			assert !(node instanceof Stylesheet);

			// Attributes and namespaces cannot stand beside an ordinary node, so they go ON the
			// target's parent instead.
			if(isBeforeOrAfter(location) && !isAttrOrNs(target) && isAttrOrNs(node))
				addOperation(new MoveNode(target.getParent(), node, Location.ON, notification));
			else
				addOperation(new MoveNode(target, node, location, notification));
		}

	}

	private boolean isAttrOrNs(Node node) {
		if(node instanceof Attribute || node instanceof Namespace) return true;
		return false;
	}

	private boolean isBeforeOrAfter(Location location) {
		if(location.equals(Location.BEFORE) || location.equals(Location.AFTER)) return true;
		return false;
	}

	/**
	 * For BEFORE and AFTER, every node must be a Namespace when the target is a Namespace, and an
	 * Attribute when the target is an Attribute. These checks run only with assertions enabled.
	 */
	private void validateAssertions(Node target, Location location, Node... nodes) {
		assert nodes != null;
		assert target != null;
		assert location != null;
		assert !location.equals(Location.NONE);

		// BEFORE or AFTER
		if(isBeforeOrAfter(location))
			for(Node node: nodes)
				if(target instanceof Namespace)
					assert node instanceof Namespace;
				else if(target instanceof Attribute)
					assert node instanceof Attribute;
	}
}
