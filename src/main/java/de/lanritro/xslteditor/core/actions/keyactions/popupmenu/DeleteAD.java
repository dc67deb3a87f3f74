/*
 * Deletes the selected nodes as one undoable DeleteNodes step. The whole selection is refused if
 * it contains the stylesheet root, and also if it is made only of virtual nodes.
 */
package de.lanritro.xslteditor.core.actions.keyactions.popupmenu;

import de.lanritro.xslteditor.core.actions.BaseAction;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xslt.Stylesheet;
import de.lanritro.xslteditor.core.operations.DeleteNodes;
import de.lanritro.xslteditor.core.operations.Executor;

import java.util.Arrays;

import org.eclipse.jface.viewers.IStructuredSelection;

public class DeleteAD extends BaseAction
{
	@Override
	public void run()
	{
		IStructuredSelection selection = getSelection();

		// can't delete xsl:stylesheet root node, alone or together with other nodes
		for (Object element : selection.toArray())
			if (element instanceof Stylesheet) return;

		if (!selection.isEmpty())
		{
			Object[] items = selection.toArray();
			// A mixed selection is deleted in full, virtual nodes included. With 3 items of which
			// 2 are virtual, the count ends at 2, never reaches 3, and the loop falls through to
			// the delete.
			int virtualCount = 0;
			for (Object element : items)
			{
				if (((Node) element).isVirtual()) virtualCount++;
				// exit loop early if all selected items are virtual
				if (virtualCount == items.length) return;
			}

			Executor.executeWithHistory(new DeleteNodes(Arrays.copyOf(items, items.length, Node[].class)));
		}
	}
}
