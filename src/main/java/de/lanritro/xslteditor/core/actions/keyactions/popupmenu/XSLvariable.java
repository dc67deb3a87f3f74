/*
 * Inserts a new xsl:variable relative to the single selected element. A one-line dialog asks for
 * the variable name, the name is wrapped into xsl:variable text, parsed by StringProcessor and
 * inserted at the configured Location through Executor.executeWithHistory. Selections of another
 * size, or a node that is not an element, leave the document unchanged.
 */
package de.lanritro.xslteditor.core.actions.keyactions.popupmenu;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.actions.BaseAction;
import de.lanritro.xslteditor.core.model.StringProcessor;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xslt.Variable;
import de.lanritro.xslteditor.core.operations.Executor;
import de.lanritro.xslteditor.core.operations.InsertNode;
import de.lanritro.xslteditor.core.ui.dialog.SingleLineEditDialog;
import de.lanritro.xslteditor.core.validators.XSLVariableValidator;

import javax.xml.stream.XMLStreamException;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Display;

/**
 * Adds a xsl:variable element on the selected node or after or before an existing element
 */
public class XSLvariable extends BaseAction
{
    // ------------------------------------------------------------------------
    // FIELDS
    // ------------------------------------------------------------------------

    private final Location location;

    // ------------------------------------------------------------------------
    // CONSTRUCTORS
    // ------------------------------------------------------------------------

    /**
     * Allocate a new {@link XSLvariable} on the selected node
     */
    public XSLvariable()
    {
        // Without an argument the action uses Location.ON, placing the variable on the selected
        // node.
        this(Location.ON);
    }

    /**
     * Allocate a new {@link XSLvariable}
     * 
     * @param location the location
     */
    public XSLvariable(Location location)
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

        if (target instanceof Element)
        {
            // The validator gets the target element and null in place of an existing variable,
            // because a new name is being added and no variable is being renamed.
            SingleLineEditDialog dialog =
                    new SingleLineEditDialog(Display.getCurrent().getActiveShell(), CommonMessages.XSLVariable_Add_XSLVariable, null, null,
                            new XSLVariableValidator((Element) target, null));

            if (dialog.open() == Dialog.OK)
            {
                try
                {
                    // Only a name attribute is written; for example, entering total builds
                    // xsl:variable name="total" with no select, whereas renaming keeps an existing
                    // select.
                    Variable e =
                            (Variable) StringProcessor.parseElement("xsl:variable name=\"" + dialog.getValue() + "\"");
                    // The parsed variable is inserted at the stored location relative to the
                    // current selection.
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
