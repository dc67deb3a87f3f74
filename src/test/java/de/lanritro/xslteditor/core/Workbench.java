package de.lanritro.xslteditor.core;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;

import org.eclipse.core.expressions.IEvaluationContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;

import de.lanritro.xslteditor.core.editors.XSLTEditor;
import de.lanritro.xslteditor.core.editors.XSLTEditorMultiPage;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xslt.Doc;

/**
 * What the in-workbench tests (WorkbenchRunner) do as a user would: files in a workspace project,
 * editors, page tabs, menus, drags, dialogs; and reading and writing a stylesheet model as the
 * editor does, which the plain tests use too.
 */
public final class Workbench {
	private Workbench() {
	}

	/** What a test does that may open dialogs. */
	public interface Action {
		void run() throws Exception;
	}

	/** A file in the workspace project "p", created with the project when needed. */
	public static IFile createFile(final String name, final String content) throws Exception {
		final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("p");
		if (!project.exists()) {
			project.create(null);
		}
		project.open(null);
		final IFile file = project.getFile(name);
		file.create(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), true, null);
		return file;
	}

	/** The file's text as it is on disk, read as UTF-8. */
	public static String contents(final IFile file) throws Exception {
		return new String(file.getContents(true).readAllBytes(), StandardCharsets.UTF_8);
	}

	public static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/** Opens the file in its default editor, the XSL Editor for .xsl files. */
	public static XSLTEditorMultiPage open(final IFile file) throws Exception {
		final IEditorPart part = IDE.openEditor(page(), file, true);
		assertTrue(String.valueOf(part), part instanceof XSLTEditorMultiPage);
		return (XSLTEditorMultiPage) part;
	}

	/** Opens the file in the design-only editor. */
	public static XSLTEditor openDesign(final IFile file) throws Exception {
		return (XSLTEditor) IDE.openEditor(page(), file, XSLTEditor.ID);
	}

	public static XSLTEditor design(final XSLTEditorMultiPage editor) {
		return (XSLTEditor) editor.getInternalEditor(XSLTEditorMultiPage.XSLTEDITOR_INDEX);
	}

	/** The Design page of a new file with the stylesheet, opened in the XSL Editor. */
	public static XSLTEditor design(final String name, final String xsl) throws Exception {
		return design(open(createFile(name, xsl)));
	}

	/** A node of the editor's stylesheet, by an XPath from its root element. */
	public static Node node(final XSLTEditor editor, final String xpath) {
		return editor.lineViewer.xsltDoc.getRootElement().selectSingleNode(xpath);
	}

	/** Runs what is queued on the UI thread. */
	public static void dispatch() {
		while (Display.getCurrent().readAndDispatch()) {
			// run what is queued
		}
	}

	/** Runs the UI until the condition holds, for at most five seconds (jobs, consoles). */
	public static void waitUntil(final BooleanSupplier condition) {
		waitUntil(5000, condition);
	}

	private static void waitUntil(final long millis, final BooleanSupplier condition) {
		final Display display = Display.getCurrent();
		final long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				display.timerExec(50, () -> {
					// wakes the sleep
				});
				display.sleep();
			}
		}
	}

	/** Selects a page as a click on its tab does. */
	public static void clickTab(final XSLTEditorMultiPage editor, final int index) {
		Composite c = design(editor).lineViewer.targetViewer.getTree().getParent();
		while (!(c instanceof CTabFolder)) {
			c = c.getParent();
		}
		final CTabFolder folder = (CTabFolder) c;
		folder.setSelection(index);
		final Event click = new Event();
		click.item = folder.getItem(index);
		folder.notifyListeners(SWT.Selection, click);
	}

	/**
	 * Drags the items (of one tree) and drops them on an item of a tree the way SWT on GTK tells
	 * the drag source and drop target listeners: drag start, set data, the drop (see drop; the
	 * mouse enters the target tree at the first item in a drag within one tree, else at the item
	 * dropped on), drag end. operation is what the modifier keys ask for: DND.DROP_DEFAULT (none),
	 * DROP_MOVE (Shift), DROP_COPY (Ctrl) or DROP_LINK (Ctrl+Shift). Returns the operation of the
	 * drop, DND.DROP_NONE when the drop target refused it.
	 */
	public static int dragAndDrop(final TreeItem[] items, final TreeItem onto, final int operation) throws Exception {
		final Tree from = items[0].getParent();
		from.setSelection(items);
		final DragSource source = (DragSource) from.getData(DND.DRAG_SOURCE_KEY);
		final TransferData type = LocalSelectionTransfer.getTransfer().getSupportedTypes()[0];
		final Event start = dndEvent(null, 0);
		start.doit = true;
		source.notifyListeners(DND.DragStart, start);
		if (!start.doit) {
			return DND.DROP_NONE;
		}
		final Event data = dndEvent(type, 0);
		source.notifyListeners(DND.DragSetData, data);
		final int selected = drop(onto.getParent(), from == onto.getParent() ? items[0] : onto, onto, type, data.data, operation);
		final Event end = dndEvent(type, selected);
		end.doit = selected != DND.DROP_NONE;
		source.notifyListeners(DND.DragEnd, end);
		dispatch();
		return selected;
	}

	/**
	 * Drops files (FileTransfer, e.g. from a file manager) in the middle of a tree, as drop does,
	 * operation being what the modifier keys, or the file manager, ask for. Returns the operation
	 * of the drop, DND.DROP_NONE when the drop target refused it.
	 */
	public static int dropFiles(final Tree tree, final int operation, final String... paths) throws Exception {
		final TreeItem middle = tree.getItem(new Point(tree.getSize().x / 2, tree.getSize().y / 2));
		return drop(tree, middle, middle, FileTransfer.getInstance().getSupportedTypes()[0], paths, operation);
	}

	/**
	 * Tells the tree's drop target listeners what SWT on GTK tells them while the mouse comes in
	 * and the button is let go: drag enter at the item where the mouse comes in, with the
	 * modifiers' operation; drag over at the item dropped on, with the listener's answer to the
	 * drag enter (a listener that refused the enter may accept here, e.g. once it knows the
	 * location); then, unless refused, drop accept and drop, each with the answer before. An item
	 * may be null (empty space: the middle of the tree).
	 */
	private static int drop(final Tree tree, final TreeItem enter, final TreeItem onto, final TransferData type, final Object data, final int operation)
			throws Exception {
		final DropTarget target = (DropTarget) tree.getData(DND.DROP_TARGET_KEY);
		int selected = operation;
		for (final int kind : new int[] { DND.DragEnter, DND.DragOver, DND.DropAccept, DND.Drop }) {
			if (selected == DND.DROP_NONE && kind != DND.DragOver) {
				break;
			}
			final TreeItem item = kind == DND.DragEnter ? enter : onto;
			final Rectangle bounds = item != null ? item.getBounds() : new Rectangle(0, 0, tree.getSize().x, tree.getSize().y);
			final Point at = tree.toDisplay(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2);
			final Event e = dndEvent(type, selected);
			e.x = at.x;
			e.y = at.y;
			e.item = item;
			e.data = kind == DND.Drop ? data : null;
			target.notifyListeners(kind, e);
			// what SWT makes of the listener's answer
			selected = e.detail == DND.DROP_DEFAULT ? DND.DROP_MOVE : e.detail;
		}
		return selected;
	}

	/** SWT's event of a drag (package-private class DNDEvent), allowing copy, move and link. */
	private static Event dndEvent(final TransferData type, final int detail) throws Exception {
		final Class<?> c = Class.forName("org.eclipse.swt.dnd.DNDEvent", true, DND.class.getClassLoader());
		final Constructor<?> constructor = c.getDeclaredConstructor();
		constructor.setAccessible(true);
		final Event e = (Event) constructor.newInstance();
		e.time = (int) System.currentTimeMillis();
		e.detail = detail;
		for (final Object[] field : new Object[][] { { "dataType", type }, { "dataTypes", new TransferData[] { type } },
				{ "operations", DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK } }) {
			final Field f = c.getField((String) field[0]);
			f.setAccessible(true);
			f.set(e, field[1]);
		}
		return e;
	}

	/**
	 * Chooses an item of the control's context menu as a right-click does, e.g. "Add Here" or, in
	 * a submenu, "Add On", "Element": each menu is shown (and filled), the item whose label is the
	 * given one selected, the menu hidden. Fails when the menu has no such item.
	 */
	public static void chooseFromMenu(final Control control, final String... labels) {
		final Menu menu = control.getMenu();
		Menu current = menu;
		for (final String label : labels) {
			current.notifyListeners(SWT.Show, new Event());
			dispatch();
			MenuItem found = null;
			for (final MenuItem item : current.getItems()) {
				if (found == null && menuLabel(item).equals(label.replace("&", ""))) {
					found = item;
				}
			}
			if (found == null) {
				menu.notifyListeners(SWT.Hide, new Event());
				throw new AssertionError("no menu item " + String.join(" > ", labels));
			}
			if (found.getMenu() != null) {
				current = found.getMenu();
			} else {
				found.notifyListeners(SWT.Selection, new Event());
			}
		}
		menu.notifyListeners(SWT.Hide, new Event());
		dispatch();
	}

	/** The label of a menu item as the user reads it: without mnemonic and key. */
	public static String menuLabel(final MenuItem item) {
		return item.getText().replace("&", "").split("\t")[0];
	}

	/** The controls of the given type in the composite, depth first. */
	public static <T extends Control> List<T> controls(final Composite parent, final Class<T> type) {
		final List<T> found = new ArrayList<>();
		for (final Control c : parent.getChildren()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			} else if (c instanceof Composite) {
				found.addAll(controls((Composite) c, type));
			}
		}
		return found;
	}

	/** The first control of the given type in the composite, searched depth first. */
	public static <T extends Control> T findControl(final Composite parent, final Class<T> type) {
		return controls(parent, type).get(0);
	}

	/** The text fields of the composite that can be typed into, in order. */
	public static List<Text> editableTexts(final Composite parent) {
		final List<Text> fields = controls(parent, Text.class);
		fields.removeIf(t -> !t.getEditable());
		return fields;
	}

	/** The button with the given label (without mnemonic) in the composite, e.g. of a dialog, or null. */
	public static Button button(final Composite parent, final String label) {
		for (final Button b : controls(parent, Button.class)) {
			if (b.getText().replace("&", "").equals(label.replace("&", ""))) {
				return b;
			}
		}
		return null;
	}

	/** Clicks the button with the given label (without mnemonic) in the composite. */
	public static void pressButton(final Composite parent, final String label) {
		button(parent, label).notifyListeners(SWT.Selection, new Event());
	}

	/** The title and the texts of the labels and text fields in the composite, one a line. */
	public static String shownText(final Composite parent) {
		final StringBuilder sb = new StringBuilder(parent instanceof Shell ? ((Shell) parent).getText() + "\n" : "");
		for (final Control c : parent.getChildren()) {
			if (c instanceof Label) {
				sb.append(((Label) c).getText()).append('\n');
			} else if (c instanceof Text) {
				sb.append(((Text) c).getText()).append('\n');
			} else if (c instanceof Composite) {
				sb.append(shownText((Composite) c));
			}
		}
		return sb.toString();
	}

	/** The labels of the items and of their (created) children, one a line, depth first. */
	public static String treeText(final TreeItem[] items) {
		final StringBuilder sb = new StringBuilder();
		for (final TreeItem item : items) {
			sb.append(item.getText()).append('\n').append(treeText(item.getItems()));
		}
		return sb.toString();
	}

	/** Runs a command as its key does, e.g. IWorkbenchCommandConstants.EDIT_UNDO or "de.lanritro.xe.MoveUp". */
	public static void command(final String id) {
		try {
			PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(id, null);
		} catch (final Exception e) {
			throw new AssertionError(id, e);
		}
		dispatch();
	}

	/**
	 * Makes the workbench window the active shell, as a click into it does, and waits until the
	 * commands see it active. Under Xvfb without a window manager no shell is active after a dialog
	 * closed, and SWT gives a new dialog the focus only while the application has it.
	 */
	private static void activateWorkbench() {
		final Shell main = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		final IEvaluationContext state = PlatformUI.getWorkbench().getService(IHandlerService.class).getCurrentState();
		waitUntil(2000, () -> {
			final boolean active = Display.getCurrent().getActiveShell() == main && state.getVariable("activeShell") == main;
			if (!active) {
				main.forceActive();
			}
			return active;
		});
		dispatch();
	}

	/**
	 * Does what opens dialogs and hands each dialog, in the order they open, to the next answer
	 * (which answers or closes it); the workbench window is made active before and after each
	 * answer, so that SWT gives the next dialog the focus. A dialog beyond the answers is closed.
	 * Returns how many dialogs opened; waiting ends with the action, so a dialog that never opens
	 * fails no later than the test's assertion. The workbench window is active again after.
	 */
	@SafeVarargs
	public static int answerDialogs(final Action action, final Consumer<Shell>... answers) throws Exception {
		final int[] opened = new int[1];
		final boolean[] done = new boolean[1];
		final Display display = Display.getCurrent();
		final Shell main = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		activateWorkbench();
		display.timerExec(50, new Runnable() {
			@Override
			public void run() {
				if (done[0]) {
					return;
				}
				final Shell shell = display.getActiveShell();
				if (shell != null && shell != main && shell.isVisible()) {
					if (opened[0] < answers.length) {
						answers[opened[0]].accept(shell);
					} else {
						shell.close();
					}
					opened[0]++;
					main.forceActive();
				}
				display.timerExec(50, this);
			}
		});
		try {
			action.run();
		} finally {
			done[0] = true;
			activateWorkbench();
		}
		return opened[0];
	}

	/**
	 * Does what opens a dialog and answers the dialog (answerDialogs) as a user types: the texts go
	 * into its editable text fields in order, then OK is pressed if it is enabled, else the dialog
	 * is closed. Returns what the dialog showed before the button (see shownText), with "OK
	 * disabled" at the end when OK could not be pressed; "" when no dialog opened.
	 */
	public static String typeIntoDialog(final Action action, final String... texts) throws Exception {
		final StringBuilder shown = new StringBuilder();
		answerDialogs(action, shell -> {
			final List<Text> fields = editableTexts(shell);
			for (int i = 0; i < texts.length; i++) {
				fields.get(i).setText(texts[i]);
			}
			shown.append(shownText(shell));
			final Button ok = button(shell, "OK");
			if (ok != null && ok.isEnabled()) {
				ok.notifyListeners(SWT.Selection, new Event());
			} else {
				shown.append("OK disabled");
				shell.close();
			}
		});
		return shown.toString();
	}

	/**
	 * Selects nodes of the stylesheet tree as clicks do, the tree having the focus: each by an XPath
	 * from the stylesheet element, a namespace declaration as "path/namespace::*" (the element's
	 * first one). Returns the tree.
	 */
	public static Tree selectNodes(final XSLTEditor editor, final String... xpaths) {
		final Object[] nodes = new Object[xpaths.length];
		for (int i = 0; i < xpaths.length; i++) {
			final String path = xpaths[i].replace("/namespace::*", "");
			final Node node = node(editor, path);
			assertTrue(path, node != null);
			nodes[i] = path.equals(xpaths[i]) ? node : ((Element) node).getNamespaces().get(0);
		}
		editor.lineViewer.targetViewer.setSelection(new StructuredSelection(nodes), true);
		editor.lineViewer.targetViewer.getTree().setFocus();
		dispatch();
		return editor.lineViewer.targetViewer.getTree();
	}

	/** A stylesheet model read from the text, as the editor reads its file. */
	public static Doc parse(final URL url, final String text) throws XMLStreamException {
		return Doc.parse(url, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
	}

	/** The node (a whole document, say) as the editor would save it. */
	public static String written(final Node node) throws XMLStreamException {
		final StringWriter out = new StringWriter();
		final XMLEventWriter writer = XMLOutputFactory.newInstance().createXMLEventWriter(out);
		node.write(writer);
		writer.close();
		return out.toString();
	}

	/** The stylesheet as the editor would save it, from its first template to its end tag. */
	public static String stylesheetText(final XSLTEditor editor) throws Exception {
		final String s = written(editor.lineViewer.xsltDoc);
		return s.substring(s.indexOf("<xsl:template"), s.indexOf("</xsl:stylesheet>"));
	}
}
