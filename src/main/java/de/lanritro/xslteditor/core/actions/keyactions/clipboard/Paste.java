package de.lanritro.xslteditor.core.actions.keyactions.clipboard;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.actions.keyactions.ClipboardAction;
import de.lanritro.xslteditor.core.model.StringProcessor;
import de.lanritro.xslteditor.core.model.ViewAs;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xslt.Stylesheet;
import de.lanritro.xslteditor.core.operations.Executor;
import de.lanritro.xslteditor.core.operations.PasteNodes;
import de.lanritro.xslteditor.core.ui.lineviewer.SearchableTreeViewer;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Paste from clipboard action.<br>
 * The clipboard content is parsed as a document fragment relative to the first selected node.
 * The parsed nodes are pasted into the selected node if it is an element. Pasting is refused
 * if an internal attribute of the target element would be moved, if the content contains a
 * stylesheet or if the target is no element.
 */
public class Paste extends ClipboardAction {

	@Override
	public void run() {
		SearchableTreeViewer targetViewer = getTargetViewer();
		if(targetViewer == null) {
			return; //do nothing
		} 
		
		IStructuredSelection selection = (IStructuredSelection)targetViewer.getSelection();
		Object selected = selection.getFirstElement();
		try {
			// Parsing happens relative to the first selected node before the target type is
			// checked. A parse error is therefore reported even for targets that are not elements.
			List<Node> nodes = StringProcessor.parseDocumentFragment(clipboard.getClipboardContents(), (Node) selected);
		  // The internal-attribute check runs first. Its message takes priority over the
		  // stylesheet and invalid-target errors.
		  Node firstInternalAttr = ViewAs.getFirstInternalAttr((Node)selected, nodes);
      if(firstInternalAttr != null) { 
        MessageDialog.openInformation(Executor.getActiveEditor().getSite().getShell(), 
            CommonMessages.Clipboard_Paste_Title, 
            MessageFormat.format(CommonMessages.Move_internal_Attribute_For_Element, firstInternalAttr.getName(), ((Node) selected).getName().getLocalPart()));
        return;
      }
      if(containsStylesheet(nodes)) { 
        MessageDialog.openError(Executor.getActiveEditor().getSite().getShell(), 
            CommonMessages.Clipboard_Paste_Title, CommonMessages.Clipboard_SelectedStylesheet_ErrorMessage);
        return;
      }      
			// Only an Element target receives the parsed nodes. For any other target they are
			// discarded and an error is shown.
			if(selected instanceof Element) {
				Executor.executeWithHistory(new PasteNodes((Element)selected, nodes));
			} else {
				MessageDialog.openError(Executor.getActiveEditor().getSite().getShell(), 
				    CommonMessages.Clipboard_Paste_Title, CommonMessages.Clipboard_InvalidTargetNode_ErrorMessage);
			}
		} catch (XMLStreamException e) {
		  MessageDialog.openError(Executor.getActiveEditor().getSite().getShell(), 
		      CommonMessages.Clipboard_Paste_Title, CommonMessages.Clipboard_ErrorMessage + e.getMessage());
		}
	}

	
  /**
   * Checks only the top-level parsed nodes, not their descendants. An empty list returns false.
   */
  private boolean containsStylesheet(List<Node> nodes) {
    Iterator<Node> iterator = nodes.iterator();
    while (iterator.hasNext()) {
      Node node = iterator.next();
      if(node instanceof Stylesheet) {
        return true;
      }
    }
    return false;
  }

}
