/*
 * Connects the workbench's global edit commands to the XSLT editor's tree. Static workbench
 * actions supply the command ids for cut, copy, paste, delete and find. When an editor becomes
 * active, setActiveEditor picks the inner XSLT editor of a multi-page editor, and hookActions
 * registers handlers bound to that editor's LineViewer and undo context. The shared base
 * ContextMenuAction enables an action only for an editable viewer and a non-empty selection that
 * is not entirely virtual. Cut and delete also refuse a selected Stylesheet, paste also needs
 * clipboard contents, and copy ignores editability.
 */
package de.lanritro.xslteditor.core.editors;

import de.lanritro.xslteditor.core.ClipBoard;
import de.lanritro.xslteditor.core.actions.keyactions.Find;
import de.lanritro.xslteditor.core.actions.keyactions.clipboard.Copy;
import de.lanritro.xslteditor.core.actions.keyactions.clipboard.Cut;
import de.lanritro.xslteditor.core.actions.keyactions.clipboard.Paste;
import de.lanritro.xslteditor.core.actions.keyactions.popupmenu.DeleteAD;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xslt.Stylesheet;
import de.lanritro.xslteditor.core.ui.lineviewer.LineViewer;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.LabelRetargetAction;
import org.eclipse.ui.actions.SelectionProviderAction;
import org.eclipse.ui.operations.RedoActionHandler;
import org.eclipse.ui.operations.UndoActionHandler;
import org.eclipse.ui.part.EditorActionBarContributor;

/**
 * Responsible for adding and initializing contributor items for the
 * editor menu bar and toolbar
 * 
 */
public class XSLTActionBarContributor extends EditorActionBarContributor {

	/**
	 * Action handler responsible for initializing and cut by context menu perspective.
	 * 
	 */
	@SuppressWarnings("javadoc")
  public class CutActionHandler extends ContextMenuAction {

		protected CutActionHandler(ISelectionProvider provider) {
			super(provider);
			// Enablement is computed here once from the current selection; later changes are
			// handled by selectionChanged.
			setEnabled(isEditable() && isAllowed());
		}

		/**
		 * Returns true as soon as any selected element is a Stylesheet; an empty selection gives
		 * false.
		 */
		private boolean containsStylesheet(ISelection selection) {
			IStructuredSelection ss = (IStructuredSelection) selection;
			for (Object element : ss.toArray()) {
				if (element instanceof Stylesheet) {
					return true;
				}
			}
			return false;
		}

		@Override
		protected boolean isAllowed() {
			// For example, a selection holding a template and the stylesheet node disables cut.
			if (super.isAllowed() && !containsStylesheet(getSelection())) {
				return true;
			}
			return false;
		}

		@Override
    public void run() {
			// Cut is created without the selection, so it must obtain the selection itself.
			new Cut().run();
		}
	}

	/**
	 * Action handler responsible for initializing and deleting by context menu perspective.
	 * 
	 */
	@SuppressWarnings("javadoc")
  public class DeleteActionHandler extends ContextMenuAction {

		protected DeleteActionHandler(ISelectionProvider provider) {
			super(provider);
			setEnabled(isEditable() && isAllowed());
		}

		/**
		 * Same check as in CutActionHandler.
		 */
		private boolean containsStylesheet(ISelection selection) {
			IStructuredSelection ss = (IStructuredSelection) selection;
			for (Object element : ss.toArray()) {
				if (element instanceof Stylesheet) {
					return true;
				}
			}
			return false;
		}

		@Override
		protected boolean isAllowed() {
			// Delete follows the same rule as cut: no Stylesheet node may be selected.
			if (super.isAllowed() && !containsStylesheet(getSelection())) {
				return true;
			}
			return false;
		}

		@Override
    public void run() {
			new DeleteAD().run();
		}
	}

	/**
	 * Action handler responsible for initializing and paste by context menu
	 * perspective.
	 * 
	 */
	@SuppressWarnings("javadoc")
  public class PasteActionHandler extends ContextMenuAction {

		protected PasteActionHandler(ISelectionProvider provider) {
			super(provider);
			setEnabled(isEditable() && isAllowed());
		}

		@Override
		protected boolean isAllowed() {
			// Paste needs a selection that passes the base rule as well as clipboard contents.
			if (super.isAllowed() && !isClipboardEmpty()) {
				return true;
			}
			return false;
		}

		private boolean isClipboardEmpty() {
			// A new ClipBoard is created on each check, so its contents are read again whenever
			// enablement is recomputed.
			return new ClipBoard().getClipboardContents().isEmpty();
		}

		@Override
    public void run() {
			new Paste().run();
		}
	}

	/**
	 * General action handler responsible for context menu actions. Checks
	 * whether the selected nodes allow an editing operation such as cut or
	 * delete.
	 * 
	 */
	private class ContextMenuAction extends SelectionProviderAction {

		@SuppressWarnings({ "synthetic-access", "nls" })
    protected ContextMenuAction(ISelectionProvider provider) {
			// SelectionProviderAction registers itself with the provider, so selectionChanged is
			// called on every selection change.
			super(provider, null);
		}

		/**
		 * 
		 * @return true if this action is available for the selected nodes, false otherwise.
		 */
		@SuppressWarnings("nls")
    protected boolean isAllowed() {
			// For example, a selection of two virtual nodes is refused, but one virtual node
			// together with one real node passes.
			if (!getSelection().isEmpty() && !isVirtual(getSelection())) {
				return true;
			}
			return false;
		}

		/**
		 * 
		 * @return true if the tree is editable, false otherwise.
		 */
		protected final boolean isEditable() {
			// The provider must be a LineViewer, or the cast throws ClassCastException.
			return ((LineViewer) getSelectionProvider()).isEditable();
		}

		/**
		 * 
		 * @param selection
		 * @return true if all selected nodes are virtual, false otherwise.
		 */
		private boolean isVirtual(ISelection selection) {
			IStructuredSelection ss = (IStructuredSelection) selection;
			for (Object element : ss.toArray()) {
				// Returns false at the first non-virtual node. Every element must be a Node. An
				// empty selection would give true, but isAllowed rejects empty selections first.
				if (!((Node) element).isVirtual()) {
					return false;
				}
			}
			return true;
		}

		@Override
    public void selectionChanged(IStructuredSelection selection) {
			// Enablement is re-evaluated on each selection change. Subclasses inherit this unless
			// they override it, as CopyActionHandler does.
			setEnabled(isEditable() && isAllowed());
		}
	}

	/**
	 * Action handler responsible for initializing and copy by context menu
	 * perspective.
	 * 
	 */
	@SuppressWarnings("javadoc")
  public class CopyActionHandler extends ContextMenuAction {

		protected CopyActionHandler(ISelectionProvider provider) {
			super(provider);
			// Copy does not depend on isEditable, so it stays enabled in a read-only tree.
			setEnabled(isAllowed());
		}

		@Override
    public void run() {
			new Copy().run();
		}

		@Override
    public void selectionChanged(IStructuredSelection selection) {
			setEnabled(isAllowed());
		}
	}

	/**
	 * Action handler that runs the find action.
	 * 
	 */
	@SuppressWarnings("javadoc")
  public static class FindActionHandler extends Action {

		@Override
    public void run() {
			new Find().run();
		}
	}
	/**
	 * "Undo" action.
	 */
	private final LabelRetargetAction undo = new LabelRetargetAction(ActionFactory.UNDO.getId(), ""); //$NON-NLS-1$

	/**
	 * "Redo" action.
	 */
	private final LabelRetargetAction redo = new LabelRetargetAction(ActionFactory.REDO.getId(), ""); //$NON-NLS-1$

	/**
	 * "Cut" action.
	 */
	public static ActionFactory.IWorkbenchAction cutAction;

	/**
	 * "Copy" action.
	 */
	public static ActionFactory.IWorkbenchAction copyAction;

	/**
	 * "Paste" action.
	 */
	public static ActionFactory.IWorkbenchAction pasteAction;

	/**
	 * "Delete" action.
	 */
	public static ActionFactory.IWorkbenchAction deleteAction;

	/**
	 * "Find" action.
	 */
	public static ActionFactory.IWorkbenchAction findAction;
	static {
		// These actions are created once, when the class loads, from the window active at that
		// moment, so a workbench window must exist then. In this class only their ids are used.
		cutAction = ActionFactory.CUT.create(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		copyAction = ActionFactory.COPY.create(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		pasteAction = ActionFactory.PASTE.create(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		deleteAction = ActionFactory.DELETE.create(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		findAction = ActionFactory.FIND.create(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
	}
	public XSLTActionBarContributor() {
		// nothing to do
	}

	@SuppressWarnings("nls")
  @Override
	public void contributeToToolBar(IToolBarManager toolBarManager) {
		super.contributeToToolBar(toolBarManager);
	}

	/**
	 * Registers the global undo, redo, cut, copy, paste and delete handlers for the given editor.
	 */
  protected void hookActions(IEditorPart editor, IActionBars bars) {

		// The cast requires an XSLTEditor; for a multi-page editor, setActiveEditor passes its
		// inner page.
		LineViewer viewer = ((XSLTEditor) editor).lineViewer;

		// Undo and redo work on the editor's own undo context, so each editor has a separate
		// history.
		bars.setGlobalActionHandler(ActionFactory.UNDO.getId(),
				new UndoActionHandler(editor.getSite(), ((XSLTEditor) editor).getUndoContext()));
		bars.setGlobalActionHandler(ActionFactory.REDO.getId(),
				new RedoActionHandler(editor.getSite(), ((XSLTEditor) editor).getUndoContext()));
		// Fresh handlers are created on every activation, each bound to the viewer of the editor
		// being activated.
		bars.setGlobalActionHandler(cutAction.getId(), new CutActionHandler(viewer));
		bars.setGlobalActionHandler(copyAction.getId(), new CopyActionHandler(viewer));
		bars.setGlobalActionHandler(pasteAction.getId(), new PasteActionHandler(viewer));
		bars.setGlobalActionHandler(deleteAction.getId(), new DeleteActionHandler(viewer));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.ui.part.EditorActionBarContributor#init(org.eclipse.ui.IActionBars, org.eclipse.ui.IWorkbenchPage)
	 */
	@Override
  public void init(IActionBars bars, IWorkbenchPage page) {
		super.init(bars, page);
		// As part listeners, the retarget actions follow the undo and redo handlers of the active
		// part.
		page.addPartListener(undo);
		page.addPartListener(redo);

		// FindActionHandler holds no viewer, so this single handler serves every editor.
		bars.setGlobalActionHandler(findAction.getId(), new FindActionHandler());
	}

	@SuppressWarnings("nls")
  @Override
	public void setActiveEditor(IEditorPart editor) {
		IActionBars bars = getActionBars();
		// The action bars are null before init has run, and in that case no handlers are hooked.
		if (bars != null) {

			if (editor instanceof XSLTEditorMultiPage) {
				// Handlers are bound to the page at XSLTEDITOR_INDEX, not to the multi-page
				// wrapper.
				IEditorPart xsltEditor = ((XSLTEditorMultiPage) editor)
						.getInternalEditor(XSLTEditorMultiPage.XSLTEDITOR_INDEX);
				this.hookActions(xsltEditor, bars);
			} else {
				// Any other editor reaches hookActions, which casts it to XSLTEditor.
				this.hookActions(editor, bars);
			}
		}
	}
}
