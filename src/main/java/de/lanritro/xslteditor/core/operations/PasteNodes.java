package de.lanritro.xslteditor.core.operations;

import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.event.NotificationBuffer;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Namespace;
import de.lanritro.xslteditor.core.model.xml.Node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Pastes nodes into a target element as one composite operation and selects the pasted nodes
 * afterwards. If every node is exactly a Namespace, each one is inserted ON the target. In a mixed
 * paste, ordinary nodes are inserted ON the target, and each namespace is declared on the
 * document's root element unless the target already has a namespace with that URI.
 */
public class PasteNodes extends CompositeOperation {
	public PasteNodes(Element target, List<Node> nodes) {
		this(target, nodes.toArray(new Node[0]), getNotificationBuffer(target), true);
	}
	private PasteNodes(Element target, Node[] nodes, NotificationBuffer notification, boolean isTopLevelOperation) {
		super("Paste Nodes", notification, isTopLevelOperation, nodes); //$NON-NLS-1$

		// Only namespaces selected: insert them directly into the target.
		if(selectionContainsOnly(Arrays.asList(nodes), Namespace.class)) {
			for(Node node: nodes)
				addOperation(new InsertNode(target, node, Location.ON, notification));
			return;
		}
		for(Node node: nodes)
			if(node instanceof Namespace) {
				Namespace namespace = (Namespace) node;
				Element root = target.getOwnerDocument().getRootElement();
				// Only the target element is checked, but the declaration is made on the root.
				if(!isNamespaceDeclaredOnElement(target, namespace))
					addOperation(new DeclareNamespace(root, namespace, notification));
			}
			else {
				assert !(node instanceof Namespace);
				addOperation(new InsertNode(target, node, Location.ON, notification));
			}
	}
	private boolean isNamespaceDeclaredOnElement(Element element, Namespace namespace) {
		if(element.getNamespace(namespace.getUri()) != null) return true;
		return false;
	}
	/**
	 * Matching uses exact class equality, so a subclass of a listed class does not count. The
	 * method removes every matching node from a copy and returns true when nothing is left.
	 */
	private boolean selectionContainsOnly(List<Node> nodes, Class<?>... classes) {
		ArrayList<Node> list = new ArrayList<Node>(nodes);
		for(Node n: nodes)
			for(Class<?> c: classes)
				if(n.getClass().equals(c))
					list.remove(n);
		return list.isEmpty();
	}
}
