/*
 * Moves the viewer's selection from the first selected node to its next sibling, if there is one.
 */
package de.lanritro.xslteditor.core.actions.keyactions.selection;

import de.lanritro.xslteditor.core.actions.BaseAction;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.ui.lineviewer.SearchableTreeViewer;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

public class GoToNextElement extends BaseAction {

	
	@Override
	public void run() {
		SearchableTreeViewer viewer = this.getTargetViewer();
		IStructuredSelection selection = this.getSelection();
		if(this.getSelection().isEmpty()) return;

		// With several nodes selected, only the first counts, and the new selection replaces them
		// all.
		Node node = (Node)selection.getFirstElement();
		Node newNode = node.nextSibling();
		
		// At the end of the sibling list, or when the sibling's toString is WHITESPACE, the
		// selection stays unchanged.
		if (newNode==null||newNode.toString().equals("WHITESPACE")) return;
		
		StructuredSelection sel = new StructuredSelection(newNode);
		viewer.setSelection(sel);
	}
}
