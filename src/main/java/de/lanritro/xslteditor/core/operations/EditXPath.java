package de.lanritro.xslteditor.core.operations;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.event.NotificationBuffer;
import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xslt.EvaluableElement;
import de.lanritro.xslteditor.core.model.xslt.XslElement;

import javax.xml.namespace.QName;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Sets a new XPath expression for an {@link EvaluableElement}, or an XPath attribute of an
 * {@link XslElement}.
 */
public class EditXPath extends CompositeOperation {

    /**
     * Its own change is applied before the inherited redo. That redo runs any added children and,
     * when top-level, fires the buffer and sets the selection.
     */
    private final EvaluableElement element;
    private final String xpath;
    private String originalXPath;
    /**
     * Set instead of element when an XPath attribute of an XSLT 2.0 element is edited.
     */
    private XslElement xslElement;
    private QName attribute;
    
    /**
     * Edit the XPath expression of the given element as top-level operation, using the notification buffer of the element's owner document.
     */
    public EditXPath(final EvaluableElement element, final String xpath) {
        // As a top-level edit, the edited element becomes the selection.
        this(element, xpath, element.getOwnerDocument().notification, true, element);
    }

    EditXPath(final EvaluableElement element, final String xpath, final NotificationBuffer notification) {
        this(element, xpath, notification, false);
    }

    EditXPath(final XslElement element, final QName attribute, final String xpath, final NotificationBuffer notification) {
        this((EvaluableElement) null, xpath, notification, false);
        this.xslElement = element;
        this.attribute = attribute;
    }

    EditXPath(final EvaluableElement element, final String xpath, final NotificationBuffer notification, final boolean isTopLevelOperation, final Node ... newSelection) {
        super(CommonMessages.EditXPath_EditXPath, notification, isTopLevelOperation, newSelection);
        this.element = element;
        this.xpath = xpath;
    }

    @Override // AbstractOperation
    public IStatus redo(final IProgressMonitor monitor, final IAdaptable info) throws ExecutionException {
        // The original is read on every redo, not at construction, so undo restores the state just
        // before the latest redo. Undo therefore needs a prior redo.
        if (xslElement != null) {
            final Attribute original = xslElement.getAttribute(attribute);
            // A missing attribute is restored as missing: setAttribute removes it for null.
            originalXPath = (original != null) ? original.getValue() : null;
            xslElement.setAttribute(attribute, xpath, true);
            fireStructureChanged(xslElement);
        } else {
            originalXPath = element.getStringXPath();
            element.setXPath(xpath, true);
            fireXPathChanged(element);
        }
        // This is called after firing, so a top-level fireAll includes this element's XPath
        // change.
        super.redo(monitor, info);
        return Status.OK_STATUS;
    }

    @Override // AbstractOperation
    public IStatus undo(final IProgressMonitor monitor, final IAdaptable info) throws ExecutionException {
        if (xslElement != null) {
            xslElement.setAttribute(attribute, originalXPath, true);
            fireStructureChanged(xslElement);
        } else {
            element.setXPath(originalXPath, true);
            fireXPathChanged(element);
        }
        // For a top-level edit this flushes the buffered event and restores the old selection.
        super.undo(monitor, info);
        return Status.OK_STATUS;
    }
}
