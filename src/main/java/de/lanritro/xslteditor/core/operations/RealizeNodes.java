/*
 * Realizes a list of virtual nodes as one composite operation, with one RealizeNode step per node
 * in list order. All the steps share a single notification buffer. The realized nodes become the
 * selection.
 */
package de.lanritro.xslteditor.core.operations;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.event.NotificationBuffer;
import de.lanritro.xslteditor.core.model.xml.Node;

import java.util.List;

public class RealizeNodes extends CompositeOperation {
	public RealizeNodes(List<Node> nodes) {
		// The notification buffer comes from the first node, so this constructor needs a non-empty
		// list.
		this(nodes, getNotificationBuffer(nodes.get(0)), true);
	}
	RealizeNodes(List<Node> nodes, NotificationBuffer notification) {
		this(nodes, notification, false);
	}
	private RealizeNodes(List<Node> nodes, NotificationBuffer notification,
			boolean isTopLevelOperation) {
		super(CommonMessages.RealizeNodes, notification, isTopLevelOperation, nodes.toArray(new Node[0]));

		for(Node node: nodes)
			addOperation(new RealizeNode(node, notification));
	}
}
