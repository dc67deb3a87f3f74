/*
 * Moves a node by queuing a DeleteNode, but only when the node currently has a parent, followed by
 * a nested InsertNode at the given target and location.
 */
package de.lanritro.xslteditor.core.operations;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.event.NotificationBuffer;
import de.lanritro.xslteditor.core.model.xml.Node;

public class MoveNode extends CompositeOperation {

	public MoveNode(Node target, Node node, Location location,
			NotificationBuffer notification) {
		this(target, node, location, notification, false);
	}

	private MoveNode(Node target, Node node, Location location,
			NotificationBuffer notification, boolean isTopLevelOperation,
			Node... newSelection) {
		super(CommonMessages.MoveNode_MoveNode, notification, isTopLevelOperation, newSelection);
		// Asserts that the node is not being moved into its own subtree.
		assert(!node.isAncestorOf(target));
		if (node.getParent()!=null)
			addOperation(new DeleteNode(node, notification));
		addOperation(new InsertNode(target, node, location, notification));
	}
}
