package de.lanritro.xslteditor.core.actions.keyactions.popupmenu;

import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.actions.BaseAction;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xslt.CopyOf;
import de.lanritro.xslteditor.core.operations.Executor;
import de.lanritro.xslteditor.core.operations.InsertNode;

/**
 * Adds a xsl:copy-of element on the selected node or after or before an existing element
 */
public class XSLCopyOf extends BaseAction
{
    // ------------------------------------------------------------------------
    // FIELDS
    // ------------------------------------------------------------------------

    private final Location location;

    // ------------------------------------------------------------------------
    // CONSTRUCTORS
    // ------------------------------------------------------------------------

    /**
     * Allocate a new {@link XSLCopyOf} on the selected node
     */
    public XSLCopyOf()
    {
        // Defaults to inserting on the selected node itself.
        this(Location.ON);
    }

    /**
     * Allocate a new {@link XSLCopyOf}
     * 
     * @param location the location
     */
    public XSLCopyOf(Location location)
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

        // Only a single selected Element is a valid target. Anything else is ignored silently.
        Node target = (Node) getSelection().getFirstElement();

        if (target instanceof Element)
        {
            // The new xsl:copy-of is empty. It is inserted relative to the target at the
            // configured location through the executor's history.
            CopyOf copyOf = new CopyOf();

            Executor.executeWithHistory(new InsertNode(target, copyOf, location));
        }
    }
}
