/*
 * Asks for comment text for the single selected node and inserts the parsed comment at the
 * configured location as an undoable step through the executor. Attributes and namespaces are
 * refused as targets; any other node type is accepted for every location, with no Element check
 * for ON.
 */
package de.lanritro.xslteditor.core.actions.keyactions.popupmenu;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.actions.BaseAction;
import de.lanritro.xslteditor.core.model.StringProcessor;
import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Comment;
import de.lanritro.xslteditor.core.model.xml.Namespace;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.operations.Executor;
import de.lanritro.xslteditor.core.operations.InsertNode;
import de.lanritro.xslteditor.core.ui.dialog.MultiLineEditDialog;
import de.lanritro.xslteditor.core.validators.CommentValidator;

import javax.xml.stream.XMLStreamException;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

public class AddComment extends BaseAction
{
	/**
	 * Placement of the comment relative to the selected node; ON when built without arguments.
	 */
	private final Location location;

	public AddComment()
	{
		this(Location.ON);
	}

	public AddComment(Location location)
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
			if (target instanceof Attribute) return;
			if (target instanceof Namespace) return;

			MultiLineEditDialog dialog = new MultiLineEditDialog(Display.getCurrent().getActiveShell(), CommonMessages.AddComment_Add_Comment, null, null, new CommentValidator(), true);

			if (dialog.open() == Window.OK)
			{
				try
				{
					// Parsing can still throw; the exception is printed and nothing is inserted.
					Comment c = StringProcessor.parseComment(dialog.getValue());
					Executor.executeWithHistory(new InsertNode(target, c, location));
				}
				catch (XMLStreamException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
