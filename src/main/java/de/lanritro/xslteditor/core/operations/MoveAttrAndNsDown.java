/*
 * Moves a group of nodes into an Element target as one composite. The nodes are first reduced with
 * ViewAs.independentBranchRoots, the target is realized if it is virtual, and then one MoveNode is
 * queued per node. Attributes go before the target's first attribute and namespaces before its
 * first namespace. Everything else, and any node whose matching list is empty, is moved on the
 * target.
 */
package de.lanritro.xslteditor.core.operations;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.event.NotificationBuffer;
import de.lanritro.xslteditor.core.model.ViewAs;
import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Namespace;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xslt.Stylesheet;

import java.util.Iterator;
import java.util.List;

public class MoveAttrAndNsDown extends CompositeOperation {

	private static class MyIterator implements Iterator<Node> {
		private final Node[] nodes;

		/**
		 * AFTER walks the array from its end; any other location walks from its start.
		 */
		final boolean isDescending;

		private int i;

		public MyIterator(Location location, Node... nodes) {
			this.isDescending = location.equals(Location.AFTER);
			this.nodes = nodes;
			// The index starts one step outside the array because next() moves it before reading;
			// three ascending nodes are read at positions 0, 1 and 2.
			this.i = isDescending ? nodes.length : -1;
		}

		@Override
		public boolean hasNext() {
			return isDescending ? i > 0 : i < nodes.length - 1;
		}

		@Override
		public Node next() {
			i = isDescending ? i - 1 : i + 1;
			return nodes[i];
		}

		@Override
		public void remove() {
		}
	}

	public MoveAttrAndNsDown(Node target, Node[] nodes) {
		// The cast makes null the varargs array itself rather than an array that holds one null
		// element.
		this(target, nodes, getNotificationBuffer(target), true, (Node[])null);
	}

	public MoveAttrAndNsDown(Node target, Node[] nodes, Node... newSelection) {
		this(target, nodes, getNotificationBuffer(target), true, newSelection);
	}

	MoveAttrAndNsDown(Node target, Node[] nodes,
			NotificationBuffer notification) {
		this(target, nodes, notification, false);
	}

	private MoveAttrAndNsDown(Node target, Node[] nodes,
			NotificationBuffer notification, boolean isTopLevelOperation,
			Node... newSelection) {
		super(CommonMessages.MoveNodes_MoveNodes, notification, isTopLevelOperation,
				newSelection);
		nodes = ViewAs.independentBranchRoots(nodes).toArray(new Node[0]);
		validateAssertions(target, nodes);
		if (target.isVirtual())
			addOperation(new RealizeNode(target, notification));
		MyIterator i = new MyIterator(Location.ON, nodes);
		while (i.hasNext()) {
			Node node = i.next();
			assert(!node.isVirtual());
			assert(!(node instanceof Stylesheet));
			// Only an Element target queues moves.
			if (target instanceof Element) {
				// These lists are read before any queued move runs, so every attribute is placed
				// before the same original first attribute and the given order is kept.
				List<Attribute> attributes = ((Element)target).getAttributes();
				List<Namespace> namespaces = ((Element)target).getNamespaces();
				if ((node instanceof Attribute) && !attributes.isEmpty()) {
					addOperation(new MoveNode(attributes.get(0), node, Location.BEFORE, notification));
					continue;
				}
				if ((node instanceof Namespace) && !namespaces.isEmpty()) {
					addOperation(new MoveNode(namespaces.get(0), node, Location.BEFORE, notification));
					continue;
				}
				addOperation(new MoveNode(target, node, Location.ON, notification));
			}
		}
	}

	private void validateAssertions(Node target, Node... nodes) {
		assert nodes != null;
		assert target != null;
		for (Node node : nodes)
			if (target instanceof Namespace)
				assert(node instanceof Namespace);
			else if (target instanceof Attribute)
				assert(node instanceof Attribute);
	}
}
