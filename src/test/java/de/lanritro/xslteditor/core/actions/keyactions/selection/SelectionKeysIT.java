/*
 * Tests for the keys that move, copy, pull up and navigate the selection of the stylesheet tree,
 * for expand and collapse in both trees, and for going between them with Tab, Reveal Line and
 * Find. key selects nodes by XPath, runs the de.lanritro.xe command and returns the stylesheet
 * text after the template's start tag; refused does the same inside typeIntoDialog and returns the
 * dialog's text instead. selected renders the target viewer's selection with the template prefix
 * stripped. Within a test each expectation starts from the tree the previous key left.
 */
package de.lanritro.xslteditor.core.actions.keyactions.selection;

import static de.lanritro.xslteditor.core.Workbench.chooseFromMenu;
import static de.lanritro.xslteditor.core.Workbench.command;
import static de.lanritro.xslteditor.core.Workbench.createFile;
import static de.lanritro.xslteditor.core.Workbench.design;
import static de.lanritro.xslteditor.core.Workbench.dispatch;
import static de.lanritro.xslteditor.core.Workbench.findControl;
import static de.lanritro.xslteditor.core.Workbench.node;
import static de.lanritro.xslteditor.core.Workbench.pressButton;
import static de.lanritro.xslteditor.core.Workbench.selectNodes;
import static de.lanritro.xslteditor.core.Workbench.shownText;
import static de.lanritro.xslteditor.core.Workbench.stylesheetText;
import static de.lanritro.xslteditor.core.Workbench.typeIntoDialog;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbenchCommandConstants;
import org.junit.Test;
import org.junit.runner.RunWith;

import de.lanritro.xslteditor.core.WorkbenchRunner;
import de.lanritro.xslteditor.core.editors.XSLTEditor;
import de.lanritro.xslteditor.core.ui.dialog.FindDialog;

/**
 * The keys that move, duplicate, pull up and copy the selection, that move the
 * selection through the stylesheet tree or between the trees, and Find.
 */
@RunWith(WorkbenchRunner.class)
public class SelectionKeysIT {
	/**
	 * Compared to the other suite, z with its child i is added inside out and res after out, so
	 * moves have a nested branch and a following sibling to go into.
	 */
	static final String XSL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" version=\"1.0\">"
			+ "<xsl:template match=\"/\"><out a=\"1\"><x/><y/><!--c--><z><i/></z></out><res/></xsl:template></xsl:stylesheet>";

	private XSLTEditor editor;

	/**
	 * The target tree is fully expanded because moves go by visible rows; a collapsed z would not
	 * be entered by MoveDown.
	 */
	private void open(final String name, final String xsl) throws Exception {
		editor = design(name, xsl);
		editor.lineViewer.targetViewer.expandAll();
	}

	/** The stylesheet after the key, with the template's start tag cut off. */
	private String key(final String command, final String... xpaths) throws Exception {
		selectNodes(editor, xpaths);
		command("de.lanritro.xe." + command);
		// 24 is the length of <xsl:template match="/">, the start tag that stylesheetText's result
		// begins with.
		return stylesheetText(editor).substring(24);
	}

	/**
	 * Selection and command both run inside the action so that any dialog the refusal opens is
	 * captured.
	 */
	private String refused(final String command, final String... xpaths) throws Exception {
		return typeIntoDialog(() -> {
			selectNodes(editor, xpaths);
			command("de.lanritro.xe." + command);
		});
	}

	private String selected() {
		// For example "/stylesheet/template/out/z" becomes "out/z"; rows that are not elements
		// print their own labels, such as "<!-- c -->".
		return ((IStructuredSelection) editor.lineViewer.targetViewer.getSelection()).toList().toString().replace("/stylesheet/template/", "");
	}

	@Test
	public void movesOneVisibleRowAndOutOfTheParentAtItsEnds() throws Exception {
		open("move.xsl", XSL);
		final String before = stylesheetText(editor);
		assertEquals("<out a=\"1\"><y></y><x></x><!--c--><z><i></i></z></out><res></res></xsl:template>", key("MoveUp", "xsl:template/out/y"));
		// the first child goes before its parent
		assertEquals("<y></y><out a=\"1\"><x></x><!--c--><z><i></i></z></out><res></res></xsl:template>", key("MoveUp", "xsl:template/out/y"));
		// into the expanded element below
		assertEquals("<y></y><out a=\"1\"><z><x></x><!--c--><i></i></z></out><res></res></xsl:template>",
				key("MoveDown", "xsl:template/out/x", "xsl:template/out/comment()"));
		// the last child goes past the row after its branch
		assertEquals("<y></y><out a=\"1\"></out><res></res><z><x></x><!--c--><i></i></z></xsl:template>", key("MoveDown", "xsl:template/out/z"));
		// an attribute onto the next element
		assertEquals("<y></y><out></out><res a=\"1\"></res><z><x></x><!--c--><i></i></z></xsl:template>", key("MoveDown", "xsl:template/out/@a"));
		// z now sits directly in the template after the earlier moves; the attribute and the
		// element together cannot be moved.
		assertThat(refused("MoveUp", "xsl:template/res/@a", "xsl:template/z"), containsString("The selection cannot be moved."));
		// Five successful moves above; the refused one changed nothing, so five undos return to
		// before.
		for (int i = 0; i < 5; i++) {
			command(IWorkbenchCommandConstants.EDIT_UNDO);
		}
		assertEquals(before, stylesheetText(editor));
	}

	@Test
	public void duplicatesPullsUpAndCopiesToTheParent() throws Exception {
		open("copy.xsl", XSL);
		// The copies go right before the originals, in selection order.
		assertEquals("<out a=\"1\"><x></x><y></y><x></x><y></y><!--c--><z><i></i></z></out><res></res></xsl:template>",
				key("CopySelectionAbove", "xsl:template/out/x", "xsl:template/out/y"));
		assertEquals("<out a=\"1\"><x></x><y></y><x></x><y></y><!--c--><!--c--><z><i></i></z></out><res></res></xsl:template>",
				key("CopySelectionBelow", "xsl:template/out/comment()"));
		// i leaves z and is placed before it.
		assertEquals("<out a=\"1\"><x></x><y></y><x></x><y></y><!--c--><!--c--><i></i><z></z></out><res></res></xsl:template>",
				key("PullUp", "xsl:template/out/z/i"));
		// A copy of y goes before its parent out.
		assertEquals("<y></y><out a=\"1\"><x></x><y></y><x></x><y></y><!--c--><!--c--><i></i><z></z></out><res></res></xsl:template>",
				key("CopySelectionToParent", "xsl:template/out/y[1]"));
		assertThat(refused("PullUp", "xsl:template"), containsString("cannot be pulled up"));
		// x and res have different parents.
		assertThat(refused("CopySelectionAbove", "xsl:template/out/x[1]", "xsl:template/res"), containsString("cannot be copied"));
	}

	@Test
	public void navigatesTheStylesheetTree() throws Exception {
		open("nav.xsl", XSL);
		// From y the next row is the comment, which is selected although it is no element.
		key("GoToNextElement", "xsl:template/out/y");
		assertEquals("[<!-- c -->]", selected());
		// x is out's first child, so the previous row is out itself.
		key("GoToPreviousElement", "xsl:template/out/x");
		assertEquals("[out]", selected());
		key("GoToParent", "xsl:template/out/x");
		assertEquals("[out]", selected());
		// The stylesheet root has no parent; the selection stays on it.
		key("GoToParent", "/xsl:stylesheet");
		assertEquals("[/stylesheet]", selected());
		key("SelectEnclosingElement", "xsl:template/out/z/i");
		// The first call adds the enclosing z to the selection; the second widens it to all of
		// out's children, the attribute first.
		assertEquals("[out/z, out/z/i]", selected());
		command("de.lanritro.xe.SelectEnclosingElement");
		assertEquals("[@a=\"1\", out/x, out/y, <!-- c -->, out/z, out/z/i]", selected());
		// Two restores step back over both widenings.
		command("de.lanritro.xe.RestoreLastSelection");
		command("de.lanritro.xe.RestoreLastSelection");
		assertEquals("[out/z/i]", selected());
		// with nothing selected they leave the selection empty
		key("GoToParent");
		key("GoToPreviousElement");
		assertEquals("[]", selected());
	}

	/** Expand and collapse from the context menu of either tree. */
	@Test
	public void expandsAndCollapsesTheSelectedBranches() throws Exception {
		// source.xml feeds the source tree; the xe.source instruction roots it at order, and the
		// value-of in y draws a line from order/item to y.
		sourceSchema();
		open("expand.xsl", XSL.replace("?>", "?><?xe.source source.xml#order?>").replace("<y/>", "<y><xsl:value-of select=\"order/item\"/></y>"));
		chooseFromMenu(selectNodes(editor, "xsl:template/out"), "Collapse All");
		final TreeItem out = editor.lineViewer.targetViewer.find(node(editor, "xsl:template/out"));
		assertFalse(out.getExpanded());
		chooseFromMenu(selectNodes(editor, "xsl:template/out"), "Expand All");
		assertTrue(out.getExpanded() && editor.lineViewer.targetViewer.find(node(editor, "xsl:template/out/z")).getExpanded());
		// Expand and collapse are run on the source tree's root item.
		final Tree source = editor.lineViewer.sourceViewer.getTree();
		source.setSelection(source.getItem(0));
		chooseFromMenu(source, "Expand All");
		chooseFromMenu(source, "Collapse All");
		assertFalse(source.getItem(0).getExpanded());
		// the line of the value-of goes from item, now disposed, to the collapsed order
		assertEquals(Collections.singleton(source.getItem(0)), editor.lineViewer.sourceMap.keySet());
	}

	@Test
	public void tabRevealLineAndFindGoBetweenTheTrees() throws Exception {
		sourceSchema();
		// Opened with design and not open, so the target tree is not expanded.
		editor = design("reveal.xsl", XSL.replace("?>", "?><?xe.source source.xml#order?>").replace("<y/>", "<y><xsl:value-of select=\"order/item\"/></y>"));
		final Tree source = editor.lineViewer.sourceViewer.getTree();
		// the line of the value-of ends at y, which is collapsed
		final Tree target = selectNodes(editor, "xsl:template/out/y");
		// The selection in the source tree moves to the line's other end, while focus remains in
		// the target tree.
		command("de.lanritro.xe.RevealLine");
		assertEquals("[/order/item *V]", editor.lineViewer.sourceViewer.getSelection().toString());
		assertSame(target, Display.getCurrent().getFocusControl());
		// Shift+Tab moves focus to the source tree and Tab back again.
		tab(target, SWT.SHIFT);
		assertSame(source, Display.getCurrent().getFocusControl());
		tab(source, SWT.NONE);
		assertSame(target, Display.getCurrent().getFocusControl());

		// Ctrl+F: the next node whose label holds the text, after the selected one
		selectNodes(editor, "xsl:template/out/x");
		command(IWorkbenchCommandConstants.EDIT_FIND_AND_REPLACE);
		final Shell find = FindDialog.getInstance().getShell();
		// "RES" finds res, so the search ignores case.
		findControl(find, Text.class).setText("RES");
		pressButton(find, "Find Next");
		assertEquals("[res]", selected());
		findControl(find, Text.class).setText("zz");
		// A miss keeps the last selection and shows a message in the dialog.
		pressButton(find, "Find Next");
		assertEquals("[res]", selected());
		assertThat(shownText(find), containsString("\"zz\" not found"));
		// a click in the source tree makes it the one searched
		final Event click = new Event();
		click.item = source.getItem(0);
		source.notifyListeners(SWT.Selection, click);
		assertEquals("Find in Source", find.getText());
		pressButton(find, "Close");
	}

	private static void sourceSchema() throws Exception {
		// Skips the file when p/source.xml already exists, so either of the two tests that need it
		// may run first.
		if (!ResourcesPlugin.getWorkspace().getRoot().getFile(new Path("p/source.xml")).exists()) {
			createFile("source.xml", "<order><item/><total/></order>");
		}
	}

	/**
	 * Builds a Tab key event and traverses backward when Shift is the modifier, otherwise forward;
	 * dispatch then runs the pending events so the focus change is visible to the caller.
	 */
	private static void tab(final Tree tree, final int modifiers) {
		final Event e = new Event();
		e.keyCode = SWT.TAB;
		e.character = SWT.TAB;
		e.stateMask = modifiers;
		tree.traverse(modifiers == SWT.SHIFT ? SWT.TRAVERSE_TAB_PREVIOUS : SWT.TRAVERSE_TAB_NEXT, e);
		dispatch();
	}
}
