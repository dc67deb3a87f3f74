package de.lanritro.xslteditor.core.actions.keyactions.popupmenu;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.actions.BaseAction;
import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Namespace;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xml.Text;
import de.lanritro.xslteditor.core.operations.Executor;
import de.lanritro.xslteditor.core.operations.InsertNode;
import de.lanritro.xslteditor.core.ui.dialog.CharactersEditDialog;

import org.eclipse.swt.widgets.Display;

public class AddText extends BaseAction{

	
	@Override
	public void run() {
		if (getSelection().size()== 1)
		{
			Node target = (Node) getSelection().getFirstElement();
			// Text cannot be added to an attribute or namespace.
			if (target instanceof Attribute || target instanceof Namespace)	return; 
			
			CharactersEditDialog dialog = new CharactersEditDialog(Display.getCurrent().getActiveShell(), CommonMessages.AddText_Add_Text,"Text:", //$NON-NLS-1$
																	 null, false, null, true, true);
			if (dialog.open() == dialog.OK) {
				String value = dialog.getValue();
				// Null, empty or whitespace-only input such as "  \n" is flagged as a whitespace
				// text node.
				boolean isWhitespace = (value == null || value.trim().length() == 0);
				// The dialog decides whether the text is stored as CDATA. No parsing happens here,
				// so no exception needs handling.
				Text txt = new Text(value, isWhitespace, true, dialog.isCData());
				Executor.executeWithHistory(new InsertNode(target,txt, dialog.getLocation()));
			}
		
		}
	}

}
