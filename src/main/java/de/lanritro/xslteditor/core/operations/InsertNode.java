/*
 * Inserts a node into the model as an undoable composite. The constructor first queues a
 * RealizeNode when the node that will receive the insertion is virtual, then an InsertNodeStep
 * that places the node before, on or after the target. The step picks the namespace, attribute or
 * child list by the node's kind and fires a structure-changed notification on the receiving
 * parent. The public constructor runs as a top-level operation that selects the new node; the
 * package constructor lets other composites such as MoveNode nest it.
 */
package de.lanritro.xslteditor.core.operations;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.event.NotificationBuffer;
import de.lanritro.xslteditor.core.event.NotificationSupport;
import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Namespace;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xslt.Doc;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class InsertNode extends CompositeOperation {

	private static class InsertNodeStep extends NotifyingOperation {

		private final Node node;
		private final Node target;
		private final Location location;

		InsertNodeStep(Node target, Node node, Location location,
				NotificationSupport notification) {
			super(CommonMessages.InsertNode_InsertNode, notification);
			this.node = node;
			this.target = target;
			this.location = location;
		}

		@Override
		public IStatus redo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			switch (location) {
			case BEFORE:
				// A Doc parent is not an Element, so it takes the generic insertBefore instead of
				// the typed dispatch in insertBeforeSibling.
				if (target.getParent() instanceof Doc) {
					target.getParent().insertBefore(target, node);
					fireStructureChanged(target.getParent());
					break;
				}
				insertBeforeSibling((Element) target.getParent(), target,
						node);
				break;
			case ON:
				insertChild((Element) target, node);
				break;
			case AFTER:
				if (target.getParent() instanceof Doc) {
					((Doc)target.getParent()).insertAfter(target, node);
					fireStructureChanged(target.getParent());
					break;
				}
				// Within an Element, AFTER becomes an insert before the target's next sibling;
				// when there is none, insertBeforeSibling appends at the end.
				insertAfterSibling(target, node);
				break;
			default:
				break;
			}
			return Status.OK_STATUS;
		}

		@Override
		public IStatus undo(IProgressMonitor monitor, IAdaptable info)
				throws ExecutionException {
			// Undo removes the node from whatever parent it has at that time, which reverses any
			// of the three locations.
			removeChild(node);
			return Status.OK_STATUS;
		}

		private void insertBeforeSibling(Element parent, Node sibling,
				Node newNode) {
			if (sibling != null) {
				// The typed overloads are used only when the new node and the sibling are the same
				// kind; any other pairing goes to the generic child insertBefore.
				if ((newNode instanceof Namespace)
						&& (sibling instanceof Namespace))
					parent.insertBefore((Namespace) sibling, (Namespace) newNode);
				else if ((newNode instanceof Attribute)
						&& (sibling instanceof Attribute))
					parent.insertBefore((Attribute) sibling, (Attribute) newNode);
				else
					parent.insertBefore(sibling, newNode);
			} else {
				if (newNode instanceof Namespace)
					parent.appendNamespace((Namespace) newNode);
				else if (newNode instanceof Attribute)
					parent.appendAttribute((Attribute) newNode);
				else
					parent.appendChild(newNode);
					
			}
			fireStructureChanged(parent);
		}

		private void insertAfterSibling(Node sibling, Node newNode) {
			insertBeforeSibling((Element) sibling.getParent(), sibling
					.nextSibling(), newNode);
		}

		/**
		 * ON always appends, so the node lands after the existing namespaces, attributes or
		 * children of its kind.
		 */
		private void insertChild(Element parent, Node newNode) {
			if (newNode instanceof Namespace)
				parent.appendNamespace((Namespace) newNode);
			else if (newNode instanceof Attribute)
				parent.appendAttribute((Attribute) newNode);
			else
				parent.appendChild(newNode);
			fireStructureChanged(parent);
		}

		private void removeChild(Node child) {
			// The parent is read before removal so that the notification reaches the node that
			// held the child.
			Node parent = child.getParent();
			if (parent instanceof Element) {
				Element element = (Element) parent;
				if (child instanceof Namespace)
					element.removeNamespace((Namespace) child);
				else if (child instanceof Attribute)
					element.removeAttribute((Attribute) child);
				else
					element.removeChild(child);
				
			} else parent.removeChild(child);
			fireStructureChanged(parent);
		}

	}

	public InsertNode(Node target, Node node, Location location) {
		// Top-level use: notifications go to the buffer found for the target, and the inserted
		// node becomes the new selection.
		this(target, node, location, getNotificationBuffer(target), true, node);
	}

	InsertNode(Node target, Node node, Location location,
			NotificationBuffer notification) {
		// Nested use: not top-level, and no new selection is passed.
		this(target, node, location, notification, false);
	}

	private InsertNode(Node target, Node node, Location location,
			NotificationBuffer notification, boolean isTopLevelOperation,
			Node... newSelection) {
		super(CommonMessages.InsertNode_InsertNode, notification, isTopLevelOperation, newSelection);
		assert node != null;
		assert target != null;
		assert location != null;
		switch (location) {
		case BEFORE:
		case AFTER:
			if (node instanceof Namespace)
				assert(target instanceof Namespace);
			if (node instanceof Attribute)
				assert(target instanceof Attribute);
			// BEFORE and AFTER insert into the target's parent, so the parent is realized. ON
			// inserts into the target itself, so the target is realized. Each RealizeNode is added
			// ahead of InsertNodeStep so it runs first.
			if (target.getParent().isVirtual())
				addOperation(new RealizeNode(target.getParent(),
						notification));
			break;
		case ON:
			assert(target instanceof Element);
			if (target.isVirtual())
				addOperation(new RealizeNode(target, notification));
			break;
		default:
			// An unexpected location fails only when assertions are enabled. Otherwise InsertNodeStep
			// is still added, and its default branch does nothing.
			assert false;
		}
		addOperation(new InsertNodeStep(target, node, location, notification));
	}
}
