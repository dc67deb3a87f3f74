/*
 * Asks for a new element for the single selected node and inserts it at the configured location as
 * an undoable step. run() rejects attribute and namespace targets, and for ON any non-Element
 * target. It then takes a context element, which both the validator and the parser receive, and
 * hands the parsed element to the executor as an InsertNode.
 */
package de.lanritro.xslteditor.core.actions.keyactions.popupmenu;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.actions.BaseAction;
import de.lanritro.xslteditor.core.model.StringProcessor;
import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Namespace;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.operations.Executor;
import de.lanritro.xslteditor.core.operations.InsertNode;
import de.lanritro.xslteditor.core.ui.dialog.SingleLineEditDialog;
import de.lanritro.xslteditor.core.validators.ElementValidator;

import javax.xml.stream.XMLStreamException;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

public class AddElement extends BaseAction
{
	/**
	 * Placement relative to the selected node; the no-argument constructor uses ON, and
	 * AddElementSibling uses AFTER.
	 */
	private final Location location;

	public AddElement()
	{
		this(Location.ON);
	}

	public AddElement(Location location)
	{
		super();
		this.location = location;
	}

	@Override
	public void run()
	{
		if (getSelection().size() == 1)
		{
			Node target = (Node) getSelection().getFirstElement();
			// check location
			if (location == Location.ON && !(target instanceof Element)) return;
			if (target instanceof Attribute) return;
			if (target instanceof Namespace) return;

			// Context is the target when it is an Element, else the target's parent, for example
			// the enclosing element of a text node chosen with AFTER.
			Element context = (Element) ((target instanceof Element) ? target : target.getParent());

			SingleLineEditDialog dialog = new SingleLineEditDialog(Display.getCurrent().getActiveShell(), CommonMessages.AddElement_Add_Element, null, null, new ElementValidator(context));

			if (dialog.open() == Window.OK)
			{
				try
				{
					Element e = StringProcessor.parseElement(context, dialog.getValue());
					Executor.executeWithHistory(new InsertNode(target, e, location));
				}
				catch (XMLStreamException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
