package de.lanritro.xslteditor.core.actions.keyactions.popupmenu;

import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.actions.BaseAction;

/**
 * Adds an element after a target node
 */
public class AddElementSibling extends BaseAction
{
	@Override
	public void run()
	{
		// Delegates to AddElement with AFTER, so any node except an attribute or namespace can be
		// the target.
		new AddElement(Location.AFTER).run();
	}

}
