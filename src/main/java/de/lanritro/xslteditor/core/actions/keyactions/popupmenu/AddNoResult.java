/*
 * Inserts an empty xsl:processing-instruction element named NoResult relative to the single
 * selected node, without asking for input. The location comes from the constructor and defaults to
 * Location.ON. The insertion runs through Executor.executeWithHistory.
 */
package de.lanritro.xslteditor.core.actions.keyactions.popupmenu;

import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.actions.BaseAction;
import de.lanritro.xslteditor.core.model.StringProcessor;
import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Namespace;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.operations.Executor;
import de.lanritro.xslteditor.core.operations.InsertNode;

import javax.xml.stream.XMLStreamException;

public class AddNoResult extends BaseAction {

	private final Location location;
	
	
	public AddNoResult()
	{
		this(Location.ON);
	}
	
	public AddNoResult(Location location)
	{
		this.location= location;
	}
	
	@Override
	public void run() {
		if (getSelection().size()== 1)
		{
			Node target = (Node) getSelection().getFirstElement();
			// Attribute and namespace selections are ignored, as in the other insert actions.
			if (target instanceof Attribute || target instanceof Namespace)	return; 
			
			try {
				Element pi = StringProcessor.parseElement("xsl:processing-instruction name=\"NoResult\"");  //$NON-NLS-1$
				
				// The parsed element is inserted with no children, so the output instruction
				// carries no data.
				Executor.executeWithHistory(new InsertNode(target, pi, location));
			} catch (XMLStreamException e) {
				e.printStackTrace();
			}
		}
	
	}

}
