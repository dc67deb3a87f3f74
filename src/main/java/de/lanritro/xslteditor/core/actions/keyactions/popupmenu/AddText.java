/*
 * Asks for text or CDATA content and inserts it as a Text node at the configured location relative
 * to the single selected node, as an undoable step. Unlike the other add actions there is no
 * validator and no parsing: the dialog value goes straight into the Text constructor.
 */
package de.lanritro.xslteditor.core.actions.keyactions.popupmenu;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.actions.BaseAction;
import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Namespace;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xml.Text;
import de.lanritro.xslteditor.core.operations.Executor;
import de.lanritro.xslteditor.core.operations.InsertNode;
import de.lanritro.xslteditor.core.ui.dialog.CharactersEditDialog;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

public class AddText extends BaseAction
{
	/**
	 * Placement relative to the selected node; ON, the default, requires an Element target.
	 */
	private final Location location;

	public AddText()
	{
		this(Location.ON);
	}

	public AddText(Location location)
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

			CharactersEditDialog dialog = new CharactersEditDialog(Display.getCurrent().getActiveShell(), CommonMessages.AddText_Add_Text, null, null, false, null, true); // no validator allowed

			if (dialog.open() == Window.OK)
			{
				String value = dialog.getValue();
				// Null or blank input is flagged as whitespace; for example, a value of two spaces
				// and a newline trims to length 0, so isWhitespace is true.
				final boolean isWhitespace = value == null || value.trim().length() == 0;
				Text txt = new Text(value, isWhitespace, true, dialog.isCData());
				Executor.executeWithHistory(new InsertNode(target, txt, location));
			}
		}
	}
}
