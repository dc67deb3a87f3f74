/*
 * Base class for undoable operations that report model changes through a shared
 * NotificationSupport. Running an operation for the first time goes through redo, so the first run
 * and any later redo use the same code. The fire methods only forward to the shared notifier.
 */
package de.lanritro.xslteditor.core.operations;

import de.lanritro.xslteditor.core.event.NotificationSupport;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xslt.EvaluableElement;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.AbstractOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public abstract class NotifyingOperation extends AbstractOperation {
	protected final NotificationSupport notification;

	public NotifyingOperation(String label, NotificationSupport notification) {
		super(label);
		this.notification = notification;
	}
	@Override public IStatus execute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		// Subclasses implement redo only; the first execution runs the same path.
		return redo(monitor, info);
	}

	public void fireStructureChanged(Node parent) {
		notification.fireStructureChanged(parent);
	}
	public void fireXPathChanged(EvaluableElement node) {
		notification.fireXPathChanged(node);
	}
}
