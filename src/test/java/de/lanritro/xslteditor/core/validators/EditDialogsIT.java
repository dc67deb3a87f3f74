/*
 * Opens a stylesheet in the editor, takes its out element and the xsl:variable inside it, and puts
 * each edit dialog through the type helper. The helper fills the dialog's editable fields and then
 * reads back either an enabled OK or the last message the dialog shows. Every assertion expects an
 * empty string, because type returns only the entries that showed something unexpected, so a
 * failure lists all of them at once. The second test calls the schema chooser's selection
 * validator directly, without opening a dialog.
 */
package de.lanritro.xslteditor.core.validators;

import static de.lanritro.xslteditor.core.Workbench.button;
import static de.lanritro.xslteditor.core.Workbench.createFile;
import static de.lanritro.xslteditor.core.Workbench.design;
import static de.lanritro.xslteditor.core.Workbench.editableTexts;
import static de.lanritro.xslteditor.core.Workbench.shownText;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;
import org.junit.runner.RunWith;

import de.lanritro.xslteditor.core.WorkbenchRunner;
import de.lanritro.xslteditor.core.model.DocType;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xslt.Doc;
import de.lanritro.xslteditor.core.ui.dialog.AttributeEditDialog;
import de.lanritro.xslteditor.core.ui.dialog.MultiLineEditDialog;
import de.lanritro.xslteditor.core.ui.dialog.NamespaceEditDialog;
import de.lanritro.xslteditor.core.ui.dialog.SingleLineEditDialog;
import de.lanritro.xslteditor.core.ui.dialog.XSLAttributeEditDialog;
import de.lanritro.xslteditor.core.ui.dialog.XSLElementEditDialog;

/**
 * Each edit dialog checks what is typed with its validator as the user types: an empty or
 * malformed entry shows why and disables OK, a good one enables it.
 */
@RunWith(WorkbenchRunner.class)
public class EditDialogsIT {
	/**
	 * The template holds one literal element out, with the attribute a="1" and one child
	 * xsl:variable named v. The duplicate-attribute and duplicate-variable checks below rely on
	 * these nodes.
	 */
	static final String XSL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" version=\"1.0\">"
			+ "<xsl:template match=\"/\"><out a=\"1\"><xsl:variable name=\"v\"/></out></xsl:template></xsl:stylesheet>";

	/**
	 * Opens the dialog and types each entry (its fields separated by "|"); after each the dialog
	 * must show what is expected: "OK" (OK enabled), "!" (OK disabled, with any error) or the error.
	 * Returns the entries that showed something else, with what they showed.
	 */
	private static String type(final Dialog dialog, final String... entriesAndExpected) {
		// Without this, open would block until the dialog closes, so the test could not type into
		// the open shell.
		dialog.setBlockOnOpen(false);
		dialog.open();
		final Shell shell = dialog.getShell();
		final List<Text> fields = editableTexts(shell);
		final StringBuilder wrong = new StringBuilder();
		for (int e = 0; e < entriesAndExpected.length; e += 2) {
			// The limit -1 keeps trailing empty fields, so "p|" gives "p" and "" and the second
			// field is cleared. Without it the result would be just "p", and the previous entry's
			// value would stay in the second field.
			final String[] texts = entriesAndExpected[e].split("\\|", -1);
			for (int i = 0; i < texts.length; i++) {
				// Fields are filled in the order editableTexts returns them; an entry with more
				// fields than the dialog has throws IndexOutOfBoundsException.
				fields.get(i).setText(texts[i]);
			}
			// The message is the last line of the shell's trimmed text, so "Element\nEnter a
			// name." gives "Enter a name.".
			final String[] lines = shownText(shell).trim().split("\n");
			final String shown = button(shell, "OK").isEnabled() ? "OK" : lines[lines.length - 1];
			final String expected = entriesAndExpected[e + 1];
			// "!" accepts any shown text except "OK", so it checks only that OK is disabled; every
			// other expectation must match the shown text exactly.
			if (expected.equals("!") ? shown.equals("OK") : !shown.equals(expected)) {
				wrong.append(entriesAndExpected[e]).append(" showed ").append(shown).append('\n');
			}
		}
		dialog.close();
		return wrong.toString();
	}

	@Test
	public void eachDialogRefusesEmptyAndMalformedEntries() throws Exception {
		final Doc doc = design("v.xsl", XSL).lineViewer.xsltDoc;
		// The path is resolved from the xsl:stylesheet root element, so it reaches the out element
		// inside the single template.
		final Element out = (Element) doc.getRootElement().selectSingleNode("xsl:template/out");
		final Element variable = (Element) out.getChildren().get(0);
		final Shell shell = Display.getCurrent().getActiveShell();
		assertEquals("", type(new SingleLineEditDialog(shell, "Element", null, null, new ElementValidator(out)),
				"", "Enter a name.", "u:x", "!", "x y", "!", "n b='1'", "OK"));
		assertEquals("", type(new AttributeEditDialog(shell, "Attribute", null, null, new AttributeValidator(out, null, false)),
				"|", "Enter a name and a value for the attribute.", "a|2", "The element out already has an attribute a.", "1b|v", "!", "k|v", "OK"));
		// editing an attribute may keep its name; an attribute the editor manages is refused
		assertEquals("", type(new AttributeEditDialog(shell, "Attribute", "a", "1", new AttributeValidator(out, out.getAttributes().get(0), true)), "a|2", "OK"));
		assertEquals("", type(new AttributeEditDialog(shell, "Attribute", null, null, new AttributeValidator(variable, null, false)),
				"name|w", "The attribute name is managed by the editor and cannot be set on the element variable.", "as|w", "OK"));
		// An empty prefix with a URI passes, so "|urn:d" declares a default namespace, while "p|"
		// is refused because its URI is empty.
		assertEquals("", type(new NamespaceEditDialog(shell, "Namespace", null, null, new NamespaceValidator()),
				"p|", "Enter a namespace URI.", "1p|urn:p", "!", "p|urn:p", "OK", "|urn:d", "OK"));
		// an empty comment, which its validator lets pass, is refused as empty
		assertEquals("", type(new MultiLineEditDialog(shell, "Comment", null, null, new CommentValidator(), true),
				"a--b", "!", "", "The value must not be empty.", "ok", "OK"));
		assertEquals("", type(new MultiLineEditDialog(shell, "PI", null, null, new ProcessingInstructionValidator(), true),
				"", "Enter a processing instruction.", "1x d", "!", "pi d", "OK"));
		assertEquals("", type(new XSLAttributeEditDialog(shell, "xsl:attribute", null, null, new XSLAttributeValidator()),
				"|", "Enter a name for the attribute.", "|urn:x", "!", "a:b|", "Enter a valid attribute name.", "1a|", "!", "at|urn:x", "OK"));
		assertEquals("", type(new XSLElementEditDialog(shell, "xsl:element", null, null, new XSLElementValidator()),
				"|", "Enter a name for the element.", "|urn:x", "!", "a:b|", "Enter a valid element name.", "1a|", "!", "el|", "OK"));
		// The variable v already exists under out, so only a name other than v, such as "w",
		// enables OK.
		assertEquals("", type(new SingleLineEditDialog(shell, "xsl:variable", null, null, new XSLVariableValidator(out, null)),
				"", "Enter a name.", "a:b", "Enter a valid variable name.", "1a", "!", "v", "The element out already contains a variable named v.", "w", "OK"));
	}

	/** The schema chooser takes XML and XSD files only. */
	@Test
	public void theSchemaChooserTakesXmlAndXsdFiles() throws Exception {
		final IFile xml = createFile("data.xml", "<d/>");
		final SelectionStatusValidator schemas = new SelectionStatusValidator(DocType.XML, DocType.XSD);
		// A folder, here the parent of data.xml, is refused with error severity, just as a file of
		// the wrong type is.
		assertEquals(IStatus.ERROR, schemas.validate(new Object[] { xml.getParent() }).getSeverity());
		assertEquals("The selected file is not valid. Valid file types: XML, XSD", schemas.validate(new Object[] { createFile("w.xsl", XSL) }).getMessage());
		assertEquals(IStatus.OK, schemas.validate(new Object[] { xml }).getSeverity());
	}
}
