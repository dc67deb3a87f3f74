package de.lanritro.xslteditor.core.operations;

import de.lanritro.xslteditor.core.event.NotificationBuffer;
import de.lanritro.xslteditor.core.model.xml.Node;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;

/**
 * Abstract implementation of an undoable operation consisting of several simple operations.
 */

public abstract class CompositeOperation extends NotifyingOperation {
    /**
     * The viewer is looked up once, at construction; if that lookup fails it stays null and
     * redo/undo never touch the selection.
     */
    private TreeViewer targetViewer;
    private final List<NotifyingOperation> ops = new LinkedList<NotifyingOperation>();
    /**
     * This is captured only for top-level operations, so nested composites keep it null.
     */
    private IStructuredSelection oldSelection;
    protected IStructuredSelection newSelection;
    private final boolean isTopLevelOperation;

    /**
     * @param label ({@link Operation#getLabel()})
     * @param notification buffer to fire all notification events.
     * @param isTopLevelOperation determines if all {@link #notification}s are fired immediately or buffered until this composite operations {@link #redo(IProgressMonitor, IAdaptable)} or {@link #undo(IProgressMonitor, IAdaptable)} terminates.
     * @param newSelection subclassers \ clients that want to set the selection to a new value should provide it here; otherwise pass <code>null</code> to keep the old one.
     */
    protected CompositeOperation(final String label, final NotificationBuffer notification, final boolean isTopLevelOperation, final Node ... newSelection) {
        super(label,notification);
        this.isTopLevelOperation = isTopLevelOperation;
        try {
            targetViewer = Executor.getActiveEditor().lineViewer.targetViewer;
            if (isTopLevelOperation) {
                oldSelection = (IStructuredSelection)targetViewer.getSelection();
            }
            // Only an explicit null keeps the old selection. Calling with no nodes passes an empty
            // array, which gives an empty selection.
            if (newSelection == null) {
                // For a nested operation oldSelection is null, so this is null too; only top-level
                // operations ever apply it.
                this.newSelection = oldSelection;
            } else {
                this.newSelection = new StructuredSelection(newSelection);
            }
        } catch (RuntimeException e) {
            // no active editor available
            targetViewer = null;
        }
    }

    @Override // AbstractOperation
    public IStatus redo(final IProgressMonitor monitor, final IAdaptable info) throws ExecutionException {
        // Children are redone in the order addOperation received them.
        for (final AbstractOperation op : ops) {
            op.redo(monitor, info);
        }
        // Nested composites leave their events queued, so the outermost operation fires the whole
        // tree's events once, after every child has run.
        if (isTopLevelOperation) {
            fireAll();
            if (targetViewer != null) {
                targetViewer.setSelection(newSelection);
            }
        }
        // Child statuses are not inspected; a child can only abort by throwing.
        return Status.OK_STATUS;
    }

    @Override // AbstractOperation
    public IStatus undo(final IProgressMonitor monitor, final IAdaptable info) throws ExecutionException {
        // This runs in reverse so each child is undone against the state its own redo left behind.
        for (int i = ops.size() - 1; i > -1; i--) {
            final AbstractOperation op = ops.get(i);
            op.undo(monitor, info);
        }
        if (isTopLevelOperation) {
            fireAll();
            if (targetViewer != null) {
                targetViewer.setSelection(oldSelection);
            }
        }
        return Status.OK_STATUS;
    }

    /**
     * Method to be invoked by subclassers after their constructor, which first computes all operations to be done and then adds them in the constructors body.
     * <em>ATTENTION</em> These operations will be redone in the given order.
     * Undo reverses that order automatically - <em>DO NOT</em> implement undo by calling undo on these operations again!
     * @param op to be undone and redone by this composite operation.
     */
    protected void addOperation(final NotifyingOperation op) {
        ops.add(op);
    }

    private void fireAll() {
        // The constructor only accepts a NotificationBuffer, so this cast holds.
        NotificationBuffer buffer = (NotificationBuffer)notification;
        buffer.fireAll();
    }

    protected static NotificationBuffer getNotificationBuffer(Node node) {
        return node.getOwnerDocument().notification;
    }
}
