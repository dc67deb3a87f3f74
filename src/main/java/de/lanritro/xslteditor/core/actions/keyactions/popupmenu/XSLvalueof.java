package de.lanritro.xslteditor.core.actions.keyactions.popupmenu;

import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.actions.BaseAction;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xslt.ValueOf;
import de.lanritro.xslteditor.core.operations.Executor;
import de.lanritro.xslteditor.core.operations.InsertNode;

/**
 * Adds a xsl:value-of element on the selected node or after or before an existing element
 */
public class XSLvalueof extends BaseAction
{
    // ------------------------------------------------------------------------
    // FIELDS
    // ------------------------------------------------------------------------

    private final Location location;

    // ------------------------------------------------------------------------
    // CONSTRUCTORS
    // ------------------------------------------------------------------------

    /**
     * Allocate a new {@link XSLvalueof} on the selected node
     */
    public XSLvalueof()
    {
        // Defaults to inserting on the selected node itself.
        this(Location.ON);
    }

    /**
     * Allocate a new {@link XSLvalueof}
     * 
     * @param location the location
     */
    public XSLvalueof(Location location)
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
        if (!isEnabled())
        {
            // Returns without action when the action is disabled, even if run is invoked directly.
            return;
        }

        if (getSelection().size() != 1)
        {
            return;
        }

        // Only a single selected Element is a valid target. Anything else is ignored silently.
        Node target = (Node) getSelection().getFirstElement();

        if (target instanceof Element)
        {
            // The new xsl:value-of is created empty and inserted at the configured location
            // through the executor's history.
            ValueOf valueOf = new ValueOf();

            Executor.executeWithHistory(new InsertNode(target, valueOf, this.location));
        }
    }
}
