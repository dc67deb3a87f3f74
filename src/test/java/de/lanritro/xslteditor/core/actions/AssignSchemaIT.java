/*
 * Integration tests of assigning schemas to a stylesheet's source and target trees, run in the
 * workbench through WorkbenchRunner. Each test creates its files in the workspace, opens the
 * stylesheet and drives the design page through the shared Workbench helpers, checking both the
 * document's schema locators and the processing instructions that saving writes. Dialogs that come
 * up during an action are answered by handlers passed to answerDialogs in the order they appear,
 * and the number it returns is checked against the number of handlers given.
 */
package de.lanritro.xslteditor.core.actions;

import static de.lanritro.xslteditor.core.Workbench.answerDialogs;
import static de.lanritro.xslteditor.core.Workbench.chooseFromMenu;
import static de.lanritro.xslteditor.core.Workbench.contents;
import static de.lanritro.xslteditor.core.Workbench.createFile;
import static de.lanritro.xslteditor.core.Workbench.design;
import static de.lanritro.xslteditor.core.Workbench.dispatch;
import static de.lanritro.xslteditor.core.Workbench.dropFiles;
import static de.lanritro.xslteditor.core.Workbench.findControl;
import static de.lanritro.xslteditor.core.Workbench.open;
import static de.lanritro.xslteditor.core.Workbench.openDesign;
import static de.lanritro.xslteditor.core.Workbench.page;
import static de.lanritro.xslteditor.core.Workbench.pressButton;
import static de.lanritro.xslteditor.core.Workbench.shownText;
import static de.lanritro.xslteditor.core.Workbench.treeText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.WorkbenchRunner;
import de.lanritro.xslteditor.core.actions.contextmenu.Constants;
import de.lanritro.xslteditor.core.editors.XSLTEditor;
import de.lanritro.xslteditor.core.editors.XSLTEditorMultiPage;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Source and target schemas assigned through the trees' context menus, the workspace file
 * chooser and the root choice, by dropping a file, removed, kept in the stylesheet and asked for
 * when missing.
 */
@RunWith(WorkbenchRunner.class)
public class AssignSchemaIT {
	/**
	 * A minimal stylesheet with one empty template and no schema instruction, so that every test
	 * starts with empty trees.
	 */
	private static final String XSL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">\n"
			+ "<xsl:template match=\"/\"/>\n</xsl:stylesheet>\n";
	/**
	 * An XML instance, not an XSD, whose root is shop; once assigned its locator reads as the file
	 * name, a hash and the root, such as shop.xml#shop.
	 */
	private static final String SHOP = "<shop><name/><item price=\"1\"><title/></item></shop>";
	/** Two roots: assigning it asks which one. */
	private static final String XSD = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
			+ "<xs:element name=\"invoice\" type=\"xs:string\"/><xs:element name=\"order\"><xs:complexType><xs:sequence>"
			+ "<xs:element name=\"line\" type=\"xs:string\"/></xs:sequence></xs:complexType></xs:element></xs:schema>";

	/** Picks the file of project p in the workspace file chooser and presses OK. */
	private static void chooseFile(final Shell chooser, final String name) {
		final Tree tree = findControl(chooser, Tree.class);
		// setExpanded fires no Expand event, so the event is sent by hand, letting listeners fill
		// the project's children before the loop reads them.
		final Event expand = new Event();
		expand.item = tree.getItem(0);
		tree.notifyListeners(SWT.Expand, expand);
		tree.getItem(0).setExpanded(true);
		for (final TreeItem item : tree.getItem(0).getItems()) {
			if (item.getText().equals(name)) {
				tree.setSelection(item);
				// setSelection notifies no listener, so a Selection event is sent for the chooser
				// to take up the picked file.
				final Event select = new Event();
				select.item = item;
				tree.notifyListeners(SWT.Selection, select);
			}
		}
		pressButton(chooser, IDialogConstants.OK_LABEL);
	}

	@Test
	public void sourceSchemaFromAnXmlInstanceComesBackOnReopening() throws Exception {
		createFile("shop.xml", SHOP);
		final IFile file = createFile("source.xsl", XSL);
		final XSLTEditorMultiPage editor = open(file);
		final Tree source = design(editor).lineViewer.sourceViewer.getTree();
		// Exactly one dialog comes up, the file chooser; an instance document with a single root
		// asks for no root.
		assertEquals(1, answerDialogs(() -> chooseFromMenu(source, Constants.ASSIGN_SCHEMA), chooser -> chooseFile(chooser, "shop.xml")));
		assertEquals("shop.xml#shop", design(editor).lineViewer.xsltDoc.getSource());
		editor.doSave(null);
		// The locator is kept in the stylesheet as an xe.source processing instruction, which is
		// what the reopened editor reads back.
		assertTrue(contents(file), contents(file).contains("<?xe.source shop.xml#shop?>"));
		page().closeEditor(editor, false);
		final Tree reopened = design(open(file)).lineViewer.sourceViewer.getTree();
		assertEquals("shop", reopened.getItem(0).getText());
	}

	@Test
	public void targetSchemaFromAnXsdAsksForItsRootAndComesBackOnReopening() throws Exception {
		createFile("out.xsd", XSD);
		final IFile file = createFile("target.xsl", XSL);
		final XSLTEditorMultiPage editor = open(file);
		final XSLTEditor design = design(editor);
		final String[] roots = new String[1];
		// Two dialogs come up in turn: the file chooser, then the root choice, whose combo lists
		// the roots in schema order, so index 1 picks order.
		assertEquals(2, answerDialogs(() -> chooseFromMenu(design.lineViewer.targetViewer.getTree(), Constants.ASSIGN_SCHEMA),
				chooser -> chooseFile(chooser, "out.xsd"), dialog -> {
					final Combo combo = findControl(dialog, Combo.class);
					roots[0] = String.join(",", combo.getItems());
					combo.select(1);
					pressButton(dialog, IDialogConstants.OK_LABEL);
				}));
		assertEquals("invoice,order", roots[0]);
		assertEquals("out.xsd#order", design.lineViewer.xsltDoc.getSchemaLocator());
		design.lineViewer.targetViewer.expandAll();
		// line is declared only inside order, so finding it in the expanded tree shows that
		// order's content model was loaded.
		assertTrue(treeText(design.lineViewer.targetViewer.getTree().getItems()).contains("line"));
		editor.doSave(null);
		assertTrue(contents(file), contents(file).contains("<?xe.target out.xsd#order?>"));
		page().closeEditor(editor, false);
		assertEquals("out.xsd#order", design(open(file)).lineViewer.xsltDoc.getSchemaLocator());
	}

	@Test
	public void droppedSchemaFileIsAssignedAndOtherFilesAreRefused() throws Exception {
		final IFile shop = createFile("dropped.xml", SHOP);
		final IFile file = createFile("drop.xsl", XSL);
		final XSLTEditor design = design(open(file));
		final Tree source = design.lineViewer.sourceViewer.getTree();
		// Dropping the stylesheet itself is refused with DROP_NONE, while dropping the XML
		// instance is accepted.
		assertEquals(DND.DROP_NONE, dropFiles(source, DND.DROP_DEFAULT, file.getLocation().toOSString()));
		assertTrue(DND.DROP_NONE != dropFiles(source, DND.DROP_DEFAULT, shop.getLocation().toOSString()));
		dispatch();
		assertEquals("dropped.xml#shop", design.lineViewer.xsltDoc.getSource());
		// The same file dropped on the target tree becomes the target schema as well.
		assertTrue(DND.DROP_NONE != dropFiles(design.lineViewer.targetViewer.getTree(), DND.DROP_DEFAULT, shop.getLocation().toOSString()));
		dispatch();
		assertEquals("dropped.xml#shop", design.lineViewer.xsltDoc.getSchemaLocator());
		// a file manager offering a copy drops a schema too
		final IFile copied = createFile("copied.xml", SHOP);
		// A drop offered as a copy, not as the default operation, is accepted too.
		assertTrue(DND.DROP_NONE != dropFiles(source, DND.DROP_COPY, copied.getLocation().toOSString()));
		dispatch();
		assertEquals("copied.xml#shop", design.lineViewer.xsltDoc.getSource());
	}

	@Test
	public void schemaIsRemovedFromTheContextMenu() throws Exception {
		createFile("removed.xml", SHOP);
		// The stylesheet starts with a source instruction, so the source tree shows the shop root
		// as its single item.
		final XSLTEditor design = design(open(createFile("remove.xsl", XSL.replace("<xsl:stylesheet", "<?xe.source removed.xml#shop?><xsl:stylesheet"))));
		final Tree source = design.lineViewer.sourceViewer.getTree();
		assertEquals(1, source.getItemCount());
		// Removal asks nothing, so no dialog comes up, and afterwards the locator is null and the
		// tree is empty.
		assertEquals(0, answerDialogs(() -> chooseFromMenu(source, Constants.REMOVE_SCHEMA)));
		assertNull(design.lineViewer.xsltDoc.getSource());
		assertEquals(0, source.getItemCount());
	}

	@Test
	public void missingSchemaOnOpeningAsksForANewOne() throws Exception {
		createFile("found.xml", SHOP);
		// The instruction names lost.xml, which is never created, so opening finds the source
		// schema missing.
		final IFile file = createFile("missing.xsl", XSL.replace("<xsl:stylesheet", "<?xe.source lost.xml#shop?><xsl:stylesheet"));
		final String[] question = new String[1];
		final XSLTEditor[] design = new XSLTEditor[1];
		// the design page alone: the XSL Editor loads the page twice on opening and asks twice
		assertEquals(2, answerDialogs(() -> {
			design[0] = openDesign(file);
			dispatch();
		}, dialog -> {
			// The question's text is kept for the check below before Yes is pressed, which leads
			// on to the file chooser.
			question[0] = shownText(dialog);
			pressButton(dialog, CommonMessages.General_Yes);
		}, chooser -> chooseFile(chooser, "found.xml")));
		// The question must begin with the missing-source message; the message itself is given as
		// the assertion's text if it does not.
		assertTrue(question[0], question[0].startsWith(CommonMessages.Missing_Source_Schema));
		assertEquals("found.xml#shop", design[0].lineViewer.xsltDoc.getSource());
	}
}
