package de.lanritro.xslteditor.core;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

import de.lanritro.xslteditor.core.editors.XSLTEditor;
import de.lanritro.xslteditor.core.editors.XSLTEditorMultiPage;

/**
 * What the in-workbench tests (WorkbenchRunner) do as a user would: files in a workspace project,
 * editors, page tabs, dialogs.
 */
public final class Workbench {
	private Workbench() {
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

	public static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/** Opens the file in its default editor, the XSL Editor for .xsl files. */
	public static XSLTEditorMultiPage open(final IFile file) throws Exception {
		final IEditorPart part = IDE.openEditor(page(), file, true);
		assertTrue(String.valueOf(part), part instanceof XSLTEditorMultiPage);
		return (XSLTEditorMultiPage) part;
	}

	public static XSLTEditor design(final XSLTEditorMultiPage editor) {
		return (XSLTEditor) editor.getInternalEditor(XSLTEditorMultiPage.XSLTEDITOR_INDEX);
	}

	/** Runs what is queued on the UI thread. */
	public static void dispatch() {
		while (Display.getCurrent().readAndDispatch()) {
			// run what is queued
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
	 * Hands the next dialog that opens to the given code (which answers or closes it); for code
	 * that opens a modal dialog on the UI thread.
	 */
	public static void whenDialogOpens(final Consumer<Shell> answer) {
		final Display display = Display.getCurrent();
		final Shell main = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		display.timerExec(200, new Runnable() {
			@Override
			public void run() {
				final Shell active = display.getActiveShell();
				if (active != null && active != main && active.isVisible()) {
					answer.accept(active);
				} else {
					display.timerExec(200, this);
				}
			}
		});
	}

	/**
	 * Drags the items (of one tree) and drops them on an item of a tree the way SWT on GTK tells
	 * the drag source and drop target listeners: drag start, set data, enter, over, accept, drop,
	 * end. operation is what the modifier keys ask for: DND.DROP_DEFAULT (none), DROP_MOVE (Shift),
	 * DROP_COPY (Ctrl) or DROP_LINK (Ctrl+Shift). Returns the operation of the drop, DND.DROP_NONE
	 * when the drop target refused it.
	 */
	public static int dragAndDrop(final org.eclipse.swt.widgets.TreeItem[] items, final org.eclipse.swt.widgets.TreeItem onto, final int operation) throws Exception {
		final org.eclipse.swt.widgets.Tree from = items[0].getParent();
		from.setSelection(items);
		final org.eclipse.swt.dnd.DragSource source = (org.eclipse.swt.dnd.DragSource) from.getData(org.eclipse.swt.dnd.DND.DRAG_SOURCE_KEY);
		final org.eclipse.swt.dnd.DropTarget target = (org.eclipse.swt.dnd.DropTarget) onto.getParent().getData(org.eclipse.swt.dnd.DND.DROP_TARGET_KEY);
		final org.eclipse.swt.dnd.TransferData type = org.eclipse.jface.util.LocalSelectionTransfer.getTransfer().getSupportedTypes()[0];
		final Event start = dndEvent(null, 0);
		start.doit = true;
		source.notifyListeners(org.eclipse.swt.dnd.DND.DragStart, start);
		if (!start.doit) {
			return org.eclipse.swt.dnd.DND.DROP_NONE;
		}
		final Event data = dndEvent(type, 0);
		source.notifyListeners(org.eclipse.swt.dnd.DND.DragSetData, data);
		final org.eclipse.swt.graphics.Rectangle bounds = onto.getBounds();
		final org.eclipse.swt.graphics.Point at = onto.getParent().toDisplay(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2);
		int selected = operation;
		for (final int kind : new int[] { org.eclipse.swt.dnd.DND.DragEnter, org.eclipse.swt.dnd.DND.DragOver, org.eclipse.swt.dnd.DND.DropAccept, org.eclipse.swt.dnd.DND.Drop }) {
			final Event e = dndEvent(type, selected);
			e.x = at.x;
			e.y = at.y;
			e.item = onto;
			e.data = kind == org.eclipse.swt.dnd.DND.Drop ? data.data : null;
			target.notifyListeners(kind, e);
			// what SWT makes of the listener's answer
			selected = e.detail == org.eclipse.swt.dnd.DND.DROP_DEFAULT ? org.eclipse.swt.dnd.DND.DROP_MOVE : e.detail;
			if (selected == org.eclipse.swt.dnd.DND.DROP_NONE) {
				break;
			}
		}
		final Event end = dndEvent(type, selected);
		end.doit = selected != org.eclipse.swt.dnd.DND.DROP_NONE;
		source.notifyListeners(org.eclipse.swt.dnd.DND.DragEnd, end);
		return selected;
	}

	/** SWT's event of a drag (package-private class DNDEvent), allowing copy, move and link. */
	private static Event dndEvent(final org.eclipse.swt.dnd.TransferData type, final int detail) throws Exception {
		final Class<?> c = Class.forName("org.eclipse.swt.dnd.DNDEvent", true, org.eclipse.swt.dnd.DND.class.getClassLoader());
		final java.lang.reflect.Constructor<?> constructor = c.getDeclaredConstructor();
		constructor.setAccessible(true);
		final Event e = (Event) constructor.newInstance();
		e.time = (int) System.currentTimeMillis();
		e.detail = detail;
		for (final Object[] field : new Object[][] { { "dataType", type }, { "dataTypes", new org.eclipse.swt.dnd.TransferData[] { type } },
				{ "operations", org.eclipse.swt.dnd.DND.DROP_COPY | org.eclipse.swt.dnd.DND.DROP_MOVE | org.eclipse.swt.dnd.DND.DROP_LINK } }) {
			final java.lang.reflect.Field f = c.getField((String) field[0]);
			f.setAccessible(true);
			f.set(e, field[1]);
		}
		return e;
	}

	/**
	 * Chooses an item of the control's context menu as a right-click does: the menu is shown (and
	 * filled), the item whose label (without mnemonic and key) is the given one is selected, the
	 * menu hidden. Fails when the menu has no such item.
	 */
	public static void chooseFromMenu(final org.eclipse.swt.widgets.Control control, final String label) {
		final org.eclipse.swt.widgets.Menu menu = control.getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		dispatch();
		org.eclipse.swt.widgets.MenuItem found = null;
		for (final org.eclipse.swt.widgets.MenuItem item : menu.getItems()) {
			if (item.getText().replace("&", "").split("\t")[0].equals(label.replace("&", ""))) {
				found = item;
			}
		}
		assertTrue("no menu item " + label, found != null);
		found.notifyListeners(SWT.Selection, new Event());
		menu.notifyListeners(SWT.Hide, new Event());
		dispatch();
	}

	/** The first control of the given type in the composite, searched depth first, or null. */
	public static <T extends org.eclipse.swt.widgets.Control> T findControl(final Composite parent, final Class<T> type) {
		for (final org.eclipse.swt.widgets.Control c : parent.getChildren()) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
			final T found = c instanceof Composite ? findControl((Composite) c, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Clicks the button with the given label (without mnemonic) in the composite, e.g. of a dialog. */
	public static void pressButton(final Composite parent, final String label) {
		for (final org.eclipse.swt.widgets.Control c : parent.getChildren()) {
			if (c instanceof org.eclipse.swt.widgets.Button && ((org.eclipse.swt.widgets.Button) c).getText().replace("&", "").equals(label.replace("&", ""))) {
				c.notifyListeners(SWT.Selection, new Event());
				return;
			} else if (c instanceof Composite && !c.isDisposed()) {
				pressButton((Composite) c, label);
				if (parent.isDisposed()) {
					return;
				}
			}
		}
	}

	/** The title and the texts of the labels and text fields in the composite, one a line. */
	public static String shownText(final Composite parent) {
		final StringBuilder sb = new StringBuilder(parent instanceof Shell ? ((Shell) parent).getText() + "\n" : "");
		for (final org.eclipse.swt.widgets.Control c : parent.getChildren()) {
			if (c instanceof org.eclipse.swt.widgets.Label) {
				sb.append(((org.eclipse.swt.widgets.Label) c).getText()).append('\n');
			} else if (c instanceof org.eclipse.swt.widgets.Text) {
				sb.append(((org.eclipse.swt.widgets.Text) c).getText()).append('\n');
			} else if (c instanceof Composite) {
				sb.append(shownText((Composite) c));
			}
		}
		return sb.toString();
	}

	/**
	 * Drops files (FileTransfer, e.g. from a file manager) in the middle of a tree: enter, over,
	 * accept and drop as SWT tells the drop target's listeners. Returns the operation of the drop,
	 * DND.DROP_NONE when the drop target refused it.
	 */
	public static int dropFiles(final org.eclipse.swt.widgets.Tree tree, final String... paths) throws Exception {
		final org.eclipse.swt.dnd.DropTarget target = (org.eclipse.swt.dnd.DropTarget) tree.getData(org.eclipse.swt.dnd.DND.DROP_TARGET_KEY);
		final org.eclipse.swt.dnd.TransferData type = org.eclipse.swt.dnd.FileTransfer.getInstance().getSupportedTypes()[0];
		final org.eclipse.swt.graphics.Point at = tree.toDisplay(tree.getSize().x / 2, tree.getSize().y / 2);
		// no modifier key
		int selected = org.eclipse.swt.dnd.DND.DROP_DEFAULT;
		for (final int kind : new int[] { org.eclipse.swt.dnd.DND.DragEnter, org.eclipse.swt.dnd.DND.DragOver, org.eclipse.swt.dnd.DND.DropAccept, org.eclipse.swt.dnd.DND.Drop }) {
			final Event e = dndEvent(type, selected);
			e.x = at.x;
			e.y = at.y;
			e.item = tree.getItem(new org.eclipse.swt.graphics.Point(tree.getSize().x / 2, tree.getSize().y / 2));
			e.data = kind == org.eclipse.swt.dnd.DND.Drop ? paths : null;
			target.notifyListeners(kind, e);
			// what SWT makes of the listener's answer
			selected = e.detail == org.eclipse.swt.dnd.DND.DROP_DEFAULT ? org.eclipse.swt.dnd.DND.DROP_MOVE : e.detail;
			if (selected == org.eclipse.swt.dnd.DND.DROP_NONE) {
				break;
			}
		}
		return selected;
	}

	/** Runs a command as its key does, e.g. IWorkbenchCommandConstants.EDIT_UNDO or "de.lanritro.xe.MoveUp". */
	public static void command(final String id) {
		try {
			PlatformUI.getWorkbench().getService(org.eclipse.ui.handlers.IHandlerService.class).executeCommand(id, null);
		} catch (final Exception e) {
			throw new AssertionError(id, e);
		}
		dispatch();
	}

	/**
	 * Does what opens a dialog and answers the dialog as a user types: the texts go into its
	 * editable text fields in order, then OK is pressed if it is enabled, else Cancel. Returns what
	 * the dialog showed before the button (see shownText), with "OK disabled" at the end when OK
	 * could not be pressed; "" when no dialog opened. The workbench window is active again after.
	 */
	public static String whenDialogOpensType(final Runnable action, final String... texts) {
		final StringBuilder shown = new StringBuilder();
		final boolean[] done = new boolean[1];
		final Display display = Display.getCurrent();
		final Shell main = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		display.timerExec(20, new Runnable() {
			@Override
			public void run() {
				final Shell shell = display.getActiveShell();
				if (done[0]) {
					return;
				} else if (shell == null || shell == main || !shell.isVisible()) {
					display.timerExec(20, this);
					return;
				}
				done[0] = true;
				final java.util.List<org.eclipse.swt.widgets.Text> fields = new java.util.ArrayList<>();
				editableTexts(shell, fields);
				for (int i = 0; i < texts.length; i++) {
					fields.get(i).setText(texts[i]);
				}
				shown.append(shownText(shell));
				final org.eclipse.swt.widgets.Button ok = button(shell, "OK");
				if (ok != null && ok.isEnabled()) {
					ok.notifyListeners(SWT.Selection, new Event());
				} else {
					shown.append("OK disabled");
					shell.close();
				}
			}
		});
		try {
			action.run();
		} finally {
			done[0] = true;
			// the window manager gives the window back its activation when the dialog closes
			final org.eclipse.core.expressions.IEvaluationContext state = PlatformUI.getWorkbench().getService(org.eclipse.ui.handlers.IHandlerService.class).getCurrentState();
			final long end = System.currentTimeMillis() + 2000;
			while ((display.getActiveShell() != main || state.getVariable("activeShell") != main) && System.currentTimeMillis() < end) {
				main.forceActive();
				if (!display.readAndDispatch()) {
					display.timerExec(50, () -> {
						// wakes the sleep
					});
					display.sleep();
				}
			}
			dispatch();
		}
		return shown.toString();
	}

	private static void editableTexts(final Composite parent, final java.util.List<org.eclipse.swt.widgets.Text> fields) {
		for (final org.eclipse.swt.widgets.Control c : parent.getChildren()) {
			if (c instanceof org.eclipse.swt.widgets.Text && ((org.eclipse.swt.widgets.Text) c).getEditable()) {
				fields.add((org.eclipse.swt.widgets.Text) c);
			} else if (c instanceof Composite) {
				editableTexts((Composite) c, fields);
			}
		}
	}

	/** The button with the given label (without mnemonic) in the composite, or null. */
	public static org.eclipse.swt.widgets.Button button(final Composite parent, final String label) {
		for (final org.eclipse.swt.widgets.Control c : parent.getChildren()) {
			if (c instanceof org.eclipse.swt.widgets.Button && ((org.eclipse.swt.widgets.Button) c).getText().replace("&", "").equals(label)) {
				return (org.eclipse.swt.widgets.Button) c;
			}
			final org.eclipse.swt.widgets.Button found = c instanceof Composite ? button((Composite) c, label) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Chooses an item of a submenu of the control's context menu, e.g. "Add On", "Element", as a
	 * right-click does: the menu and the submenu are shown (and filled), the item selected.
	 */
	public static void chooseFromSubmenu(final org.eclipse.swt.widgets.Control control, final String submenu, final String label) {
		final org.eclipse.swt.widgets.Menu menu = control.getMenu();
		menu.notifyListeners(SWT.Show, new Event());
		dispatch();
		for (final org.eclipse.swt.widgets.MenuItem item : menu.getItems()) {
			if (item.getMenu() != null && item.getText().replace("&", "").equals(submenu)) {
				item.getMenu().notifyListeners(SWT.Show, new Event());
				for (final org.eclipse.swt.widgets.MenuItem sub : item.getMenu().getItems()) {
					if (sub.getText().replace("&", "").split("\t")[0].equals(label)) {
						sub.notifyListeners(SWT.Selection, new Event());
						menu.notifyListeners(SWT.Hide, new Event());
						dispatch();
						return;
					}
				}
			}
		}
		menu.notifyListeners(SWT.Hide, new Event());
		throw new AssertionError("no menu item " + submenu + " > " + label);
	}

	/**
	 * Selects nodes of the stylesheet tree as clicks do, the tree having the focus: each by an XPath
	 * from the stylesheet element, a namespace declaration as "path/namespace::*" (the element's
	 * first one). Returns the tree.
	 */
	public static org.eclipse.swt.widgets.Tree selectNodes(final XSLTEditor editor, final String... xpaths) {
		final Object[] nodes = new Object[xpaths.length];
		for (int i = 0; i < xpaths.length; i++) {
			final String path = xpaths[i].replace("/namespace::*", "");
			final de.lanritro.xslteditor.core.model.xml.Node node = editor.lineViewer.xsltDoc.getRootElement().selectSingleNode(path);
			assertTrue(path, node != null);
			nodes[i] = path.equals(xpaths[i]) ? node : ((de.lanritro.xslteditor.core.model.xml.Element) node).getNamespaces().get(0);
		}
		editor.lineViewer.targetViewer.setSelection(new org.eclipse.jface.viewers.StructuredSelection(nodes), true);
		editor.lineViewer.targetViewer.getTree().setFocus();
		dispatch();
		return editor.lineViewer.targetViewer.getTree();
	}

	/** The stylesheet as the editor would save it, from its first template to its end tag. */
	public static String stylesheetText(final XSLTEditor editor) throws Exception {
		final java.io.StringWriter out = new java.io.StringWriter();
		final javax.xml.stream.XMLEventWriter writer = javax.xml.stream.XMLOutputFactory.newInstance().createXMLEventWriter(out);
		editor.lineViewer.xsltDoc.write(writer);
		writer.close();
		final String s = out.toString();
		return s.substring(s.indexOf("<xsl:template"), s.indexOf("</xsl:stylesheet>"));
	}

	/**
	 * Makes the workbench window the active shell, as a click into it does. Under Xvfb without a
	 * window manager no shell is active after a dialog closed, and SWT gives a new dialog the focus
	 * only while the application has it.
	 */
	public static void activateWorkbench() {
		final Shell main = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		main.forceActive();
		final long end = System.currentTimeMillis() + 2000;
		while (Display.getCurrent().getActiveShell() != main && System.currentTimeMillis() < end) {
			if (!Display.getCurrent().readAndDispatch()) {
				Display.getCurrent().timerExec(50, () -> {
					// wakes the sleep
				});
				Display.getCurrent().sleep();
			}
		}
	}

	/**
	 * Like dragAndDrop, but as SWT on GTK does it while the mouse moves: drag enter and drag over
	 * each get the operation the modifier keys ask for (whatever the listener answered before);
	 * drop accept and drop get the listener's answer to the drag over. For a drop target that
	 * refuses the drag enter (it validates before it knows the location) and accepts the drag over.
	 */
	public static int dragOverAndDrop(final org.eclipse.swt.widgets.TreeItem[] items, final org.eclipse.swt.widgets.TreeItem onto, final int operation) throws Exception {
		final org.eclipse.swt.widgets.Tree from = items[0].getParent();
		from.setSelection(items);
		final org.eclipse.swt.dnd.DragSource source = (org.eclipse.swt.dnd.DragSource) from.getData(org.eclipse.swt.dnd.DND.DRAG_SOURCE_KEY);
		final org.eclipse.swt.dnd.DropTarget target = (org.eclipse.swt.dnd.DropTarget) onto.getParent().getData(org.eclipse.swt.dnd.DND.DROP_TARGET_KEY);
		final org.eclipse.swt.dnd.TransferData type = org.eclipse.jface.util.LocalSelectionTransfer.getTransfer().getSupportedTypes()[0];
		final Event start = dndEvent(null, 0);
		start.doit = true;
		source.notifyListeners(org.eclipse.swt.dnd.DND.DragStart, start);
		final Event data = dndEvent(type, 0);
		source.notifyListeners(org.eclipse.swt.dnd.DND.DragSetData, data);
		final org.eclipse.swt.graphics.Rectangle bounds = onto.getBounds();
		final org.eclipse.swt.graphics.Point at = onto.getParent().toDisplay(bounds.x + bounds.width / 2, bounds.y + bounds.height / 2);
		int selected = org.eclipse.swt.dnd.DND.DROP_NONE;
		for (final int kind : new int[] { org.eclipse.swt.dnd.DND.DragEnter, org.eclipse.swt.dnd.DND.DragOver, org.eclipse.swt.dnd.DND.DropAccept, org.eclipse.swt.dnd.DND.Drop }) {
			final boolean moving = kind == org.eclipse.swt.dnd.DND.DragEnter || kind == org.eclipse.swt.dnd.DND.DragOver;
			if (!moving && selected == org.eclipse.swt.dnd.DND.DROP_NONE) {
				break;
			}
			final Event e = dndEvent(type, moving ? operation : selected);
			e.x = at.x;
			e.y = at.y;
			e.item = onto;
			e.data = kind == org.eclipse.swt.dnd.DND.Drop ? data.data : null;
			target.notifyListeners(kind, e);
			selected = e.detail == org.eclipse.swt.dnd.DND.DROP_DEFAULT ? org.eclipse.swt.dnd.DND.DROP_MOVE : e.detail;
		}
		final Event end = dndEvent(type, selected);
		end.doit = selected != org.eclipse.swt.dnd.DND.DROP_NONE;
		source.notifyListeners(org.eclipse.swt.dnd.DND.DragEnd, end);
		return selected;
	}

	/** Runs the UI until the condition holds, for at most five seconds (jobs, consoles). */
	public static void waitUntil(final java.util.function.BooleanSupplier condition) {
		final long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!Display.getCurrent().readAndDispatch()) {
				Display.getCurrent().timerExec(50, () -> {
					// wakes the sleep
				});
				Display.getCurrent().sleep();
			}
		}
	}

	/**
	 * Does what opens dialogs and hands each dialog, in the order they open, to the next answer
	 * (which answers or closes it); the workbench window is made active before and after each
	 * answer, so that SWT gives the next dialog the focus. A dialog beyond the answers is closed. Returns how many
	 * dialogs opened; waiting ends with the action, so a dialog that never opens fails no later
	 * than the test's assertion. The workbench window is active again after.
	 */
	@SafeVarargs
	public static int answerDialogs(final java.util.concurrent.Callable<?> action, final Consumer<Shell>... answers) throws Exception {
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
			action.call();
		} finally {
			done[0] = true;
			activateWorkbench();
		}
		return opened[0];
	}
}
