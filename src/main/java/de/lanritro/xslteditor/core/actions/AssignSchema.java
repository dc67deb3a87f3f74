package de.lanritro.xslteditor.core.actions;

import de.lanritro.common.CommonActivator;
import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.PathHelper;
import de.lanritro.xslteditor.core.model.DocType;
import de.lanritro.xslteditor.core.model.schema.ITypeContext;
import de.lanritro.xslteditor.core.model.schema.TypeContextFactory;
import de.lanritro.xslteditor.core.model.xml.Document;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xslt.DocumentScanner;
import de.lanritro.xslteditor.core.operations.Executor;
import de.lanritro.xslteditor.core.operations.SetSchema;

import java.util.ArrayList;
import java.util.List;

/**
 * Assignes a schema to the current open document
 * 
 */
public class AssignSchema extends BaseAction implements Runnable {
	private final Document doc;
	private final String schemaPath;

	public AssignSchema(Document doc, String schemaPath) {
		this.doc = doc;
		this.schemaPath = schemaPath;
	}

	/**
	 * Exactly one file is accepted, and only the XSD and XML document types pass.
	 */
	public static boolean isSupportedSchemaDefinition(String[] sourceFiles) {
		if (sourceFiles.length != 1)
			return false;

		DocType documentType = DocumentScanner.getDocumentType(PathHelper.asURL(sourceFiles[0]));
		switch (documentType) {
		case XSD:
		case XML:
			return true;
		default:
			return false;
		}
	}

	/**
	 * The relative location is computed before the type context is built from it; the result is
	 * location, '#', root name, e.g. "xsd/order.xsd#Order".
	 */
	@Override
	public void run() {
		// remove schema location from document if schemaPath is null
		if (schemaPath == null) {
			// Removing the schema also goes through the history, like an assignment.
			Executor.executeWithHistory(new SetSchema(doc, null));
			return;
		}

		// determine relative path for schema location
		String schemaLocation = PathHelper.getRelativePath(PathHelper.asURL(schemaPath), doc.getURL());

		// create type context for the schema
		ITypeContext context = TypeContextFactory.createContext(doc.getURL(), schemaLocation);
		// show errror dialog
		if (context == null) {
			// Without a type context the document is left unchanged and only the error dialog is
			// shown.
			CommonActivator.openError(CommonActivator.getActiveWorkbenchShell(),
					CommonMessages.AssignSchema_io_not_supported_title,
					CommonMessages.AssignSchema_io_not_supported_message);

			return;
		}

		// get all root elements
		String rootElementName = null;
		List<Node> roots = context.getAllChildren(new Document(), new ArrayList<Node>(), true);
		// Several roots: the user chooses one; exactly one: it is taken directly; none: the name
		// stays null and nothing is assigned.
		if (roots.size() > 1)
			// select name of root element for the schema location
			rootElementName = ActionHelper.selectRootName(roots);
		else if (roots.size() == 1)
			rootElementName = roots.get(0).getName().getLocalPart();

		// abort if nothing has been selected in the dialog window
		if (rootElementName == null)
			return;

		// compose xml:schemaLocation expression
		String schemaLocator = new StringBuilder(schemaLocation).append('#').append(rootElementName).toString();

		// assign schema to document
		Executor.executeWithHistory(new SetSchema(doc, schemaLocator));
	}
}
