package de.lanritro.xslteditor.core.actions.keyactions.popupmenu;

import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.actions.BaseAction;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xslt.ForEach;
import de.lanritro.xslteditor.core.operations.Executor;
import de.lanritro.xslteditor.core.operations.InsertNode;

/**
 * Adds a xsl:foreach element at selected node or after or before an existing element
 */
public class XSLforeach extends BaseAction
{
    // ------------------------------------------------------------------------
    // FIELDS
    // ------------------------------------------------------------------------

    private final Location location;

    // ------------------------------------------------------------------------
    // CONSTRUCTORS
    // ------------------------------------------------------------------------

    /**
     * Allocate a new {@link XSLforeach} on the selected node
     */
    public XSLforeach()
    {
        // Defaults to inserting on the selected node itself.
        this(Location.ON);
    }

    /**
     * Allocate a new {@link XSLforeach}
     * 
     * @param location the location
     */
    public XSLforeach(Location location)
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
            // The new xsl:for-each is created empty and inserted at the configured location
            // through the executor's history.
            ForEach forEach = new ForEach();

            Executor.executeWithHistory(new InsertNode((Node) this.getSelection().getFirstElement(), forEach, this.location));
        }
    }
}
