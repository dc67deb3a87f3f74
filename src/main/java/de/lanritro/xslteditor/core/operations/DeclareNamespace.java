/*
 * Adds a namespace declaration to an element on redo and removes it on undo, firing a
 * structure-change notification for the element after each step so that listeners see the change.
 */
package de.lanritro.xslteditor.core.operations;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.event.NotificationSupport;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Namespace;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Adds a namespace declaration to an element.
 */
public class DeclareNamespace extends NotifyingOperation {
    private final Namespace namespace;
    private final Element element;

    /**
     * The notification support goes to the superclass, and fireStructureChanged reports through
     * it.
     */
    public DeclareNamespace(final Element element, final Namespace namespace, final NotificationSupport notification) {
        super(CommonMessages.DeclareNamespace_DeclareNamespace, notification);
        this.element = element;
        this.namespace = namespace;
    }

    @Override // AbstractOperation
    public IStatus redo(final IProgressMonitor monitor, final IAdaptable info) throws ExecutionException {
        element.appendNamespace(namespace);
        fireStructureChanged(element);
        return Status.OK_STATUS;
    }

    @Override // AbstractOperation
    public IStatus undo(final IProgressMonitor monitor, final IAdaptable info) throws ExecutionException {
        // Undo removes the same Namespace instance that redo appended. No other state is kept, so
        // redo and undo can alternate any number of times.
        element.removeNamespace(namespace);
        fireStructureChanged(element);
        return Status.OK_STATUS;
    }
}
