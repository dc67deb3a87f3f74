package de.lanritro.xslteditor.core.actions.keyactions.popupmenu;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.actions.BaseAction;
import de.lanritro.xslteditor.core.model.StringProcessor;
import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.operations.Executor;
import de.lanritro.xslteditor.core.operations.InsertNode;
import de.lanritro.xslteditor.core.ui.dialog.AttributeEditDialog;
import de.lanritro.xslteditor.core.validators.AttributeValidator;

import java.util.EnumSet;

import javax.xml.stream.XMLStreamException;

import org.eclipse.swt.widgets.Display;

public class AddAttribute extends BaseAction {

	
	@Override
	public void run() {
		// Only a single selected element or attribute can take a new attribute; any other
		// selection does nothing.
		if (getSelection().size()== 1)
		{
			Node target = (Node) getSelection().getFirstElement();
			if (target instanceof Element || target instanceof Attribute)
			{
				EnumSet<Location> locations = computeLocationsForAttributeOrNamespace(target);

				// For an attribute the parent element is the context for validation and parsing;
				// the cast assumes that parent is an Element.
				Element context = target instanceof Element?(Element) target : (Element) target.getParent();
				AttributeEditDialog dialog = new AttributeEditDialog(Display.getCurrent().getActiveShell(), 
						CommonMessages.AddAttribute_Add_Attribute, null, null, 
						new AttributeValidator(context,target instanceof Attribute?(Attribute)target : null,false),true,locations);
				if (dialog.open() == dialog.OK) 
				{
					try {
						Attribute xa = StringProcessor.parseAttribute(context, dialog.getValue());
						Executor.executeWithHistory(new InsertNode((Node) getSelection().getFirstElement(),xa, dialog.getLocation()));
					} catch (XMLStreamException e) {
						e.printStackTrace();
					}
				}
			}
		
			}
	}

}
