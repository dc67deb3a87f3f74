/*
 * Inserts an xsl:processing-instruction element named DynamicParameter, with the text entered in a
 * DynamicParameterDialog as its content, relative to the single selected node. The constructor
 * fixes the insertion location for each action instance, and the InsertNode operation runs through
 * Executor.executeWithHistory. Nothing happens unless exactly one node that is not an attribute or
 * namespace is selected and the dialog is confirmed.
 */
package de.lanritro.xslteditor.core.actions.keyactions.popupmenu;

import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.actions.BaseAction;
import de.lanritro.xslteditor.core.model.StringProcessor;
import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Namespace;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xml.Text;
import de.lanritro.xslteditor.core.operations.Executor;
import de.lanritro.xslteditor.core.operations.InsertNode;
import de.lanritro.xslteditor.core.ui.dialog.DynamicParameterDialog;

import javax.xml.stream.XMLStreamException;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

public class AddDynamicParameter extends BaseAction {

	private final Location location;
	
	
	public AddDynamicParameter()
	{
		// The no-argument form inserts at Location.ON.
		this(Location.ON);
	}
	
	public AddDynamicParameter(Location location)
	{
		this.location= location;
	}
	
	@Override
	public void run() {
		if (getSelection().size()== 1)
		{
			Node target = (Node) getSelection().getFirstElement();
			if (target instanceof Attribute || target instanceof Namespace)	return; 
			
			DynamicParameterDialog dialog = new DynamicParameterDialog(Display.getCurrent().getActiveShell());
			
			if (dialog.open() == Window.OK) 
			{
				try {
					Element pi = StringProcessor.parseElement("xsl:processing-instruction name=\"DynamicParameter\"");  //$NON-NLS-1$
					// The dialog value becomes the element's only child text, which XSLT outputs
					// as the processing instruction's data.
					pi.appendChild(new Text(dialog.getValue()));
					
					Executor.executeWithHistory(new InsertNode(target, pi, location));
				} catch (XMLStreamException e) {
					e.printStackTrace();
				}
			}
		}
	
	}

}
