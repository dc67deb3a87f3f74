package de.lanritro.xslteditor.core.operations;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.event.NotificationBuffer;
import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Namespace;
import de.lanritro.xslteditor.core.model.xml.Node;

/**
 * This operation wraps one or more sibling nodes by a new node.
 */
public class WrapNodes extends CompositeOperation {

	/**
	 * @param nodes The nodes that are going to be wrapped by the given parent-node.
	 * @param parent The parent of the given sibling-nodes.
	 */
	public WrapNodes(Node[] nodes, Node parent) {
		// nodes must not be empty. The first node supplies the notification buffer, and the
		// wrapper becomes the new selection.
		this(nodes, parent, getNotificationBuffer(nodes[0]), true, parent);
	}


	WrapNodes(Node[] nodes, Node parent, NotificationBuffer notification) {
		this(nodes, parent, notification, false);
	}
	
	private WrapNodes(Node[] nodes, Node parent, NotificationBuffer notification, boolean isTopLevelOperation, Node... newSelection) {
		super(CommonMessages.WrapNode_WrapNode, notification, isTopLevelOperation, newSelection);
		
		// The wrapper is inserted before the first node that is neither an attribute nor a
		// namespace.
		Node target = null;
		for (Node node : nodes) {
			if(!(node instanceof Attribute) && !(node instanceof Namespace)) {
				target = node;
				break;
			}
		}
		if(target != null) {
			addOperation(new InsertNode(target, parent, Location.BEFORE, notification));
		} else {
			addOperation(new InsertNode(nodes[0].getParent(), parent, Location.ON, notification));
		}
		// Only after the wrapper is in place are all nodes moved into it.
		addOperation(new MoveNodes(parent, nodes, Location.ON, notification));
	}

}
