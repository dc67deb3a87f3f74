/*
 * Moves the selection one step backwards: to the first selected node's previous sibling, otherwise
 * to its parent, but never onto a Doc node.
 */
package de.lanritro.xslteditor.core.actions.keyactions.selection;

import de.lanritro.xslteditor.core.actions.BaseAction;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xslt.Doc;
import de.lanritro.xslteditor.core.ui.lineviewer.SearchableTreeViewer;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;

public class GoToPreviousElement extends BaseAction {

	
	@Override
	public void run() {
		SearchableTreeViewer viewer = this.getTargetViewer();
		if (viewer==null) return;
		IStructuredSelection selection = (IStructuredSelection)viewer.getSelection();
		if (selection.isEmpty()) return;

		Node node = (Node)selection.getFirstElement();
		Node newNode = node.previousSibling();
		// For an element's first child, previousSibling is null, so the element itself gets
		// selected. A sibling whose toString is WHITESPACE is treated the same way.
		if (newNode==null||newNode.toString().equals("WHITESPACE")){
			newNode = node.getParent();
		}
		// When the fallback parent is a Doc, the selection stays unchanged.
		if(newNode instanceof Doc) return;
		StructuredSelection sel = new StructuredSelection(newNode);
		viewer.setSelection(sel);
	}
}
