/*
 * Asks for a namespace declaration for the single selected node and inserts the parsed namespace
 * at the configured location as an undoable step. With ON the target must be an Element; other
 * locations also accept an existing Namespace as target. Parse failures are logged through
 * CommonActivator, and nothing is inserted.
 */
package de.lanritro.xslteditor.core.actions.keyactions.popupmenu;

import de.lanritro.common.CommonActivator;
import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.actions.BaseAction;
import de.lanritro.xslteditor.core.model.StringProcessor;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Namespace;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.operations.Executor;
import de.lanritro.xslteditor.core.operations.InsertNode;
import de.lanritro.xslteditor.core.ui.dialog.NamespaceEditDialog;
import de.lanritro.xslteditor.core.validators.NamespaceValidator;

import javax.xml.stream.XMLStreamException;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

public class AddNamespace extends BaseAction
{
	/**
	 * Placement relative to the selected node; ON when built without arguments.
	 */
	private final Location location;

	public AddNamespace()
	{
		this(Location.ON);
	}

	public AddNamespace(Location location)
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

			if (!(target instanceof Element) && !(target instanceof Namespace)) return;

			// The dialog starts with no prefix or URI, and NamespaceValidator takes no context,
			// unlike the attribute and element validators.
			final NamespaceEditDialog dialog = new NamespaceEditDialog(Display.getCurrent().getActiveShell(), CommonMessages.AddNamespace_Add_Namespace, null, null, new NamespaceValidator());
			Namespace newNamespace = null;
			if (dialog.open() == Window.OK)
			{
				try
				{
					newNamespace = StringProcessor.parseNamespace(dialog.getValue());
					Executor.executeWithHistory(new InsertNode((Node) getSelection().getFirstElement(), newNamespace, location));
				}
				catch (final XMLStreamException e)
				{
					CommonActivator.logException(e);
				}
			}
		}
	}
}
