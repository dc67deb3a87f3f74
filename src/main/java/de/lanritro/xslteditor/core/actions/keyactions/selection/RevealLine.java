/*
 * Starts from the single node selected in whichever line viewer tree has focus and finds the first
 * line drawn from that node's tree item. It then selects the first connection on that line,
 * revealing the node at the other end in the opposite tree. The two branches mirror each other:
 * focus in the target tree reveals the source end, and focus in the source tree reveals the target
 * end.
 */
package de.lanritro.xslteditor.core.actions.keyactions.selection;

import de.lanritro.xslteditor.core.actions.BaseAction;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.ui.lineviewer.LineViewer;
import de.lanritro.xslteditor.core.ui.lineviewer.SearchableTreeViewer;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Select a line based on a selected node in the tree.
 * 
 */
public class RevealLine extends BaseAction {

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.action.Action#run()
	 */
	@Override
  public void run() {

		LineViewer lineViewer = getLineViewer();
		// Without a line viewer there is nothing to reveal.
		if (lineViewer == null) {
			return;
		}
		SearchableTreeViewer targetViewer = lineViewer.targetViewer;
		SearchableTreeViewer sourceViewer = lineViewer.sourceViewer;
		// Only the focused tree is read; if neither tree has focus, nothing happens.
		if (targetViewer.getTree().isFocusControl()) {
			IStructuredSelection selection = (IStructuredSelection) targetViewer.getSelection();
			// Selecting zero nodes or several nodes does nothing.
			if (selection.size() != 1) {
				return;
			}
			Node node = (Node) selection.getFirstElement();
			TreeItem ti = targetViewer.find(node);
			if (lineViewer.targetMap.containsKey(ti)) {
				List<LineViewer.Line> lines = lineViewer.targetMap.get(ti);
				if (lines != null) {
					// Only the first line of the item and that line's first connection are used.
					// Further lines and connections are ignored.
					List<LineViewer.Connection> conns = lineViewer.lineMap.get(lines.get(0));
					if (conns != null && conns.size() > 0) {
						lineViewer.setSelectedConnection(conns.get(0), lineViewer.sourceViewer, conns.get(0).source, true);
					}
				}
			}
		} else if (sourceViewer.getTree().isFocusControl()) {
			IStructuredSelection selection = (IStructuredSelection) sourceViewer.getSelection();
			if (selection.size() != 1) {
				return;
			}
			Node node = (Node) selection.getFirstElement();
			TreeItem ti = sourceViewer.find(node);
			if (lineViewer.sourceMap.containsKey(ti)) {
				List<LineViewer.Line> lines = lineViewer.sourceMap.get(ti);
				if (lines != null) {
					List<LineViewer.Connection> conns = lineViewer.lineMap.get(lines.get(0));
					if (conns != null && conns.size() > 0) {
						lineViewer.setSelectedConnection(conns.get(0), targetViewer, conns.get(0).target, true);
					}
				}
			}
		}
	}
}
