package de.lanritro.xslteditor.core.operations;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.event.NotificationBuffer;
import de.lanritro.xslteditor.core.model.ViewAs;
import de.lanritro.xslteditor.core.model.xml.Node;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;

/**
 * Move nodes above. Inspite of name, the nodes are copied, not moved.
 */
public class MoveNodesAbove extends CompositeOperation {
	public MoveNodesAbove(Node target, Node[] nodes) {
		this(target, nodes, getNotificationBuffer(target), true, null);
	}

	public MoveNodesAbove(Node target, Node[] nodes, Node... newSelection) {
		this(target, nodes, getNotificationBuffer(target), true, newSelection);
	}

	MoveNodesAbove(Node target, Node[] nodes, NotificationBuffer notification) {
		this(target, nodes, notification, false);
	}

	/**
	 * Requires at least one node, since nodes[0] is read without a check.
	 */
	private MoveNodesAbove(Node target, Node[] nodes, NotificationBuffer notification,
			boolean isTopLevelOperation, Node... newSelection) {
		super(CommonMessages.MoveNodes_MoveNodes, notification, isTopLevelOperation, newSelection);
		nodes = ViewAs.independentBranchRoots(nodes).toArray(new Node[0]);

		List<Node> copy = new LinkedList<Node>();
		List<Node> nodesList = Arrays.asList(nodes);
		// Copies of adjacent selected nodes share one target and keep their order: with a,b
		// selected next to each other, both copies go before a, giving a',b',a,b.
		Node targetForCopy = nodes[0];

		for(Node node: nodes) {
			Node copyOfNode = node.copy();
			copy.add(copyOfNode);
			// Copy each node in turn. A new target is only chosen when the node
			// does not directly follow another selected node; otherwise the copy
			// is inserted before the target of the previous copy.
			if(!nodesList.contains(node.previousSibling()))
				targetForCopy = node;

			addOperation(new MoveNode(targetForCopy, copyOfNode, Location.BEFORE, notification));
		}
		// The selection after the operation is the copies, replacing any selection passed to the
		// constructor.
		this.newSelection = new StructuredSelection(copy.toArray(new Node[0]));
	}
}
