/*
 * Wraps a contiguous selection of tree nodes in a new parent element that the user types into a
 * single-line dialog. run reads the selection and opens the dialog with an ElementValidator bound
 * to the first node's parent. It parses the entered text into an Element and runs a WrapNodes
 * operation through Executor with history. A selection that is not contiguous only gets an
 * information message.
 */
package de.lanritro.xslteditor.core.actions.keyactions.selection;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.actions.keyactions.SelectionAction;
import de.lanritro.xslteditor.core.model.StringProcessor;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xslt.Stylesheet;
import de.lanritro.xslteditor.core.operations.Executor;
import de.lanritro.xslteditor.core.operations.WrapNodes;
import de.lanritro.xslteditor.core.ui.dialog.SingleLineEditDialog;
import de.lanritro.xslteditor.core.validators.ElementValidator;

import java.util.Arrays;

import javax.xml.stream.XMLStreamException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

public class AddParentElement extends SelectionAction{

	@Override
	public void run() {
		IStructuredSelection selection = this.getSelection();
		// Empty selections and selections whose first item is the Stylesheet are ignored without
		// any message.
		if (selection.isEmpty() || selection.getFirstElement() instanceof Stylesheet) return;
		
		if (this.isContinualSelection()) {
			Object[] o = selection.toArray();
			// Arrays.copyOf turns the Object array into a typed Node array and throws
			// ArrayStoreException if any selected item is not a Node.
			Node[] nodes =  Arrays.copyOf(o, o.length, Node[].class);
			// The first node's parent is the context for both validation and parsing; the cast
			// requires it to be an Element.
			Element context = (Element) nodes[0].getParent();
			
			SingleLineEditDialog dialog = new SingleLineEditDialog(
					Display.getCurrent().getActiveShell(), 
					CommonMessages.AddParentElement_AddParent, null, null, 
					new ElementValidator(context));
			if (dialog.open() == Window.OK) {
				try {
					Element e = StringProcessor.parseElement(context, dialog.getValue());
					// If parseElement throws XMLStreamException, nothing is executed and the
					// entered text is dropped.
					Executor.executeWithHistory(new WrapNodes(nodes, e));
				} catch (XMLStreamException e) {
				}
			}
			
		} else {
			MessageDialog.openInformation(Executor.getActiveEditor().getSite().getShell(), CommonMessages.AddParentElement_AddParent, CommonMessages.AddParentElement_AddParentMessage);
		}
	}

}
