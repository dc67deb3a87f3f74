package de.lanritro.xslteditor.core.actions.keyactions.popupmenu;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.actions.BaseAction;
import de.lanritro.xslteditor.core.model.StringProcessor;
import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Namespace;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.operations.Executor;
import de.lanritro.xslteditor.core.operations.InsertNode;
import de.lanritro.xslteditor.core.ui.dialog.SingleLineEditDialog;
import de.lanritro.xslteditor.core.validators.ElementValidator;

import javax.xml.stream.XMLStreamException;

import org.eclipse.swt.widgets.Display;

public class AddElement extends BaseAction {

	@Override
	public void run() {
		if (getSelection().size()== 1)
		{
			Node target = (Node) getSelection().getFirstElement();
			// An element cannot be added to an attribute or namespace.
			if (target instanceof Attribute || target instanceof Namespace)	return; 
			
			// For non-element targets such as text or comments, the parent is the context for
			// validation and parsing; the cast assumes that parent is an Element.
			Element context = target instanceof Element?(Element) target : (Element) target.getParent();
			SingleLineEditDialog dialog = new SingleLineEditDialog(Display.getCurrent().getActiveShell(), CommonMessages.AddElement_Add_Element,
																"Name:", null, new ElementValidator(context), true);					 //$NON-NLS-1$
			
			if (dialog.open() == dialog.OK) 
			{
				try {
					// The name is parsed against the same context it was validated with.
					Element e = StringProcessor.parseElement(context, dialog.getValue());
					Executor.executeWithHistory(new InsertNode(target, e, dialog.getLocation()));
				} catch (XMLStreamException e) {
					e.printStackTrace();
				}
			}		
		
		}
	}

}
