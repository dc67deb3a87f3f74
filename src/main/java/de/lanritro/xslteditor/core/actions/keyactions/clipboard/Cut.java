package de.lanritro.xslteditor.core.actions.keyactions.clipboard;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.actions.keyactions.ClipboardAction;
import de.lanritro.xslteditor.core.model.StringProcessor;
import de.lanritro.xslteditor.core.model.ViewAs;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xslt.Stylesheet;
import de.lanritro.xslteditor.core.operations.DeleteNodes;
import de.lanritro.xslteditor.core.operations.Executor;
import de.lanritro.xslteditor.core.ui.lineviewer.SearchableTreeViewer;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Cut of nodes to clipboard action.
 * The independent branch roots of the selection are written as XML text to the clipboard
 * and then deleted. Nothing happens if the first selected element is the stylesheet.
 */
public class Cut extends ClipboardAction {

  @Override
  public void run() {
    SearchableTreeViewer targetViewer = getTargetViewer();
    if(targetViewer == null) {
      return; //do nothing
    }
    IStructuredSelection selection = (IStructuredSelection)targetViewer.getSelection();
    Object firstElm = selection.getFirstElement();
    // Only the first selected element is tested against Stylesheet. Later selected elements are
    // not checked here.
    if(!(firstElm instanceof Stylesheet)) {
      Object[] items = selection.toArray();
      List<Node> trees = ViewAs.independentBranchRoots(Arrays.copyOf(items, items.length, Node[].class));
      if(trees.size() > 0) {
        try {
          // The clipboard is written before deletion. If writing fails, deletion is skipped and
          // the nodes stay.
          clipboard.setClipboardContents(StringProcessor.writeNodes(trees));
          // Deletion goes through executeWithHistory, so it is recorded like other editor
          // operations.
          Executor.executeWithHistory(new DeleteNodes(trees.toArray(new Node[0])));
        } catch (Exception e) {
          // This also catches failures from the delete. The clipboard then already holds the cut
          // text.
          MessageDialog.openError(Executor.getActiveEditor().getSite().getShell(), CommonMessages.Clipboard_Cut_Title, CommonMessages.Clipboard_ErrorMessage + e.getMessage());
        }
      }
    }
  }
}
