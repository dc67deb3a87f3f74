package de.lanritro.xslteditor.core.actions.keyactions.popupmenu;

import de.lanritro.common.lang.CommonMessages;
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

import org.eclipse.swt.widgets.Display;

public class AddProcessingInstruction extends BaseAction{

	@Override
	public void run() {
		if (getSelection().size()== 1)
		{
			Node target = (Node) getSelection().getFirstElement();
			// A processing instruction cannot be placed on an attribute or namespace target.
			if (target instanceof Attribute || target instanceof Namespace)	return; 
			
			MultiLineEditDialog dialog = new MultiLineEditDialog(Display.getCurrent().getActiveShell(), CommonMessages.AddProcessingInstruction_Add_Processing_Instruction,
					"Processing Instruction:", null, new ProcessingInstructionValidator(), true, true); //$NON-NLS-1$
			
			if (dialog.open() == dialog.OK) 
			{
				try {
					// The dialog text is parsed into a real ProcessingInstruction node, unlike the
					// marker actions that build an xsl:processing-instruction element.
					ProcessingInstruction pi = StringProcessor.parseProcessingInstruction(dialog.getValue());
					Executor.executeWithHistory(new InsertNode(target, pi, dialog.getLocation()));
				} catch (XMLStreamException e) {
					e.printStackTrace();
				}
			}
		
		}
	}
}
