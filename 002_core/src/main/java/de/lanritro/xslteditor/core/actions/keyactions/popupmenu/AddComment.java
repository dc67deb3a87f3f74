package de.lanritro.xslteditor.core.actions.keyactions.popupmenu;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.actions.BaseAction;
import de.lanritro.xslteditor.core.model.StringProcessor;
import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Comment;
import de.lanritro.xslteditor.core.model.xml.Namespace;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.operations.Executor;
import de.lanritro.xslteditor.core.operations.InsertNode;
import de.lanritro.xslteditor.core.ui.dialog.MultiLineEditDialog;
import de.lanritro.xslteditor.core.validators.CommentValidator;

import javax.xml.stream.XMLStreamException;

import org.eclipse.swt.widgets.Display;

public class AddComment extends BaseAction{
	
	@Override
	public void run() {
		// Only a single selection is handled; several selected nodes do nothing.
		if (getSelection().size()== 1)
		{
			Node target = (Node) getSelection().getFirstElement();
			// A comment cannot be placed on an attribute or namespace, so those targets return
			// without opening a dialog.
			if (target instanceof Attribute || target instanceof Namespace)	return; 
			
			MultiLineEditDialog dialog = new MultiLineEditDialog(Display.getCurrent().getActiveShell(), CommonMessages.AddComment_Add_Comment,
					"Comment:", null, new CommentValidator(), true, true);
			
			if (dialog.open() == dialog.OK) 
			{
				try {
					Comment c = StringProcessor.parseComment(dialog.getValue());
					Executor.executeWithHistory(new InsertNode(target, c, dialog.getLocation()));
				} catch (XMLStreamException e) {
					e.printStackTrace();
				}
			}
		}
	
	}
}
