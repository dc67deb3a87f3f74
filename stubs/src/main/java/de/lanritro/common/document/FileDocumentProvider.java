// Stand-in for the maker's common library (not available): the document provider, after the
// workbench's AbstractDocumentProvider and FileDocumentProvider.
package de.lanritro.common.document;

import de.lanritro.common.CommonActivator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PlatformUI;

/**
 * Keeps one document per connected element and tells the listeners about its state. A subclass
 * reads and writes the documents. The workspace file of an IFileEditorInput is watched; its
 * changes, moves and deletion go to the handleElement* methods.
 */
public abstract class FileDocumentProvider implements IDocumentProvider {

	/**
	 * State of a connected element. It listens to the document while the document is unchanged.
	 */
	public class ElementInfo implements IDocumentListener {
		public Object fElement;
		/** Number of connections */
		public int fCount;
		/** Whether the document was changed since it was loaded or saved */
		public boolean fCanBeSaved;
		public IDocument fDocument;
		/** Status of the last failed reload, or null */
		public IStatus fStatus;

		public ElementInfo(IDocument document) {
			fDocument = document;
		}

		public void documentChanged(IDocument document) {
			fCanBeSaved = true;
			removeUnchangedElementListeners(fElement, this);
			fireElementDirtyStateChanged(fElement, true);
		}
	}

	/**
	 * State of a connected IFileEditorInput.
	 */
	public class FileInfo extends ElementInfo {
		public FileSynchronizer fFileSynchronizer;
		/** Modification stamp of the file when it was last read or written */
		public long fModificationStamp;

		public FileInfo(IDocument document, FileSynchronizer fileSynchronizer) {
			super(document);
			fFileSynchronizer = fileSynchronizer;
		}
	}

	/**
	 * Passes the workspace changes of an input's file to the handleElement* methods, on the UI
	 * thread.
	 */
	public class FileSynchronizer implements IResourceChangeListener {
		protected IFileEditorInput fFileEditorInput;

		public FileSynchronizer(IFileEditorInput fileEditorInput) {
			fFileEditorInput = fileEditorInput;
		}

		public void install() {
			fFileEditorInput.getFile().getWorkspace().addResourceChangeListener(this);
		}

		public void uninstall() {
			fFileEditorInput.getFile().getWorkspace().removeResourceChangeListener(this);
		}

		public void resourceChanged(IResourceChangeEvent event) {
			IResourceDelta delta = event.getDelta();
			if (delta != null)
				delta = delta.findMember(fFileEditorInput.getFile().getFullPath());
			if (delta == null)
				return;

			Runnable runnable = null;
			if (delta.getKind() == IResourceDelta.CHANGED) {
				if ((delta.getFlags() & IResourceDelta.CONTENT) != 0)
					runnable = () -> handleElementContentChanged(fFileEditorInput);
			} else if (delta.getKind() == IResourceDelta.REMOVED) {
				if ((delta.getFlags() & IResourceDelta.MOVED_TO) != 0) {
					IPath path = delta.getMovedToPath();
					runnable = () -> handleElementMoved(fFileEditorInput, path);
				} else {
					runnable = () -> handleElementDeleted(fFileEditorInput);
				}
			}
			if (runnable != null)
				PlatformUI.getWorkbench().getDisplay().asyncExec(runnable);
		}
	}

	private final Map<Object, ElementInfo> fElementInfoMap = new HashMap<Object, ElementInfo>();

	private final List<IElementStateListener> fElementStateListeners = new ArrayList<IElementStateListener>();

	/**
	 * Creates and loads the document of the element, or returns null for an unknown element.
	 */
	protected abstract IDocument createDocument(Object element) throws CoreException;

	protected abstract IDocument createEmptyDocument();

	/**
	 * Writes the document to the element's storage.
	 */
	protected abstract void doSaveDocument(IProgressMonitor monitor, Object element,
			IDocument document, boolean overwrite) throws CoreException;

	/**
	 * The input file changed in the workspace.
	 */
	protected abstract void handleElementContentChanged(IFileEditorInput fileEditorInput);

	/**
	 * The input file was deleted.
	 */
	protected abstract void handleElementDeleted(IFileEditorInput fileEditorInput);

	/**
	 * The input file was moved to the given workspace path.
	 */
	protected abstract void handleElementMoved(IFileEditorInput fileEditorInput, IPath path);

	/**
	 * Hook for a newly loaded document; does nothing here.
	 */
	protected void setupDocument(Object element, IDocument document) {
	}

	/**
	 * Returns a monitor for loading; never null.
	 */
	public IProgressMonitor getProgressMonitor() {
		return new NullProgressMonitor();
	}

	/**
	 * Returns the state of a connected element, or null.
	 */
	protected ElementInfo getElementInfo(Object element) {
		return fElementInfoMap.get(element);
	}

	public void connect(Object element) throws CoreException {
		ElementInfo info = fElementInfoMap.get(element);
		if (info == null) {
			IDocument document = createDocument(element);
			if (element instanceof IFileEditorInput) {
				IFileEditorInput input = (IFileEditorInput) element;
				FileInfo fileInfo = new FileInfo(document, new FileSynchronizer(input));
				fileInfo.fFileSynchronizer.install();
				fileInfo.fModificationStamp = computeModificationStamp(input.getFile());
				info = fileInfo;
			} else {
				info = new ElementInfo(document);
			}
			info.fElement = element;
			addUnchangedElementListeners(element, info);
			fElementInfoMap.put(element, info);
		}
		info.fCount++;
	}

	public void disconnect(Object element) {
		ElementInfo info = fElementInfoMap.get(element);
		if (info != null && --info.fCount == 0) {
			fElementInfoMap.remove(element);
			removeUnchangedElementListeners(element, info);
			if (info instanceof FileInfo)
				((FileInfo) info).fFileSynchronizer.uninstall();
		}
	}

	public IDocument getDocument(Object element) {
		ElementInfo info = fElementInfoMap.get(element);
		return info == null ? null : info.fDocument;
	}

	public boolean canSaveDocument(Object element) {
		ElementInfo info = fElementInfoMap.get(element);
		return info != null && info.fCanBeSaved;
	}

	/**
	 * Saves the document with doSaveDocument. Unless the save was cancelled, a connected element
	 * is clean afterwards.
	 */
	public void saveDocument(IProgressMonitor monitor, Object element, IDocument document,
			boolean overwrite) throws CoreException {
		doSaveDocument(monitor, element, document, overwrite);
		ElementInfo info = fElementInfoMap.get(element);
		if (info == null || monitor.isCanceled())
			return;
		info.fCanBeSaved = false;
		addUnchangedElementListeners(element, info);
		fireElementDirtyStateChanged(element, false);
	}

	/**
	 * Refreshes the input file when it changed on disk; the file synchronizer then reports the
	 * change, move or deletion.
	 */
	public void synchronize(Object element) throws CoreException {
		ElementInfo info = fElementInfoMap.get(element);
		if (info instanceof FileInfo) {
			IFile file = ((IFileEditorInput) element).getFile();
			if (((FileInfo) info).fModificationStamp != computeModificationStamp(file))
				refreshFile(file);
		}
	}

	/**
	 * Returns the time the file was last modified on disk; the workspace stamp if it has no local
	 * location.
	 */
	protected long computeModificationStamp(IFile file) {
		IPath location = file.getLocation();
		return location == null ? file.getModificationStamp() : location.toFile().lastModified();
	}

	protected void refreshFile(IFile file) throws CoreException {
		file.refreshLocal(IResource.DEPTH_ZERO, getProgressMonitor());
	}

	/**
	 * Logs the exception; the message names where it happened.
	 */
	protected void handleCoreException(CoreException exception, String message) {
		CommonActivator.logException(exception);
	}

	/**
	 * The element info listens to the document as long as the document is unchanged.
	 */
	protected void addUnchangedElementListeners(Object element, ElementInfo info) {
		if (info.fDocument != null)
			info.fDocument.addDocumentListener(info);
	}

	protected void removeUnchangedElementListeners(Object element, ElementInfo info) {
		if (info.fDocument != null)
			info.fDocument.removeDocumentListener(info);
	}

	public void addElementStateListener(IElementStateListener listener) {
		if (!fElementStateListeners.contains(listener))
			fElementStateListeners.add(listener);
	}

	public void removeElementStateListener(IElementStateListener listener) {
		fElementStateListeners.remove(listener);
	}

	protected void fireElementDirtyStateChanged(Object element, boolean isDirty) {
		for (IElementStateListener listener : fElementStateListeners)
			listener.elementDirtyStateChanged(element, isDirty);
	}

	protected void fireElementContentAboutToBeReplaced(Object element) {
		for (IElementStateListener listener : fElementStateListeners)
			listener.elementContentAboutToBeReplaced(element);
	}

	protected void fireElementContentReplaced(Object element) {
		for (IElementStateListener listener : fElementStateListeners)
			listener.elementContentReplaced(element);
	}

	protected void fireElementDeleted(Object element) {
		for (IElementStateListener listener : fElementStateListeners)
			listener.elementDeleted(element);
	}

	protected void fireElementMoved(Object originalElement, Object movedElement) {
		for (IElementStateListener listener : fElementStateListeners)
			listener.elementMoved(originalElement, movedElement);
	}

	protected void fireElementStateChanging(Object element) {
		for (IElementStateListener listener : fElementStateListeners)
			listener.elementStateChanging(element);
	}

	protected void fireElementStateChangeFailed(Object element) {
		for (IElementStateListener listener : fElementStateListeners)
			listener.elementStateChangeFailed(element);
	}
}
