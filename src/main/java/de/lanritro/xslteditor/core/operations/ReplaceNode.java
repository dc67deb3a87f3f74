/*
 * Replaces a target node with a new node in three ordered steps. First the new node is inserted
 * before the target. Then, if the target is an element, its attributes, namespaces and children
 * are moved onto the new node. Finally the target is deleted.
 */
package de.lanritro.xslteditor.core.operations;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.event.NotificationBuffer;
import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Node;

import java.util.ArrayList;

public class ReplaceNode extends CompositeOperation {
	public ReplaceNode(Node target, Node node) {
		this(target, node, getNotificationBuffer(target), true, node);
	}
	ReplaceNode(Node target, Node node, NotificationBuffer notification) {
		this(target, node, notification, false);
	}

	private ReplaceNode(Node target, Node node, NotificationBuffer notification,
			boolean isTopLevelOperation, Node... newSelection) {
		super(CommonMessages.ReplaceNode_ReplaceNode, notification, isTopLevelOperation, newSelection);

		addOperation(new InsertNode(target, node, Location.BEFORE, notification));
		if(target instanceof Element) {
			Element e = (Element) target;
			// This step comes before the delete, so the target still holds its contents while they
			// are moved.
			addOperation(new MoveNodes(node, kidsOf(e), Location.ON, notification));
		}
		addOperation(new DeleteNode(target, notification));
	}

	/**
	 * Collects attributes first, then namespaces, then child nodes. Internal attributes are left
	 * out, so they stay on the target and are deleted with it.
	 */
	private Node[] kidsOf(Element e) {
		ArrayList<Node> children = new ArrayList<Node>();
		for(Attribute attr: e.getAttributes())
			if(!attr.isInternal())
				children.add(attr);
		children.addAll(e.getNamespaces());
		children.addAll(e.getChildren());
		return children.toArray(new Node[0]);
	}
}
