/*
 * Asks for a processing instruction for the single selected node and inserts the parsed result at
 * the configured location as an undoable step. The typed text is checked by
 * ProcessingInstructionValidator in a multi-line dialog. StringProcessor then turns it into a
 * ProcessingInstruction before InsertNode runs through the executor.
 */
package de.lanritro.xslteditor.core.actions.keyactions.popupmenu;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.actions.BaseAction;
import de.lanritro.xslteditor.core.model.StringProcessor;
import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Namespace;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xml.ProcessingInstruction;
import de.lanritro.xslteditor.core.operations.Executor;
import de.lanritro.xslteditor.core.operations.InsertNode;
import de.lanritro.xslteditor.core.ui.dialog.MultiLineEditDialog;
import de.lanritro.xslteditor.core.validators.ProcessingInstructionValidator;

import javax.xml.stream.XMLStreamException;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

public class AddProcessingInstruction extends BaseAction
{
	/**
	 * Placement relative to the selected node; ON when built without arguments.
	 */
	private final Location location;

	public AddProcessingInstruction()
	{
		this(Location.ON);
	}

	public AddProcessingInstruction(Location location)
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
			// Attributes and namespaces cannot be targets; every other node type passes, for ON as
			// well, since no Element check is made here.
			if (target instanceof Attribute) return;
			if (target instanceof Namespace) return;

			MultiLineEditDialog dialog = new MultiLineEditDialog(Display.getCurrent().getActiveShell(), CommonMessages.AddProcessingInstruction_Add_Processing_Instruction, null, null,
					new ProcessingInstructionValidator(), true);

			if (dialog.open() == Window.OK)
			{
				try
				{
					// A parse failure is printed and the insert is skipped.
					ProcessingInstruction pi = StringProcessor.parseProcessingInstruction(dialog.getValue());
					Executor.executeWithHistory(new InsertNode(target, pi, location));
				}
				catch (XMLStreamException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
