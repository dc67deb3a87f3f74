/*
 * Wraps a target node in a given new node by running child operations in order: the target is
 * realized first if virtual, then the new node is inserted, then the target is moved onto it.
 */
package de.lanritro.xslteditor.core.operations;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.event.NotificationBuffer;
import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Namespace;
import de.lanritro.xslteditor.core.model.xml.Node;

/**
 * This operation wraps an existing node by a new node.
 */
public class WrapNode extends CompositeOperation {

	public WrapNode(Node target, Node node) {
		// The public form is top-level, takes its notification buffer from the target, and passes
		// the new node as the selection afterwards.
		this(target, node, getNotificationBuffer(target), true, node);
	}


	WrapNode(Node target, Node node, NotificationBuffer notification) {
		this(target, node, notification, false);
	}
	
	private WrapNode(Node target, Node node, NotificationBuffer notification, boolean isTopLevelOperation, Node... newSelection) {
		super(CommonMessages.WrapNode_WrapNode, notification, isTopLevelOperation, newSelection);
		
		if(target.isVirtual()) {
			addOperation(new RealizeNode(target, notification));
		}
		// Attributes and namespaces get the new node inserted on their parent rather than before
		// themselves.
		if(target instanceof Attribute || target instanceof Namespace) {
			addOperation(new InsertNode(target.getParent(), node, Location.ON, notification));
		} else {
			addOperation(new InsertNode(target, node, Location.BEFORE, notification));
		}
		addOperation(new MoveNode(node, target, Location.ON, notification));
	}

}
