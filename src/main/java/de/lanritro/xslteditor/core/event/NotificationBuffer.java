package de.lanritro.xslteditor.core.event;

import de.lanritro.xslteditor.core.model.ViewAs;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xslt.EvaluableElement;

import java.util.LinkedList;
import java.util.List;

/**
 * This class is a specialisation of {@link NotificationSupport} storing
 * notifications and delaying them as desired by calling {@link #fireAll()}.
 *
 *
 */
public class NotificationBuffer extends NotificationSupport {

	private final List<Node> structureChanged = new LinkedList<Node>();
	private final List<EvaluableElement> xpathChanged = new LinkedList<EvaluableElement>();

	/**
	 * Notify listeners.
	 */
	public void fireAll() {
		// Only a single XPath change with no structure change is forwarded as it is. Any other mix
		// is merged into one structure change at the nodes' common ancestor.
		if (structureChanged.size() != 0 || xpathChanged.size() != 1) {
			List<Node> nodes = new LinkedList<Node>();
			
			// Nodes no longer attached to a document are dropped before the ancestor is computed.
			for (Node node : structureChanged)	if (node.getOwnerDocument() != null)	nodes.add(node);
			for (Node node : xpathChanged)		if (node.getOwnerDocument() != null)	nodes.add(node);
			super.fireStructureChanged(ViewAs.commonAncestor(nodes.toArray(new Node[0])));
		} else {
			super.fireXPathChanged(xpathChanged.get(0));
		}
		// Both buffers are emptied after firing, so each change is delivered once.
		structureChanged.clear();
		xpathChanged.clear();
	}

	/**
	 * Stores the structure change of the given node until {@link #fireAll()} is called.
	 * @param model
	 */
	@Override
	public void fireStructureChanged(Node model) {
		structureChanged.add(model);
	}
	
	@Override
	public void fireXPathChanged(EvaluableElement node) {
		xpathChanged.add(node);
	}
}
