package de.lanritro.xslteditor.core.operations;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.event.NotificationSupport;
import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Namespace;
import de.lanritro.xslteditor.core.model.xml.Node;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Deletes a node from its parent's content or, in case of namespaces and attributes, their respective declarations.
 */
public class DeleteNode extends NotifyingOperation {

    private final Node target;
    private final Node parent;
    private Node nextSibling;

    /**
     * @param target is the node to be deleted
     */
    public DeleteNode(final Node target, final NotificationSupport notification) {
        super(CommonMessages.DeleteNode_DeleteNode, notification);
        this.target = target;
        // Parent and next sibling are captured before deletion; redo takes the next sibling again,
        // as earlier steps of a composite may have removed it. Undo inserts relative to them, so
        // both must be back in place first, which reverse undo order in a composite gives.
        this.parent = target.getParent();
        this.nextSibling = target.nextSibling();
    }

    @Override // AbstractOperation
    public IStatus redo(final IProgressMonitor monitor, final IAdaptable info) throws ExecutionException {
        nextSibling = target.nextSibling();
        // Namespaces and attributes are not children; they are removed from the parent element's
        // own lists, so the parent must be an Element.
        if (target instanceof Namespace) {
            ((Element)parent).removeNamespace((Namespace)target);
        } else if (target instanceof Attribute) {
            ((Element)parent).removeAttribute((Attribute)target);
        } else {
            parent.removeChild(target);
        }
        fireStructureChanged(parent);
        return Status.OK_STATUS;
    }

    @Override // AbstractOperation
    public IStatus undo(final IProgressMonitor monitor, final IAdaptable info) throws ExecutionException {
        // Inserting before the recorded sibling restores the original position. No sibling means
        // the node was last, so it is appended.
        if (nextSibling != null) {
            if (target instanceof Namespace) {
                ((Element)parent).insertBefore((Namespace)nextSibling, (Namespace)target);
            } else if (target instanceof Attribute) {
                ((Element)parent).insertBefore((Attribute)nextSibling, (Attribute)target);
            } else {
                parent.insertBefore(nextSibling, target);
            }
        } else {
            if (target instanceof Namespace) {
                ((Element)parent).appendNamespace((Namespace)target);
            } else if (target instanceof Attribute) {
                ((Element)parent).appendAttribute((Attribute)target);
            } else {
                parent.appendChild(target);
            }
        }
        fireStructureChanged(parent);
        return Status.OK_STATUS;
    }
}
