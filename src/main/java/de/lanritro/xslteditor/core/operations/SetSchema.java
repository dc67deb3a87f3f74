/*
 * Sets or clears the schema locator of a document as one undoable composite. For a stylesheet root
 * with no direct Template child, a root template is inserted first and the locator is set
 * afterwards. The inner step records the previous locator on each redo and restores it on undo. It
 * reports OK even when setting or restoring the locator fails with an IOException. The label comes
 * from the locator.
 */
package de.lanritro.xslteditor.core.operations;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.event.NotificationBuffer;
import de.lanritro.xslteditor.core.event.NotificationSupport;
import de.lanritro.xslteditor.core.model.xml.Document;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xslt.Stylesheet;
import de.lanritro.xslteditor.core.model.xslt.Template;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class SetSchema extends CompositeOperation {
	public SetSchema(Document doc, String schemaLocator) {
		this(doc, schemaLocator, doc.notification, true);
	}
	private SetSchema(Document doc, String schemaLocator,
			NotificationBuffer notification, boolean isTopLevelOperation, Node... newSelection) {
		super(niceName(schemaLocator), notification, isTopLevelOperation, newSelection);

		Element root = doc.getRootElement();
		// Only direct children of the stylesheet are searched for templates.
		if(root instanceof Stylesheet && getTemplates((Stylesheet) root).isEmpty())
			addOperation(new InsertNode(doc.getRootElement(), Template.createRootTemplate(), Location.ON, notification));
		addOperation(new SetSchemaLocator(doc, schemaLocator, notification));
	}
	class SetSchemaLocator extends NotifyingOperation {
		private final Document doc;
		private final String schemaLocator;
		private String oldSchemaLocator;
		SetSchemaLocator(Document doc, String schemaLocator, NotificationSupport notification) {
			super(niceName(schemaLocator), notification);
			this.doc = doc;
			this.schemaLocator = schemaLocator;
		}
		@Override public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			// The old value is captured on every redo, so undo restores the value that was current
			// just before the most recent redo.
			oldSchemaLocator = doc.getSchemaLocator();
			try {
				doc.setSchemaLocator(schemaLocator, false);
			} catch (IOException e) {
				// failure to set the schema is ignored
			}
			return Status.OK_STATUS;
		}
		@Override public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
			try {
				doc.setSchemaLocator(oldSchemaLocator, false);
			} catch (IOException e) {
				// failure to restore the schema is ignored
			}
			return Status.OK_STATUS;
		}
	}
	private List<Template> getTemplates(Stylesheet stylesheet) {
		List<Template> templates = new ArrayList<Template>();
		for(Node node: stylesheet.getChildren())
			if(node instanceof Template)
				templates.add((Template) node);
		return templates;
	}
	/**
	 * Builds the label for the operation. A null locator gives the remove-schema message.
	 * Otherwise the label uses the text between the last '/' and the first '#', so the locator
	 * needs a '#' after its last '/'. For example, "schemas/order.xsd#root" gives start 7 and end
	 * 17, which yields "order.xsd".
	 */
	static String niceName(String schemaLocator) {

		if (schemaLocator == null) {
			return CommonMessages.SetSchema_RemoveSchema;
		} 

		int start = schemaLocator.lastIndexOf('/');
		int end = schemaLocator.indexOf('#');		
		return MessageFormat.format(CommonMessages.SetSchema_AssignSchema, schemaLocator.substring(start+1, end));
	}
}
