/*
 * Renames the first selected node by opening a dialog filled with its current name, parsing the
 * accepted text back into a new node through StringProcessor, and swapping the old node for it
 * with a ReplaceNode run by Executor.executeWithHistory. The node's type picks the dialog and
 * validator: xsl:attribute and xsl:element edit a name plus a namespace, while xsl:variable and
 * other elements edit one line. Each branch compares the old and new forms and skips the
 * replacement when they match. A parse failure is printed and leaves the model as it was.
 */
package de.lanritro.xslteditor.core.actions.keyactions.popupmenu;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.actions.BaseAction;
import de.lanritro.xslteditor.core.model.StringProcessor;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Namespace;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xslt.Attribute;
import de.lanritro.xslteditor.core.model.xslt.Stylesheet;
import de.lanritro.xslteditor.core.model.xslt.Variable;
import de.lanritro.xslteditor.core.operations.Executor;
import de.lanritro.xslteditor.core.operations.ReplaceNode;
import de.lanritro.xslteditor.core.ui.dialog.SingleLineEditDialog;
import de.lanritro.xslteditor.core.ui.dialog.XSLAttributeEditDialog;
import de.lanritro.xslteditor.core.ui.dialog.XSLElementEditDialog;
import de.lanritro.xslteditor.core.validators.ElementValidator;
import de.lanritro.xslteditor.core.validators.XSLAttributeValidator;
import de.lanritro.xslteditor.core.validators.XSLElementValidator;
import de.lanritro.xslteditor.core.validators.XSLVariableValidator;

import javax.xml.stream.XMLStreamException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;

/**
 * Allows to rename a selected element, attribute, variable or an xsl:element
 */
public class RenameAD extends BaseAction
{
    // ------------------------------------------------------------------------
    // METHODS
    // ------------------------------------------------------------------------

    @Override
    public void run()
    {
        IStructuredSelection selection = getSelection();
        // An empty selection leaves nothing to rename; only the first element is used, so any
        // further selected items are ignored.
        if (selection.isEmpty())
        {
            return;
        }

        Object elem = selection.getFirstElement();

        // The stylesheet root is never renamed. Inside this block elem is always an Element, so
        // the specific types must be tested first; the final Element branch catches everything
        // that is left and would hide them if it came earlier.
        if (elem instanceof Element && !(elem instanceof Stylesheet))
        {
            if ((selection.getFirstElement()) instanceof Attribute)
            {
                Attribute attr = (Attribute) (selection.getFirstElement());
                // Display.getCurrent() returns a display only on the SWT UI thread, so run must be
                // called there. The dialog starts with the attribute's current name and namespace.
                XSLAttributeEditDialog dialog =
                        new XSLAttributeEditDialog(Display.getCurrent().getActiveShell(), CommonMessages.RenameAD_Rename_XSLAttribute,
                                attr.getAttName(), attr.getAttNamespace(), new XSLAttributeValidator());
                // The old form is rebuilt as text and compared with the dialog value below; for
                // example, name a and namespace n give xsl:attribute name="a" namespace="n", and
                // only a different dialog value leads to a replacement.
                String oldValue = "xsl:attribute name=\"" + attr.getAttName() + "\" namespace=\"" + attr.getAttNamespace() + "\"";
                Element newElement = null;
                if (dialog.open() == Dialog.OK)
                {
                    try
                    {
                        // Parsing happens before the change check, so text that cannot be parsed
                        // ends in the catch even when it equals the old form.
                        newElement = StringProcessor.parseElement(attr, dialog.getValue());
                        if (!oldValue.equals(dialog.getValue()))
                        {
                            // The replacement goes through Executor.executeWithHistory instead of
                            // editing the tree directly.
                            Executor.executeWithHistory(new ReplaceNode((Node) selection.getFirstElement(), (Attribute) newElement));
                        }
                    }
                    catch (XMLStreamException e)
                    {
                        // On a parse error the stack trace is printed and nothing is replaced.
                        e.printStackTrace();
                    }
                }
            }
            else if (elem instanceof de.lanritro.xslteditor.core.model.xslt.Element)
            {
                de.lanritro.xslteditor.core.model.xslt.Element elm =
                        (de.lanritro.xslteditor.core.model.xslt.Element) elem;
                XSLElementEditDialog dialog =
                        new XSLElementEditDialog(Display.getCurrent().getActiveShell(), CommonMessages.Rename_XSLElement, elm.getAttName(),
                                elm.getAttNamespace(), new XSLElementValidator());
                // This uses the same comparison as the attribute branch, with xsl:element as the
                // leading text.
                String oldValue = "xsl:element name=\"" + elm.getAttName() + "\" namespace=\"" + elm.getAttNamespace() + "\"";
                Element newElement = null;
                if (dialog.open() == Dialog.OK)
                {
                    try
                    {
                        newElement = StringProcessor.parseElement(elm, dialog.getValue());
                        if (!oldValue.equals(dialog.getValue()))
                        {
                            Executor.executeWithHistory(new ReplaceNode((Node) selection.getFirstElement(), newElement));
                        }
                    }
                    catch (XMLStreamException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            else if (elem instanceof Variable)
            {
                Variable elm = (Variable) elem;
                // The validator gets the variable's parent and the variable itself; the add action
                // passes null in that second place.
                SingleLineEditDialog dialog =
                        new SingleLineEditDialog(Display.getCurrent().getActiveShell(), CommonMessages.Rename_XSLElement, null,
                                elm.getAttName(), new XSLVariableValidator((Element) elm.getParent(), elm));
                Variable newVariable = null;
                if (dialog.open() == Dialog.OK)
                {
                    try
                    {
                        // Only the name comes from the dialog. The existing select expression is
                        // carried over, escaped, so renaming keeps it. Example: renaming x with
                        // select "a/b" to y yields xsl:variable name="y" select="a/b".
                        String newValue = "xsl:variable name=\"" + dialog.getValue() + "\"";
                        if (elm.getStringXPath() != null)
                        {
                            newValue += " select=\"" + StringProcessor.escapeAttributeValue(elm.getStringXPath()) + "\"";
                        }
                        newVariable = (Variable) StringProcessor.parseElement(newValue);
                        // Only the names are compared, so entering the same name skips the
                        // replacement even though a new variable was parsed.
                        if (!elm.getAttName().equals(dialog.getValue()))
                        {
                            Executor.executeWithHistory(new ReplaceNode((Node) selection.getFirstElement(), newVariable));
                        }
                    }
                    catch (XMLStreamException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            else if (elem instanceof Element)
            {
                // This is the catch-all for plain elements; its display name is built as
                // prefix:localPart.
                Element oldElement = (Element) elem;
                StringBuilder oldValue = new StringBuilder();
                String oldNamespaceURI = oldElement.getName().getNamespaceURI();
                // A prefix is added only when the namespace URI is non-empty and resolves to a
                // non-empty prefix; a missing mapping gives the bare local part. Example: a
                // namespace bound to fo with local part block gives fo:block, and no namespace
                // gives block.
                if (oldNamespaceURI != null && oldNamespaceURI.length() > 0)
                {
                    Namespace namespace = oldElement.getNamespace(oldNamespaceURI);
                    String prefix = (namespace != null) ? namespace.getPrefix() : "";
                    if (prefix.length() > 0)
                    {
                        oldValue.append(prefix);
                        oldValue.append(':');
                    }
                }
                oldValue.append(oldElement.getName().getLocalPart());

                // The dialog starts with that qualified name, and the validator is built around
                // the old element.
                SingleLineEditDialog dialog =
                        new SingleLineEditDialog(Display.getCurrent().getActiveShell(), CommonMessages.Rename_Element, null, oldValue
                                .toString(), new ElementValidator(oldElement));
                if (dialog.open() == Dialog.OK)
                {
                    try
                    {
                        // The new element is parsed in the context of the old one. Its qualified
                        // name is then rebuilt by the same prefix rules so that it can be compared
                        // like for like.
                        Element newElement = StringProcessor.parseElement(oldElement, dialog.getValue());
                        StringBuilder newValue = new StringBuilder();
                        String newNamespaceURI = newElement.getName().getNamespaceURI();
                        if (newNamespaceURI != null && newNamespaceURI.length() > 0)
                        {
                            Namespace namespace = newElement.getNamespace(newNamespaceURI);
                            String prefix = (namespace != null) ? namespace.getPrefix() : "";
                            if (prefix.length() > 0)
                            {
                                newValue.append(prefix);
                                newValue.append(':');
                            }
                        }
                        newValue.append(newElement.getName().getLocalPart());
                        // The rebuilt names are compared instead of the raw dialog text, so input
                        // that resolves to the same prefix and local part causes no replacement.
                        if (!oldValue.toString().equals(newValue.toString()))
                        {
                            // oldElement is the selection's first element, so this matches the
                            // other branches.
                            Executor.executeWithHistory(new ReplaceNode(oldElement, newElement));
                        }
                    }
                    catch (XMLStreamException e)
                    {
                        // A parse failure is printed and the element stays as it was.
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
