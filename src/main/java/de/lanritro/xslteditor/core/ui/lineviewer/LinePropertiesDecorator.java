package de.lanritro.xslteditor.core.ui.lineviewer;

import de.lanritro.xslteditor.core.model.xml.Node;

/**
 * This Interface should be implemented by any class that can provide 
 * additional information about a node to show.      
 * 
 */
public interface LinePropertiesDecorator
{
	/**
	 * This method should return for a {@link Node} some additional informative String representing 
	 * additional properties of the node.
	 * 
	 * @param node Node
	 * @return additional information
	 */
	public String linePropertiesPostfix(Node node);
}
