package de.lanritro.xslteditor.core.actions.keyactions.clipboard;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.actions.keyactions.ClipboardAction;
import de.lanritro.xslteditor.core.model.StringProcessor;
import de.lanritro.xslteditor.core.model.ViewAs;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.operations.Executor;
import de.lanritro.xslteditor.core.ui.lineviewer.SearchableTreeViewer;

import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * XSLTEditor-Copy:<br> 
 * This Action enables the copying to the clipboard. The independent branch roots of the selection
 * (the stylesheet included) are written as XML text with StringProcessor.writeNodes(List)
 * and put into the clipboard. An error is displayed if the clipboard has problems.
 */
public class Copy extends ClipboardAction {

  /**
   * Copy is always enabled.
   */
	@Override
	public boolean isEnabled() {
    	// Enabled even without a target viewer; run then returns without effect.
    	return true;
  }

  @Override
  public void run() {
    SearchableTreeViewer targetViewer = getTargetViewer();
    if(targetViewer == null) {
      return; //do nothing
    }
    IStructuredSelection selection = (IStructuredSelection)targetViewer.getSelection();
    Object[] items = selection.toArray();
    // This uses the variant that includes the stylesheet, unlike Cut, so the whole stylesheet can
    // be copied.
    List<Node> trees = ViewAs.independentBranchRootsIncludingStylesheet(Arrays.copyOf(items, items.length, Node[].class));
    // An empty root list leaves the clipboard contents as they were.
    if(trees.size() > 0) {
      try {
        clipboard.setClipboardContents(StringProcessor.writeNodes(trees));
      } catch (Exception e) {
        // Any failure while writing nodes or setting the clipboard is shown. The exception message
        // is appended to the text. This requires an active editor.
        MessageDialog.openError(Executor.getActiveEditor().getSite().getShell(), CommonMessages.Clipboard_Copy_Title, CommonMessages.Clipboard_ErrorMessage + e.getMessage()); 
      }
    }   
	}
	
}
