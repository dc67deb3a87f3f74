/*
 * Inserts a new xsl:element relative to the single selected element. A dialog collects a name and
 * a namespace, StringProcessor parses the accepted text, and the result is cast to the XSLT
 * Element type and inserted at the configured Location through Executor.executeWithHistory.
 * Selections of another size, or a node that is not an element, do nothing.
 */
package de.lanritro.xslteditor.core.actions.keyactions.popupmenu;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.actions.BaseAction;
import de.lanritro.xslteditor.core.model.StringProcessor;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.operations.Executor;
import de.lanritro.xslteditor.core.operations.InsertNode;
import de.lanritro.xslteditor.core.ui.dialog.XSLElementEditDialog;
import de.lanritro.xslteditor.core.validators.XSLElementValidator;

import javax.xml.stream.XMLStreamException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Display;

/**
 * Adds a xsl:element element on the selected node or after or before an existing element
 */
public class XSLelement extends BaseAction
{
    // ------------------------------------------------------------------------
    // FIELDS
    // ------------------------------------------------------------------------

    private final Location location;

    // ------------------------------------------------------------------------
    // CONSTRUCTORS
    // ------------------------------------------------------------------------

    /**
     * Allocate a new {@link XSLelement} on the selected node
     */
    public XSLelement()
    {
        // Without an argument the action uses Location.ON, placing the new node on the selected
        // node.
        this(Location.ON);
    }

    /**
     * Allocate a new {@link XSLelement}
     * 
     * @param location the location
     */
    public XSLelement(Location location)
    {
        super();
        this.location = location;
    }

    // ------------------------------------------------------------------------
    // METHODS
    // ------------------------------------------------------------------------

    @Override
    public void run()
    {
        // validation
        if (getSelection().size() != 1)
        {
            return;
        }

        Node target = (Node) getSelection().getFirstElement();

        // Only elements are valid targets; other nodes make run return without a change.
        if (target instanceof Element)
        {
            // Name and namespace start as null because nothing exists yet; XSLElementValidator
            // checks the input before OK is accepted.
            XSLElementEditDialog dialog =
                    new XSLElementEditDialog(Display.getCurrent().getActiveShell(), CommonMessages.XSLElement_Add_XSLElement, null, null,
                            new XSLElementValidator());

            if (dialog.open() == Dialog.OK)
            {
                try
                {
                    // The parsed node must be the XSLT Element type, which is distinct from the
                    // XML model Element imported above, so the fully qualified name is needed.
                    de.lanritro.xslteditor.core.model.xslt.Element e =
                            (de.lanritro.xslteditor.core.model.xslt.Element) StringProcessor.parseElement(dialog.getValue());
                    Executor.executeWithHistory(new InsertNode((Node) this.getSelection().getFirstElement(), e, this.location));
                }
                catch (XMLStreamException e)
                {
                    // A parse failure is printed and nothing is inserted.
                    e.printStackTrace();
                }
            }
        }
    }
}
