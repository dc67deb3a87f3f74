/*
 * Tests for adding, editing and renaming nodes in the stylesheet tree of an editor opened by
 * design on the XSL text, sometimes altered with String.replace. Each test assigns the shared
 * editor field first, since select and text read it. It then selects nodes by XPaths relative to
 * the stylesheet, runs a context-menu entry or a de.lanritro.xe command through typeIntoDialog
 * with the values for its dialog, and compares stylesheetText with the expected markup. Undo
 * repeats EDIT_UNDO once per step, so each step must be a single undoable operation for the text
 * to come back to its start.
 */
package de.lanritro.xslteditor.core.actions.keyactions.popupmenu;

import static de.lanritro.xslteditor.core.Workbench.chooseFromMenu;
import static de.lanritro.xslteditor.core.Workbench.command;
import static de.lanritro.xslteditor.core.Workbench.createFile;
import static de.lanritro.xslteditor.core.Workbench.design;
import static de.lanritro.xslteditor.core.Workbench.dispatch;
import static de.lanritro.xslteditor.core.Workbench.menuLabel;
import static de.lanritro.xslteditor.core.Workbench.selectNodes;
import static de.lanritro.xslteditor.core.Workbench.stylesheetText;
import static de.lanritro.xslteditor.core.Workbench.typeIntoDialog;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IWorkbenchCommandConstants;
import org.junit.Test;
import org.junit.runner.RunWith;

import de.lanritro.xslteditor.core.WorkbenchRunner;
import de.lanritro.xslteditor.core.editors.XSLTEditor;
import de.lanritro.xslteditor.core.model.xslt.Variable;

/**
 * Adding, editing and renaming nodes of the stylesheet tree from its context menu
 * and keys, each change undone with Edit > Undo.
 */
@RunWith(WorkbenchRunner.class)
public class InsertAndEditIT {
	/**
	 * The template's out element has attribute a, children x and y, and a comment, which the tests
	 * address as xsl:template/out/x and so on; tests that alter it target the "?>" of the XML
	 * declaration, "<!--c-->" or "<x/>".
	 */
	static final String XSL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" version=\"1.0\">"
			+ "<xsl:template match=\"/\"><out a=\"1\"><x/><y/><!--c--></out></xsl:template></xsl:stylesheet>";

	private XSLTEditor editor;

	private Tree select(final String... xpaths) {
		return selectNodes(editor, xpaths);
	}

	private String text() throws Exception {
		return stylesheetText(editor);
	}

	/**
	 * Issues the undo command once per call, so the count must equal the number of operations to
	 * take back, not the number of dialogs.
	 */
	private void undo(final int times) throws Exception {
		for (int i = 0; i < times; i++) {
			command(IWorkbenchCommandConstants.EDIT_UNDO);
		}
	}

	@Test
	public void addsXmlNodesOnBeforeAndAfter() throws Exception {
		editor = design("xml.xsl", XSL);
		final String before = text();
		// Each row holds the menu, the submenu entry and then the values for the dialog; for {
		// "Add On", "Attribute", "k", "v" }, copyOfRange(step, 2, 4) passes { "k", "v" }, which
		// gives k="v" on x.
		final String[][] steps = { { "Add On", "Element", "n" }, { "Add On", "Attribute", "k", "v" },
				{ "Add On", "Namespace", "p", "urn:p" }, { "Add On", "Text", "t" }, { "Add On", "Comment", "k" },
				{ "Add On", "Processing Instruction", "pi d" }, { "Add Before", "Comment", "b" }, { "Add After", "Element", "z" } };
		for (final String[] step : steps) {
			// x is selected again inside the action for every row, so each node lands relative to
			// x and not relative to whatever the previous step left selected.
			typeIntoDialog(() -> chooseFromMenu(select("xsl:template/out/x"), step[0], step[1]), Arrays.copyOfRange(step, 2, step.length));
		}
		// Add On appends inside x in insertion order, the namespace and attribute go onto x's
		// start tag, and Add Before and Add After place b and z as siblings of x; empty elements
		// come out as start and end tag pairs.
		assertEquals("<xsl:template match=\"/\"><out a=\"1\"><!--b--><x xmlns:p=\"urn:p\" k=\"v\"><n></n>t<!--k--><?pi d?></x><z></z><y></y><!--c--></out></xsl:template>", text());
		undo(steps.length);
		assertEquals(before, text());
	}

	@Test
	public void addsXslInstructionsAndWhenOnAChoose() throws Exception {
		editor = design("xsl.xsl", XSL);
		// Rows hold only the entry name when the instruction has no dialog; copyOfRange(step, 1,
		// 1) then passes an empty array. The empty namespace for xsl:attribute leaves out the
		// namespace attribute, while urn:e is written on xsl:element.
		final String[][] steps = { { "xsl:value-of" }, { "xsl:copy-of" }, { "xsl:for-each" }, { "xsl:if" }, { "xsl:choose" },
				{ "xsl:attribute", "at", "" }, { "xsl:element", "el", "urn:e" }, { "xsl:variable", "v" } };
		for (final String[] step : steps) {
			typeIntoDialog(() -> chooseFromMenu(select("xsl:template/out/x"), "Add On", step[0]), Arrays.copyOfRange(step, 1, step.length));
		}
		// Adds with no dialog input; the choose already has a when and an otherwise from its own
		// insertion, so this adds a second otherwise.
		chooseFromMenu(select("xsl:template/out/x/xsl:choose"), "Add On", "xsl:otherwise");
		assertEquals("<xsl:template match=\"/\"><out a=\"1\"><x><xsl:value-of></xsl:value-of><xsl:copy-of></xsl:copy-of>"
				+ "<xsl:for-each></xsl:for-each><xsl:if></xsl:if><xsl:choose><xsl:when></xsl:when><xsl:otherwise></xsl:otherwise>"
				+ "<xsl:otherwise></xsl:otherwise></xsl:choose><xsl:attribute name=\"at\"></xsl:attribute>"
				+ "<xsl:element name=\"el\" namespace=\"urn:e\"></xsl:element><xsl:variable name=\"v\"></xsl:variable></x><y></y><!--c--></out></xsl:template>", text());
	}

	/** The insert locations and kinds the context menu offers for a node. */
	@Test
	public void theMenuOffersWhatMayStandThere() throws Exception {
		// The xe.target processing instruction after the XML declaration ties the stylesheet to
		// target.xml#out, which makes line and sum suggested children of out; the replaces add a
		// text node and an xsl:choose, and the appended comment is a top-level node for
		// /comment().
		createFile("target.xml", "<out><line/><sum/></out>");
		editor = design("menu.xsl", XSL.replace("?>", "?><?xe.target target.xml#out?>").replace("<!--c-->", "text<xsl:choose/>") + "<!--top-->");
		// xml lists the kinds allowed as siblings inside element content; all adds Attribute and
		// Namespace, which only Add On offers.
		final String xml = "[Element,Text,Comment,Processing Instruction,xsl:value-of,xsl:copy-of,xsl:for-each,xsl:if,xsl:choose,xsl:attribute,xsl:element,xsl:variable]";
		final String all = "Add On[Element,Attribute,Namespace,Text,Comment,Processing Instruction,xsl:value-of,xsl:copy-of,xsl:for-each,xsl:if,xsl:choose,xsl:attribute,xsl:element,xsl:variable]";
		// The stylesheet root can neither be edited, renamed nor wrapped, and only comments and
		// processing instructions may stand beside it.
		assertEquals(all + " Add Before[Comment,Processing Instruction] Add After[Comment,Processing Instruction] ", offers("/xsl:stylesheet"));
		assertEquals("Edit... Add Before[Attribute] Add After[Attribute] Add Parent Element ", offers("xsl:template/out/@a"));
		assertEquals("Edit... Add Before[Element,Text,Comment,Processing Instruction] Add After[Element,Text,Comment,Processing Instruction] Add Parent Element ",
				offers("xsl:template/out/text()"));
		assertEquals("Rename... Add On[xsl:when,xsl:otherwise] Add Before" + xml + " Add After" + xml + " Add Parent Element ", offers("xsl:template/out/xsl:choose"));
		assertEquals("Edit... Add Before[Comment,Processing Instruction] Add After[Comment,Processing Instruction] ", offers("/comment()"));
		// a node the target schema suggests: Add Here comes first, nothing wraps it
		assertEquals("Add Here " + all + " Add Before" + xml + " Add After" + xml + " ", offers("xsl:template/out/line"));
		// With two real siblings selected, wrapping them is the one offer left.
		assertEquals("Add Parent Element ", offers("xsl:template/out/x", "xsl:template/out/y"));
		// Two suggested nodes together can only be added.
		assertEquals("Add Here ", offers("xsl:template/out/line", "xsl:template/out/sum"));
	}

	/**
	 * Renders the context menu before its Cut entry as "label " or "label[entry,entry] " pieces,
	 * each ending in a space, which is why the expected strings end with one. The Show event
	 * followed by dispatch lets the menu build its items for the current selection; Hide closes it
	 * again.
	 */
	private String offers(final String... xpaths) {
		final Menu menu = select(xpaths).getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		dispatch();
		final StringBuilder sb = new StringBuilder();
		for (final MenuItem item : menu.getItems()) {
			final String label = menuLabel(item);
			if (label.equals("Cut")) {
				break;
			}
			// A cascade item: its submenu is shown as well so that its entries exist before they
			// are read.
			if (item.getMenu() != null) {
				item.getMenu().notifyListeners(SWT.Show, new Event());
				final StringBuilder sub = new StringBuilder();
				for (final MenuItem i : item.getMenu().getItems()) {
					// Entries with empty text are skipped and a comma goes only between entries,
					// so "Element", "", "Text" become "Element,Text".
					sub.append(i.getText().isEmpty() ? "" : (sub.length() == 0 ? "" : ",") + menuLabel(i));
				}
				sb.append(label).append('[').append(sub).append("] ");
			} else if (!label.isEmpty()) {
				sb.append(label).append(' ');
			}
		}
		menu.notifyListeners(SWT.Hide, new Event());
		return sb.toString();
	}

	@Test
	public void x4MarkersComeThroughTheirKeys() throws Exception {
		editor = design("x4.xsl", XSL);
		select("xsl:template/out/x");
		// 999 is refused while the dialog is open: the returned dialog text reports it and OK
		// stays disabled, so nothing is inserted.
		assertThat(typeIntoDialog(() -> command("de.lanritro.xe.AddConditionState"), "999"), containsString("Value is forbidden\nOK disabled"));
		// Names are appended to "de.lanritro.xe."; AddNoResult takes no value and writes an empty
		// processing instruction.
		final String[][] steps = { { "AddConditionState", "42" }, { "AddLogInfo", "started" }, { "AddDynamicParameter", "p1" }, { "AddNoResult" } };
		for (final String[] step : steps) {
			// x is selected before every command so all four markers end up in x in the order of
			// the rows.
			select("xsl:template/out/x");
			typeIntoDialog(() -> command("de.lanritro.xe." + step[0]), Arrays.copyOfRange(step, 1, step.length));
		}
		assertThat(text(), containsString("<x><xsl:processing-instruction name=\"ConditionState\">42</xsl:processing-instruction>"
				+ "<xsl:processing-instruction name=\"Loginfo\">started</xsl:processing-instruction>"
				+ "<xsl:processing-instruction name=\"DynamicParameter\">p1</xsl:processing-instruction>"
				+ "<xsl:processing-instruction name=\"NoResult\"></xsl:processing-instruction></x>"));
	}

	@Test
	public void addParentElementWrapsContiguousSiblings() throws Exception {
		editor = design("parent.xsl", XSL);
		// An empty name keeps OK disabled, and the text check after it shows nothing was wrapped.
		assertThat(typeIntoDialog(() -> chooseFromMenu(select("xsl:template/out/y", "xsl:template/out/comment()"), "Add Parent Element"), ""),
				containsString("Enter a name.\nOK disabled"));
		assertThat(text(), containsString("<y></y><!--c--></out>"));
		typeIntoDialog(() -> chooseFromMenu(select("xsl:template/out/y", "xsl:template/out/comment()"), "Add Parent Element"), "w");
		// The two selected siblings are moved into a new w that takes their place inside out.
		assertThat(text(), containsString("<x></x><w><y></y><!--c--></w></out>"));
		// a gap in the selection: the key only explains
		select("xsl:template/out/x", "xsl:template/out/w/comment()");
		assertThat(typeIntoDialog(() -> command("de.lanritro.xe.AddParentElement")), containsString("contiguous selection"));
	}

	@Test
	public void editsAndRenamesNodes() throws Exception {
		// Adds a text node, a processing instruction and a variable whose select holds an escaped
		// "<", and declares namespace n on x, so every editable kind has a node.
		editor = design("edit.xsl", XSL.replace("<!--c-->", "<!--c-->t<?p d?><xsl:variable name=\"v\" select=\"a/b &lt; 2\"/>").replace("<x/>", "<x xmlns:n=\"urn:n\"/>"));
		final String before = text();
		// Rows hold the XPath below xsl:template/out, the command id and the dialog values; Edit
		// on an attribute or namespace takes a name and a value.
		final String[][] steps = { { "comment()", "de.lanritro.xe.Edit", "c2" }, { "@a", "de.lanritro.xe.Edit", "a", "2" },
				{ "text()", "de.lanritro.xe.Edit", "t2" }, { "processing-instruction()", "de.lanritro.xe.Edit", "p d2" },
				{ "x/namespace::*", "de.lanritro.xe.Edit", "n", "urn:n2" }, { "x", "de.lanritro.xe.RenameNode", "x2" },
				{ "xsl:variable", "de.lanritro.xe.RenameNode", "w" }, { "x2", "de.lanritro.xe.RenameNode", "x2" } };
		for (final String[] step : steps) {
			select("xsl:template/out/" + step[0]);
			typeIntoDialog(() -> command(step[1]), Arrays.copyOfRange(step, 2, step.length));
		}
		assertThat(text(), containsString("<out a=\"2\"><x2 xmlns:n=\"urn:n2\"></x2><y></y><!--c2-->t2<?p d2?><xsl:variable"));
		// the renamed variable keeps its select
		final Variable variable = (Variable) select("xsl:template/out/xsl:variable").getSelection()[0].getData();
		// The select is read back unescaped, "a/b < 2", while the name changed from v to w.
		assertEquals("w a/b < 2", variable.getAttName() + " " + variable.getStringXPath());
		// renaming to the same name made no change to undo
		undo(steps.length - 1);
		assertEquals(before, text());
	}
}
