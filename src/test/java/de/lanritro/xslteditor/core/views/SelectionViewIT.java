/*
 * Holds three independent tests. The first opens a stylesheet whose leading processing instruction
 * names shop.xml and shows the Selection view. It then selects each value-of instruction in the
 * editor's target viewer and reads the rows of the view's table. The second writes to the console
 * twice and waits for the asynchronous console UI to catch up. The third looks up the editor's
 * help contexts by id.
 */
package de.lanritro.xslteditor.core.views;

import static de.lanritro.xslteditor.core.Workbench.controls;
import static de.lanritro.xslteditor.core.Workbench.createFile;
import static de.lanritro.xslteditor.core.Workbench.design;
import static de.lanritro.xslteditor.core.Workbench.page;
import static de.lanritro.xslteditor.core.Workbench.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import de.lanritro.xslteditor.core.Console;
import de.lanritro.xslteditor.core.WorkbenchRunner;
import de.lanritro.xslteditor.core.editors.XSLTEditor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.help.HelpSystem;
import org.eclipse.help.IContext;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.part.PageBook;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The Selection view lists the source nodes of the selected instruction; messages in a
 * console; the help contexts the editor asks for.
 */
@RunWith(WorkbenchRunner.class)
public class SelectionViewIT {
	@Test
	public void selectionViewShowsTheNodesTheSelectedXPathMatches() throws Exception {
		createFile("shop.xml", "<shop><name/><item/></shop>");
		final XSLTEditor design = design("view.xsl", "<?xe.source shop.xml#shop?>"
				+ "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:template match=\"/\"><orders><xsl:value-of select=\"/shop/*\"/><xsl:value-of select=\"/shop/name\"/></orders></xsl:template>"
				+ "</xsl:stylesheet>");
		// Window > Show View > XSL Selection, the editor stays active
		final IViewPart view = page().showView("de.lanritro.xslteditor.core.views.SelectionView", null, IWorkbenchPage.VIEW_VISIBLE);
		assertTrue(view instanceof SelectionView);
		// The root template's first child is orders, and its children are the two value-of
		// instructions, in document order.
		final List<?> instructions = design.lineViewer.xsltDoc.getRootTemplate().getChildren().get(0).getChildren();
		design.lineViewer.targetViewer.setSelection(new StructuredSelection(instructions.get(0)));
		// the view's table, the only one on a page book
		final Table table = controls(view.getSite().getShell(), Table.class).stream().filter(t -> t.getParent() instanceof PageBook).findFirst().get();
		assertEquals(List.of("name", "item"), rows(table));
		design.lineViewer.targetViewer.setSelection(new StructuredSelection(instructions.get(1)));
		// Selecting the second instruction replaces the rows rather than adding to them, so only
		// the single match of /shop/name remains.
		assertEquals(List.of("name"), rows(table));
	}

	/**
	 * Collects the text of each table item in table order; an empty table gives an empty list.
	 */
	private static List<String> rows(final Table table) {
		final List<String> rows = new ArrayList<>();
		for (final TableItem item : table.getItems()) {
			rows.add(item.getText());
		}
		return rows;
	}

	@Test
	public void consoleWriteReplacesTheConsolesAndShowsTheMessage() throws Exception {
		Console.write("first", "one");
		Console.write("XSL Editor", "mapping checked", Console.MSG_ERROR);
		final IConsole[] consoles = ConsolePlugin.getDefault().getConsoleManager().getConsoles();
		// The two writes used different console names, yet one console remains, named after the
		// last write, so a write replaces any earlier console instead of adding one.
		assertEquals(1, consoles.length);
		assertEquals("XSL Editor", consoles[0].getName());
		// the console takes the text and shows its view in the background
		waitUntil(() -> ((MessageConsole) consoles[0]).getDocument().get().contains("mapping checked")
				&& page().findView(IConsoleConstants.ID_CONSOLE_VIEW) != null);
		// The document holds only the second message and a trailing newline; the first message
		// went to the console that was replaced.
		assertEquals("mapping checked\n", ((MessageConsole) consoles[0]).getDocument().get());
		assertNotNull(page().findView(IConsoleConstants.ID_CONSOLE_VIEW));
	}

	@Test
	public void helpContextsOfTheEditorAndTheXPathDialogAreFound() {
		// Each id is also passed as the assertion message, so a failure names the help context
		// that is missing or has empty text.
		for (final String id : new String[] { "de.lanritro.xe.help.help_XSLTEditor", "de.lanritro.xe.help.xpath_editor_help" }) {
			final IContext context = HelpSystem.getContext(id);
			assertNotNull(id, context);
			assertTrue(id, context.getText().length() > 0);
		}
	}
}
