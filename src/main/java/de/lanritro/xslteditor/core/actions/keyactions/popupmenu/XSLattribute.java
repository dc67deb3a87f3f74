/*
 * Inserts a new xsl:attribute relative to the single selected element. A name-and-namespace dialog
 * collects the attribute, StringProcessor parses the accepted text into an Attribute, and an
 * InsertNode placed at the configured Location runs through Executor.executeWithHistory. A
 * selection of any other size, or a node that is not an element, leaves the document unchanged.
 */
package de.lanritro.xslteditor.core.actions.keyactions.popupmenu;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.actions.BaseAction;
import de.lanritro.xslteditor.core.model.StringProcessor;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xslt.Attribute;
import de.lanritro.xslteditor.core.operations.Executor;
import de.lanritro.xslteditor.core.operations.InsertNode;
import de.lanritro.xslteditor.core.ui.dialog.XSLAttributeEditDialog;
import de.lanritro.xslteditor.core.validators.XSLAttributeValidator;

import javax.xml.stream.XMLStreamException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Display;

/**
 * Adds a xsl:attribute element on the selected node or after or before an existing element
 */
public class XSLattribute extends BaseAction
{
    // ------------------------------------------------------------------------
    // FIELDS
    // ------------------------------------------------------------------------

    private final Location location;

    // ------------------------------------------------------------------------
    // CONSTRUCTORS
    // ------------------------------------------------------------------------

    /**
     * Allocate a new {@link XSLattribute} on the selected node
     */
    public XSLattribute()
    {
        // Without an argument the action uses Location.ON, placing the new node on the selected
        // node rather than before or after it.
        this(Location.ON);
    }

    /**
     * Allocate a new {@link XSLattribute}
     * 
     * @param location the location
     */
    public XSLattribute(Location location)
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

        // Only elements can receive the new node; anything else makes run return without effect.
        if (target instanceof Element)
        {
            // Both initial values are null because the new attribute has no name or namespace yet.
            XSLAttributeEditDialog dialog =
                    new XSLAttributeEditDialog(Display.getCurrent().getActiveShell(), CommonMessages.XSLattribute_Add_XSLAttribute, null, null,
                            new XSLAttributeValidator());

            if (dialog.open() == Dialog.OK)
            {
                try
                {
                    // The parsed node is cast to Attribute and inserted at the stored location
                    // relative to the selected node.
                    Attribute xa = (Attribute) StringProcessor.parseElement(dialog.getValue());
                    Executor.executeWithHistory(new InsertNode((Node) this.getSelection().getFirstElement(), xa, this.location));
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
