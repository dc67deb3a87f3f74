/*
 * Asks the user for an integer condition state and inserts an xsl:processing-instruction element
 * named ConditionState, with that value as its text, relative to the single selected node. run
 * checks the selection, opens a single-line dialog whose input is checked by the inner validator,
 * then builds the element and runs an InsertNode through Executor.executeWithHistory. Unlike the
 * other insert actions, the insertion location comes from the dialog rather than from a
 * constructor argument.
 */
package de.lanritro.xslteditor.core.actions.keyactions.popupmenu;

import de.lanritro.xslteditor.core.actions.BaseAction;
import de.lanritro.xslteditor.core.model.StringProcessor;
import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Namespace;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xml.Text;
import de.lanritro.xslteditor.core.operations.Executor;
import de.lanritro.xslteditor.core.operations.InsertNode;
import de.lanritro.xslteditor.core.ui.dialog.SingleLineEditDialog;
import de.lanritro.xslteditor.core.validators.AbstractValidator;

import javax.xml.stream.XMLStreamException;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

public class AddConditionState extends BaseAction {

	@Override
	public void run() {
		// Exactly one node must be selected; an empty or multiple selection does nothing.
		if (getSelection().size() != 1) return;
		
		
		Node target = (Node) getSelection().getFirstElement();
		// Attribute and namespace nodes are ignored, so the action only works on other node kinds.
		if (target instanceof Attribute || target instanceof Namespace)	return; 
		
		SingleLineEditDialog dialog = new SingleLineEditDialog(Display.getCurrent().getActiveShell(), "Add Condition State", //$NON-NLS-1$
																"State:", null, new ConditionStateValidator(), true); //$NON-NLS-1$				

		dialog.setHelpPage("/de.lanritro.x4frontend.help.designer/1442319.xhtml"); //$NON-NLS-1$
		
		if (dialog.open() == Window.OK) 
		{
			try {
				Element pi = StringProcessor.parseElement("xsl:processing-instruction name=\"ConditionState\"");  //$NON-NLS-1$
				pi.appendChild(new Text(dialog.getValue()));
				
				// The location is whatever the user picked in the dialog.
				Executor.executeWithHistory(new InsertNode(target, pi, dialog.getLocation()));
			} catch (XMLStreamException e) {
				e.printStackTrace();
			}
		}
	}	
	
	private class ConditionStateValidator extends AbstractValidator 
	{
		@Override
		public String isValid(String newText) {
			try {
				int value= Integer.parseInt(newText);
				switch(value)
				{
				case -999:
				case 997:
				case 998:
				case 999:
					return "Value is forbidden";
				default:
					return null;
				}
			} 
			catch (NumberFormatException e) 
			{
				return "Value is not an integer";							
			}
		
		}
		
	}

}
