/*
 * Inserts an xsl:processing-instruction element named Loginfo relative to the single selected
 * node, with the value returned by a LogInfoDialog as its text. The location is fixed when the
 * action is constructed, and defaults to Location.ON. The insertion runs through
 * Executor.executeWithHistory only after the dialog is confirmed.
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
import de.lanritro.xslteditor.core.ui.dialog.LogInfoDialog;

import javax.xml.stream.XMLStreamException;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

public class AddLogInfo extends BaseAction {

	private final Location location;
	
	
	public AddLogInfo()
	{
		this(Location.ON);
	}
	
	public AddLogInfo(Location location)
	{
		this.location= location;
	}
	
	@Override
	public void run() {
		if (getSelection().size()== 1)
		{
			Node target = (Node) getSelection().getFirstElement();
			// Attribute and namespace selections end the action before the dialog opens.
			if (target instanceof Attribute || target instanceof Namespace)	return; 
			
			LogInfoDialog dialog = new LogInfoDialog(Display.getCurrent().getActiveShell());
			
			if (dialog.open() == Window.OK) 
			{
				try {
					Element pi = StringProcessor.parseElement("xsl:processing-instruction name=\"Loginfo\"");  //$NON-NLS-1$
					// The dialog value is the element's only text child, so it becomes the body of
					// the output instruction.
					pi.appendChild(new Text(dialog.getValue()));
					
					Executor.executeWithHistory(new InsertNode(target, pi, location));
				} catch (XMLStreamException e) {
					e.printStackTrace();
				}
			}
		}
	
	}

}
