/*
 * Inserts a complete xsl:choose, already holding one xsl:when followed by one xsl:otherwise, at
 * the configured Location relative to the single selected element. No dialog is shown; the block
 * is built in memory and handed to Executor.executeWithHistory as a single InsertNode. Selections
 * of another size, or a node that is not an element, are ignored.
 */
package de.lanritro.xslteditor.core.actions.keyactions.popupmenu;

import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.actions.BaseAction;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xslt.Choose;
import de.lanritro.xslteditor.core.model.xslt.Otherwise;
import de.lanritro.xslteditor.core.model.xslt.When;
import de.lanritro.xslteditor.core.operations.Executor;
import de.lanritro.xslteditor.core.operations.InsertNode;

/**
 * Adds a xsl:choose element on the selected node or after or before an existing element
 */
public class XSLchoose extends BaseAction
{
    // ------------------------------------------------------------------------
    // FIELDS
    // ------------------------------------------------------------------------

    private final Location location;

    // ------------------------------------------------------------------------
    // CONSTRUCTORS
    // ------------------------------------------------------------------------

    /**
     * Allocate a new {@link XSLchoose} on the selected node
     */
    public XSLchoose()
    {
        // The default location is Location.ON, placing the block on the selected node.
        this(Location.ON);
    }

    /**
     * Allocate a new {@link XSLchoose}
     * 
     * @param location the location
     */
    public XSLchoose(Location location)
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

        // Any node that is not an element, or a selection of more than one item, leaves the
        // document unchanged.
        if (target instanceof Element)
        {
            Choose choose = new Choose();
            // The children are appended before insertion so that the whole block goes in as one
            // operation; when comes first because XSLT requires otherwise to be the last child of
            // choose.
            choose.appendChild(new When());
            choose.appendChild(new Otherwise());

            // The whole prepared subtree goes through Executor.executeWithHistory as one
            // InsertNode.
            Executor.executeWithHistory(new InsertNode((Node) this.getSelection().getFirstElement(), choose, this.location));
        }
    }
}
