// Stand-in for the maker's common library (not available): an editor that shows a provider's
// document in a graphical viewer, after the workbench's AbstractTextEditor.
package de.lanritro.common.editor;

import de.lanritro.common.CommonActivator;
import de.lanritro.common.document.IDocumentProvider;
import de.lanritro.common.document.IElementStateListener;
import de.lanritro.common.viewer.IGraphicalViewer;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.dialogs.SaveAsDialog;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.part.FileEditorInput;

/**
 * The document provider loads and saves the document of the editor input; the viewer shows it.
 */
public abstract class GraphicalEditor extends EditorPart {

	private IDocumentProvider fDocumentProvider;

	private IGraphicalViewer fViewer;

	/** Whether the input is compared with its storage when the editor gets the focus */
	private boolean fIsSanityCheckEnabled = true;

	/** Follows the provider's reports on the input */
	private final IElementStateListener fElementStateListener = new IElementStateListener() {

		public void elementDirtyStateChanged(Object element, boolean isDirty) {
			enableSanityChecking(true);
			firePropertyChange(PROP_DIRTY);
		}

		public void elementContentAboutToBeReplaced(Object element) {
			// nothing to keep: the new content consists of new nodes
		}

		public void elementContentReplaced(Object element) {
			if (element.equals(getEditorInput())) {
				fViewer.setInput(fDocumentProvider.getDocument(element));
				firePropertyChange(PROP_DIRTY);
			}
		}

		public void elementDeleted(Object element) {
			if (element.equals(getEditorInput()))
				close(false);
		}

		public void elementMoved(Object originalElement, Object movedElement) {
			if (originalElement.equals(getEditorInput()))
				setInput((IEditorInput) movedElement);
		}

		public void elementStateChanging(Object element) {
			enableSanityChecking(false);
		}

		public void elementStateChangeFailed(Object element) {
			enableSanityChecking(true);
		}
	};

	/**
	 * Creates the viewer of the document.
	 */
	protected abstract IGraphicalViewer createGraphicalViewer(Composite parent);

	protected void setDocumentProvider(IDocumentProvider provider) {
		fDocumentProvider = provider;
		provider.addElementStateListener(fElementStateListener);
	}

	public IDocumentProvider getDocumentProvider() {
		return fDocumentProvider;
	}

	/**
	 * Switches the check of the input against its storage on focus on or off.
	 */
	protected void enableSanityChecking(boolean enable) {
		fIsSanityCheckEnabled = enable;
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setSite(site);
		try {
			doSetInput(input);
		} catch (CoreException e) {
			throw new PartInitException(e.getStatus());
		}
	}

	@Override
	public void createPartControl(Composite parent) {
		fViewer = createGraphicalViewer(parent);
		fViewer.setInput(fDocumentProvider.getDocument(getEditorInput()));
		fViewer.setEditable(true);
		if (fViewer instanceof ISelectionProvider)
			getSite().setSelectionProvider((ISelectionProvider) fViewer);
	}

	@Override
	public void setFocus() {
		// A file changed or deleted on disk is reported by the provider.
		if (fIsSanityCheckEnabled) {
			try {
				fDocumentProvider.synchronize(getEditorInput());
			} catch (CoreException e) {
				CommonActivator.logException(e);
			}
		}
		fViewer.setFocus();
	}

	/**
	 * Sets the input and loads its document, also when it is the current input.
	 */
	@Override
	public void setInput(IEditorInput input) {
		try {
			doSetInput(input);
		} catch (CoreException e) {
			showError(e);
		}
	}

	private void doSetInput(IEditorInput input) throws CoreException {
		fDocumentProvider.disconnect(getEditorInput());
		setInputWithNotify(input);
		fDocumentProvider.connect(input);
		setPartName(input.getName());
		setTitleToolTip(input.getToolTipText());
		if (fViewer != null)
			fViewer.setInput(fDocumentProvider.getDocument(input));
		firePropertyChange(PROP_DIRTY);
	}

	@Override
	public void doSave(IProgressMonitor progressMonitor) {
		performSave(false, progressMonitor);
	}

	@Override
	public void doSaveAs() {
		performSaveAs(null);
	}

	/**
	 * Saves the document to the input; editorSaved follows unless the save was cancelled.
	 * 
	 * @param progressMonitor
	 *            may be null
	 */
	protected void performSave(boolean overwrite, IProgressMonitor progressMonitor) {
		IProgressMonitor monitor = progressMonitor != null ? progressMonitor : new NullProgressMonitor();
		IEditorInput input = getEditorInput();
		try {
			fDocumentProvider.saveDocument(monitor, input, fDocumentProvider.getDocument(input),
					overwrite);
			if (!monitor.isCanceled())
				editorSaved();
		} catch (CoreException e) {
			showError(e);
		}
	}

	/**
	 * Asks for a workspace file, saves the document there and makes that file the input.
	 * 
	 * @param progressMonitor
	 *            may be null
	 */
	protected void performSaveAs(IProgressMonitor progressMonitor) {
		IEditorInput input = getEditorInput();
		SaveAsDialog dialog = new SaveAsDialog(getSite().getShell());
		if (input instanceof IFileEditorInput)
			dialog.setOriginalFile(((IFileEditorInput) input).getFile());
		if (dialog.open() != Window.OK)
			return;

		IEditorInput newInput = new FileEditorInput(ResourcesPlugin.getWorkspace().getRoot()
				.getFile(dialog.getResult()));
		IProgressMonitor monitor = progressMonitor != null ? progressMonitor : new NullProgressMonitor();
		try {
			fDocumentProvider.saveDocument(monitor, newInput, fDocumentProvider.getDocument(input), true);
		} catch (CoreException e) {
			showError(e);
			return;
		}
		if (!monitor.isCanceled()) {
			setInput(newInput);
			editorSaved();
		}
	}

	/**
	 * Called after every save; the editor is clean now.
	 */
	protected abstract void editorSaved();

	/**
	 * Closes the editor after the current call. Sanity checking is off from now on.
	 */
	public abstract void close(final boolean save);

	@Override
	public void dispose() {
		fDocumentProvider.removeElementStateListener(fElementStateListener);
		fDocumentProvider.disconnect(getEditorInput());
		super.dispose();
	}

	private void showError(CoreException e) {
		CommonActivator.logException(e);
		ErrorDialog.openError(getSite().getShell(), null, null, e.getStatus());
	}
}
