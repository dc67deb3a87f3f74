/*
 * Adds an empty xsl:otherwise at the configured Location relative to a selected xsl:choose. Unlike
 * most insert actions, the target has to be a Choose, not just any element; other selections make
 * run return without change. The new node goes through Executor.executeWithHistory as one
 * InsertNode.
 */
package de.lanritro.xslteditor.core.actions.keyactions.popupmenu;

import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.actions.BaseAction;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xslt.Choose;
import de.lanritro.xslteditor.core.model.xslt.Otherwise;
import de.lanritro.xslteditor.core.operations.Executor;
import de.lanritro.xslteditor.core.operations.InsertNode;

/**
 * Adds a xsl:otherwise element relative to an existing element of type xsl:choose
 */
public class XSLotherwise extends BaseAction
{
    // ------------------------------------------------------------------------
    // FIELDS
    // ------------------------------------------------------------------------

    private final Location location;

    // ------------------------------------------------------------------------
    // CONSTRUCTORS
    // ------------------------------------------------------------------------

    /**
     * Allocate a new {@link XSLotherwise} on the selected node
     */
    public XSLotherwise()
    {
        // The default Location.ON places the otherwise on the selected choose itself.
        this(Location.ON);
    }

    /**
     * Allocate a new {@link XSLotherwise}
     * 
     * @param location the location
     */
    public XSLotherwise(Location location)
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

        // Any node that is not a Choose, including other XSLT elements, is ignored.
        if (target instanceof Choose)
        {
            Otherwise otherwise = new Otherwise();

            // A new Otherwise is created on each run, so each run inserts a separate node.
            Executor.executeWithHistory(new InsertNode(target, otherwise, this.location));
        }
    }
}
