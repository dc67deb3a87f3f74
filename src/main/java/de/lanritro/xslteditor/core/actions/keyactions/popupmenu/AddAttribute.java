/*
 * Asks for a new attribute on the single selected node and records its insertion as an undoable
 * step. run() checks the target against the location, picks the element that will own the
 * attribute, validates and parses the dialog text against it, and passes the result to the
 * executor as an InsertNode. A cancelled dialog or a parse failure changes nothing.
 */
package de.lanritro.xslteditor.core.actions.keyactions.popupmenu;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.actions.BaseAction;
import de.lanritro.xslteditor.core.model.StringProcessor;
import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.operations.Executor;
import de.lanritro.xslteditor.core.operations.InsertNode;
import de.lanritro.xslteditor.core.ui.dialog.AttributeEditDialog;
import de.lanritro.xslteditor.core.validators.AttributeValidator;

import javax.xml.stream.XMLStreamException;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

public class AddAttribute extends BaseAction
{
	/**
	 * Placement relative to the selected node; ON, the default, requires an Element target.
	 */
	private Location location = Location.ON;

	public AddAttribute()
	{
		this(Location.ON);
	}

	public AddAttribute(Location location)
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

			// Past the ON check, other locations accept either an Element or an existing Attribute
			// as target.
			if ( !(target instanceof Element) && !(target instanceof Attribute)) return;
			if (target instanceof Attribute && location.equals(Location.ON)) location = Location.AFTER;
			// The owner is the target itself or, for a selected attribute, that attribute's
			// parent.
			Element context = (Element) ((target instanceof Element) ? target : target.getParent());

			AttributeEditDialog dialog = new AttributeEditDialog(Display.getCurrent().getActiveShell(), CommonMessages.AddAttribute_Add_Attribute, null, null, new AttributeValidator(context,
					target instanceof Attribute ? (Attribute) target : null, false));

			if (dialog.open() == Window.OK)
			{
				try
				{
					Attribute xa = StringProcessor.parseAttribute(context, dialog.getValue());
					Executor.executeWithHistory(new InsertNode((Node) getSelection().getFirstElement(), xa, location));
				}
				catch (XMLStreamException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
