package de.lanritro.xslteditor.core.actions.keyactions.popupmenu;

import de.lanritro.common.CommonActivator;
import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.actions.BaseAction;
import de.lanritro.xslteditor.core.model.StringProcessor;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Namespace;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.operations.Executor;
import de.lanritro.xslteditor.core.operations.InsertNode;
import de.lanritro.xslteditor.core.ui.dialog.NamespaceEditDialog;
import de.lanritro.xslteditor.core.validators.NamespaceValidator;

import java.util.EnumSet;

import javax.xml.stream.XMLStreamException;

import org.eclipse.swt.widgets.Display;

public class AddNamespace extends BaseAction {

	
	@Override
	public void run() {
		if (getSelection().size()== 1)
		{
			Node target = (Node) getSelection().getFirstElement();
			// Only an element or an existing namespace can take a namespace; unlike AddAttribute,
			// attribute targets are excluded.
			if (target instanceof Element || target instanceof Namespace)
			{
				// The locations offered in the dialog depend on the kind of target.
				EnumSet<Location> locations = computeLocationsForAttributeOrNamespace(target);
				
				NamespaceEditDialog dialog = new NamespaceEditDialog(Display.getCurrent().getActiveShell(), 
						CommonMessages.AddNamespace_Add_Namespace, null, null, 
						new NamespaceValidator(),true, locations);
				if (dialog.open() == dialog.OK) 
				{
					try {
						Namespace newNamespace = StringProcessor.parseNamespace(dialog.getValue());
						Executor.executeWithHistory(new InsertNode((Node) getSelection().getFirstElement(),newNamespace, dialog.getLocation()));
					} catch (XMLStreamException e) {
						// Unlike the other add actions, parse failures go to the common log
						// instead of standard error.
						CommonActivator.logException(e);
					}
				}
			}
			
		}
	}

}
