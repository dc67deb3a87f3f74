package de.lanritro.xslteditor.core.editors;

import de.lanritro.common.document.FileDocumentProvider;
import de.lanritro.common.document.IDocument;
import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.MissingNamespaceException;
import de.lanritro.xslteditor.core.TreeUtils;
import de.lanritro.xslteditor.core.model.xml.Namespace;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xslt.Doc;
import de.lanritro.xslteditor.core.model.xslt.XSLTDocument;
import de.lanritro.xslteditor.core.operations.Executor;
import de.lanritro.xslteditor.core.operations.InsertNode;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;

import org.eclipse.core.filebuffers.manipulation.ContainerCreator;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResourceStatus;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.FileEditorInput;

/**
 * XSLT-Document-Provider
 */
public class XSLTDocumentProvider extends FileDocumentProvider {
	private static final XMLOutputFactory OUTPUT_FACTORY = XMLOutputFactory
			.newInstance();

	/**
	 * Workspace-Ressource
	 */
	protected static final IWorkspace WORKSPACE = ResourcesPlugin
			.getWorkspace();

	/**
	 * URL des eingebenen XSL-Stylesheets
	 */
	protected URL editorInputUrl = null;

	/** Flag um zu signalisieren, ob die Datei uberschrieben werden soll */
	private boolean overwrite = false;

	/**
	 * Überprüft den Synchronisations-Status
	 * 
	 * @param cachedModificationStamp
	 *            gepufferter Zeit-Stempel
	 * @param resource
	 *            Datei-Ressource
	 * @throws CoreException
	 */
	protected void checkSynchronizationState(long cachedModificationStamp,
			IFile resource) throws CoreException {
		// Any difference counts, whether the stamp on disk is newer or older than the cached one.
		if (cachedModificationStamp != computeModificationStamp(resource)) {
			IStatus status = new Status(
					IStatus.ERROR,
					"de.lanritro.xslteditor.core", //$NON-NLS-1$
					IResourceStatus.OUT_OF_SYNC_LOCAL,
					MessageFormat
							.format(CommonMessages.DocumentProvider_error_out_of_sync,
									resource.getFullPath()),
					null);
			throw new CoreException(status);
		}
	}

	/**
	 * @param element
	 */
	@Override
	protected XSLTDocument createDocument(Object element) throws CoreException {
		// Lokale Datei im Workspace
		if (element instanceof IFileEditorInput) {
			XSLTDocument document = createEmptyDocument();
			IFileEditorInput editorInput = (IFileEditorInput) element;
			document.resource = editorInput.getFile();
			// Nur initialiseren, wenn der Inhalt ermittelt wurde
			if (setDocumentContent(document, editorInput, null)) {
				setupDocument(element, document);
			}

			return document;
		}
		// "Remote"-Datei
		else if (element instanceof IURIEditorInput) {
			XSLTDocument document = createEmptyDocument();
			IURIEditorInput editorInput = (IURIEditorInput) element;
			// Remote inputs have no workspace resource.
			document.resource = null;
			// Nur initialiseren, wenn der Inhalt ermittelt wurde
			if (setDocumentContent(document, editorInput, null)) {
				setupDocument(element, document);
			}

			return document;
		}

		else if (element instanceof IStorageEditorInput) {
			XSLTDocument document = createEmptyDocument();
			IStorageEditorInput editorInput = (IStorageEditorInput) element;
			// The storage's full path is looked up as a file-system location here.
			document.resource = WORKSPACE.getRoot().getFileForLocation(
					editorInput.getStorage().getFullPath());
			// Nur initialiseren, wenn der Inhalt ermittelt wurde
			if (setDocumentContent(document, editorInput, null)) {
				setupDocument(element, document);
			}

			return document;
		}

		// Inputs of any other type produce no document.
		return null;
	}

	@Override
	protected XSLTDocument createEmptyDocument() {
		return new XSLTDocument();
	}

	/**
	 * Speichert das Dokument
	 * 
	 * @param monitor
	 *            Fortschritts-Anzeige
	 * @param element
	 *            Quelle
	 * @param document
	 *            Dokument
	 * @param overwrite
	 *            Flag
	 */
	protected void doSaveDocument(IProgressMonitor monitor, Object element,
			IDocument document, boolean overwrite) throws CoreException {
		// Local
		if ((element instanceof IFileEditorInput)
				&& (document instanceof XSLTDocument))
		{
			// Only XSLTDocument instances with a file or URI input are saved. Any other
			// combination returns without writing.
			doSaveLocalDocument(monitor, element, document, overwrite);
		}
		// Remote
		else if ((element instanceof IURIEditorInput)
				&& (document instanceof XSLTDocument)) {
			doSaveRemoteDocument(monitor, element, document, overwrite);
		}
	}

	/**
	 * Speichert das Dokument auf einer lokalen Platte
	 * 
	 * @param monitor
	 *            Fortschritts-Anzeige
	 * @param element
	 *            Quelle
	 * @param document
	 *            Dokument
	 * @param overwrite
	 *            Flag
	 */
	private void doSaveLocalDocument(IProgressMonitor monitor, Object element,
			IDocument document, boolean overwrite) throws CoreException {
		try {
			IFileEditorInput input = (IFileEditorInput) element;
			FileInfo info = (FileInfo) getElementInfo(input);

			// Schreibe Quellcode in Bytestream wegen Fehlerbehandlung
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			// Wenn keine Angabe, wird UTF-8 verwendet, wie beim Lesen
			XMLEventWriter writer;
			Doc xsltDoc = ((XSLTDocument) document).getDoc();
			String encoding = xsltDoc.getEncoding();
			try {
				OutputStreamWriter osWriter = null;
				if (encoding != null) {
					osWriter = new OutputStreamWriter(out, encoding);
				} else {
					osWriter = new OutputStreamWriter(out, StandardCharsets.UTF_8);
				}
				writer = OUTPUT_FACTORY.createXMLEventWriter(new BufferedWriter(
						osWriter));
			} catch (UnsupportedEncodingException e) {
				// An unknown encoding name fails here, before anything is written.
				throw new CoreException(new Status(IStatus.ERROR,
						"de.lanritro.xslteditor.core", e //$NON-NLS-1$
								.getMessage(), e));
			}

			// Schreibe Inhalt in MemStream
			try {
				// The stylesheet is serialized into the memory buffer before the file is touched,
				// so a MissingNamespaceException or XMLStreamException here leaves the file on
				// disk unchanged.
				xsltDoc.write(writer);
				// The writer must be closed before out.toByteArray() is read, so that the
				// BufferedWriter and OutputStreamWriter have passed every character into the
				// buffer.
				writer.close();

				IFile file = input.getFile();
				if (file.exists()) {
					// The out-of-sync check runs only for a normal save of a known element. An
					// overwrite save, or one without element info, writes over external changes.
					if (info != null && !overwrite)
						checkSynchronizationState(info.fModificationStamp, file);
					fireElementStateChanging(element);
					try {
						// All 1000 units go to the setContents sub-monitor.
						monitor
								.beginTask(
										CommonMessages.DocumentProvider_task_saving,
										1000);
						// handleElementContentChanged reads this flag. While it is true, until the
						// save ends, a changed modification stamp is taken as this provider's own
						// write and the document is not reloaded.
						this.overwrite = overwrite;
						if (info != null)
							info.fFileSynchronizer.uninstall();

						// Setze Encoding-Attribut des Dokuments in der Datei,
						// sodass
						// Datei korrekt geöffnet wird
						file.setCharset(xsltDoc.getEncoding(), monitor);
						// force is true, so the contents are written even if the workspace is out
						// of sync with the file system. keepHistory is true, so the previous
						// contents stay in local history.
						file.setContents(new ByteArrayInputStream(out
								.toByteArray()), true, true,
								new SubProgressMonitor(monitor, 1000));
						if (info != null)
							info.fModificationStamp = computeModificationStamp(file);
						synchronize(input);
						monitor.done();

					} catch (CoreException x) {
						// Every fireElementStateChanging above is matched by this failure event
						// before the exception is rethrown.
						fireElementStateChangeFailed(element);
						throw x;
					} catch (RuntimeException x) {
						fireElementStateChangeFailed(element);
						throw x;
					} finally {
						// Saved or not, the file is followed again, and its next change is not
						// taken as this provider's own write.
						this.overwrite = false;
						if (info != null)
							info.fFileSynchronizer.install();
					}
				} else {
					// There are 2000 units in total: 1000 for creating the parent folders and 1000
					// for creating the file.
					monitor.beginTask(
							CommonMessages.DocumentProvider_task_saving, 2000);
					ContainerCreator creator = new ContainerCreator(file
							.getWorkspace(), file.getParent().getFullPath());
					creator.createContainer(new SubProgressMonitor(monitor,
							1000));
					// force is false, so creation fails if a file already exists at this location
					// in the file system but is unknown to the workspace.
					file.create(new ByteArrayInputStream(out.toByteArray()),
							false, new SubProgressMonitor(monitor, 1000));
					monitor.done();
				}
			} catch (MissingNamespaceException mne) {
				Shell shell = PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow().getShell();
				Node sourceNode = mne.getSourceNode();
				QName name = sourceNode.getName();
				// An unprefixed name gets a generated prefix, so the inserted namespace
				// declaration always has one.
				String prefix = name.getPrefix();

				// Prefix ermitteln
				if (prefix == null || prefix.length() == 0)
					prefix = TreeUtils.getNewPrefix(sourceNode);

				// Nachfragen, ab Namespace erzeugt werden soll
				MessageDialog mb = new MessageDialog(shell, mne.getMessage(),
						null, MessageFormat.format(
								CommonMessages.MissingNamespaceErrorMessage,
								name.getNamespaceURI(), name.getLocalPart()),
						MessageDialog.ERROR, new String[] {
								CommonMessages.General_Yes,
								CommonMessages.General_No }, 0);
				// The Yes button has index 0, and open() returns the button index, so Yes equals
				// Window.OK (0). No and closing the dialog do not.
				int result = mb.open();
				// Erzeugen einfügen
				if (result == Window.OK) {
					InsertNode ins = new InsertNode(xsltDoc.getRootElement(),
							new Namespace(prefix, name.getNamespaceURI()),
							Location.ON);
					Executor.executeWithHistory(ins);
				}
				// ..oder nicht
				monitor.setCanceled(true);
			}
		} catch (XMLStreamException e) {
			throw new CoreException(new Status(IStatus.ERROR,
					"de.lanritro.xslteditor.core", //$NON-NLS-1$
					e.getMessage(), e));
		}
	}

	/**
	 * Speichert das Dokument auf einem remote-Medium
	 * 
	 * @param monitor
	 *            Fortschritts-Anzeige
	 * @param element
	 *            Quelle
	 * @param document
	 *            Dokument
	 * @param overwrite
	 *            Flag
	 */
	private void doSaveRemoteDocument(IProgressMonitor monitor, Object element,
			IDocument document, boolean overwrite) throws CoreException {
		try {
			IURIEditorInput input = (IURIEditorInput) element;
			// As in the local save, the stylesheet is written into a buffer first, so a failed
			// serialization leaves the target unchanged.
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			// Wenn keine Angabe, wird UTF-8 verwendet, wie beim Lesen
			XMLEventWriter writer;
			OutputStreamWriter osWriter = null;
			Doc xsltDoc = ((XSLTDocument) document).getDoc();
			String encoding = xsltDoc.getEncoding();
			try {
				if (encoding != null) {
					osWriter = new OutputStreamWriter(out, encoding);
				} else {
					osWriter = new OutputStreamWriter(out, StandardCharsets.UTF_8);
				}
				writer = OUTPUT_FACTORY.createXMLEventWriter(new BufferedWriter(
						osWriter));
			} catch (UnsupportedEncodingException e) {
				throw new CoreException(new Status(IStatus.ERROR,
						"de.lanritro.xslteditor.core", e //$NON-NLS-1$
								.getMessage(), e));
			}
			try {
				monitor.beginTask(CommonMessages.DocumentProvider_task_saving,
						1000);
				xsltDoc.write(writer);
				writer.flush();
				writer.close();

				// The target is opened only for the write and closed after it.
				fireElementStateChanging(element);
				try (OutputStream target = EFS.getStore(input.getURI()).openOutputStream(EFS.OVERWRITE, monitor)) {
					target.write(out.toByteArray());
				}
				monitor.done();
			} catch (MissingNamespaceException mne) {
				Shell shell = PlatformUI.getWorkbench()
						.getActiveWorkbenchWindow().getShell();
				Node sourceNode = mne.getSourceNode();
				QName name = sourceNode.getName();
				String prefix = name.getPrefix();

				// Prefix ermitteln
				if (prefix == null || prefix.length() == 0)
					prefix = TreeUtils.getNewPrefix(sourceNode);

				// Nachfragen, ab Namespace erzeugt werden soll
				MessageDialog mb = new MessageDialog(shell, mne.getMessage(),
						null, MessageFormat.format(
								CommonMessages.MissingNamespaceErrorMessage,
								name.getNamespaceURI(), name.getLocalPart()),
						MessageDialog.ERROR, new String[] {
								CommonMessages.General_Yes,
								CommonMessages.General_No }, 0);
				int result = mb.open();
				// Erzeugen einfügen
				if (result == Window.OK) {
					InsertNode ins = new InsertNode(xsltDoc.getRootElement(),
							new Namespace(prefix, name.getNamespaceURI()),
							Location.ON);
					Executor.executeWithHistory(ins);
				}
				// ..oder nicht
				monitor.setCanceled(true);
			}
		} catch (XMLStreamException | IOException e) {
			throw new CoreException(new Status(IStatus.ERROR,
					"de.lanritro.xslteditor.core", //$NON-NLS-1$
					e.getMessage(), e));
		}
	}

	/**
	 * Da XSLT-Provider mit einem Editor-Interface kooperiert, soll dieses hier
	 * mit NULL beantwortet werden.
	 * 
	 * @return null
	 */
	protected IRunnableContext getOperationRunner(IProgressMonitor monitor) {
		return null;
	}

	protected void handleElementContentChanged(IFileEditorInput fileEditorInput) {
		FileInfo info = (FileInfo) getElementInfo(fileEditorInput);
		if (info == null)
			return;

		XSLTDocument document = createEmptyDocument();
		IStatus status = null;
		try {
			try {
				// A failed refresh is only reported. The stamp comparison still runs against
				// whatever state the workspace holds.
				refreshFile(fileEditorInput.getFile());
			} catch (CoreException x) {
				handleCoreException(x, "XSLTDocumentProvider.handleElementContentChanged"); //$NON-NLS-1$
			}

			long stamp = computeModificationStamp(fileEditorInput.getFile());
			if (info.fModificationStamp != stamp) // Wenn nicht gleich:
			{
				// Nur neu laden, wenn nicht selbst überschrieben wurde
				if (!overwrite) {
					// Parsing happens into a fresh document first. If it fails, the CoreException
					// is stored in info.fStatus and the editor's document stays unchanged.
					setDocumentContent(document, fileEditorInput, null);

					// Listeners hear about the replacement before the content swaps and get the
					// replaced event after it.
					fireElementContentAboutToBeReplaced(fileEditorInput);

					removeUnchangedElementListeners(fileEditorInput, info);

					// The provider stops listening to the document before its content is set, so
					// the swap is not seen as an edit.
					info.fDocument.removeDocumentListener(info);
					info.fDocument.setContent(document.getDoc());

					// After a reload the editor is clean. fCanBeSaved is false and the status is
					// cleared.
					info.fCanBeSaved = false;
					info.fModificationStamp = stamp;
					info.fStatus = status;

					addUnchangedElementListeners(fileEditorInput, info);

					fireElementContentReplaced(fileEditorInput);
				}
				else {
					// This was the provider's own write, so only the bookkeeping is updated and
					// the editor is reported as not dirty.
					removeUnchangedElementListeners(fileEditorInput, info);

					info.fCanBeSaved = false;
					info.fModificationStamp = stamp;
					info.fStatus = status;

					addUnchangedElementListeners(fileEditorInput, info);

					fireElementDirtyStateChanged(fileEditorInput, false);
				}
			} else {
				// The stamp is unchanged, but the dirty state is still reset to false.
				removeUnchangedElementListeners(fileEditorInput, info);

				info.fCanBeSaved = false;
				info.fModificationStamp = stamp;
				info.fStatus = status;

				addUnchangedElementListeners(fileEditorInput, info);

				fireElementDirtyStateChanged(fileEditorInput, false);
			}
		} catch (CoreException x) {
			info.fStatus = x.getStatus();
		}
	}

	/**
	 * Behandelt das Delete-Event
	 * 
	 * @param fileEditorInput
	 *            Datei-Referenz
	 */
	protected void handleElementDeleted(IFileEditorInput fileEditorInput) {
		fireElementDeleted(fileEditorInput);
	}

	/**
	 * Verschiebt die Datei
	 * 
	 * @param fileEditorInput
	 *            Quellpfad
	 * @param path
	 *            Zielpfad
	 */
	protected void handleElementMoved(IFileEditorInput fileEditorInput,
			IPath path) {
		IFile newFile = WORKSPACE.getRoot().getFile(path);
		fireElementMoved(fileEditorInput,
				newFile == null ? null : new FileEditorInput(newFile));
	}

	/**
	 * Lädt den Inhalt der Datei in den Editor
	 * 
	 * @see de.lanritro.common.document.FileDocumentProvider#setDocumentContent(de.lanritro.common.document.IDocument,
	 *      org.eclipse.ui.IEditorInput, java.lang.String)
	 * @param document
	 *            Element, das die DocumentContent-Daten ermitteln soll
	 * @param editorInput
	 *            Editor-Input (FileInput, ...)
	 * @param encoding
	 *            Encoding-Schema
	 */
	protected boolean setDocumentContent(IDocument document,
			IEditorInput editorInput, String encoding) throws CoreException {
		boolean result = false;
		IProgressMonitor monitor = getProgressMonitor();

		try {
			// Lade Inhalt in Editor
			// Lokale Standard-Datei
			if (editorInput instanceof IFileEditorInput) {
				monitor.beginTask(
						CommonMessages.XSLTDocumentProvider_LoadingXSLTStylesheet,
						IProgressMonitor.UNKNOWN);
				// This cast accepts only FileEditorInput. Any other IFileEditorInput
				// implementation throws ClassCastException.
				FileEditorInput fileEditorInput = (FileEditorInput) editorInput;
				// editorInputUrl must be set before the stream overload runs, because Doc.parse
				// uses it as the document's URL.
				editorInputUrl = fileEditorInput.getURI().toURL();

				setDocumentContent(document, editorInputUrl.openStream(),
						encoding);

				monitor.done();
				result = true;
			}
			// "Remote-Datei"
			else if (editorInput instanceof IURIEditorInput) {
				IURIEditorInput uriEditorInput = (IURIEditorInput) editorInput;
				IFileStore store = EFS.getStore(uriEditorInput.getURI());

				editorInputUrl = uriEditorInput.getURI().toURL();
				setDocumentContent(document, store.openInputStream(
						EFS.NONE, monitor), encoding);
				// A URI input returns false, so createDocument skips setupDocument for remote
				// files even though the content was loaded.
				result = false;
			}

			else if (editorInput instanceof IStorageEditorInput) {
				monitor.beginTask(
						CommonMessages.XSLTDocumentProvider_LoadingXSLTStylesheet,
						IProgressMonitor.UNKNOWN);
				IWorkspaceRoot root = WORKSPACE.getRoot();
				// The storage path is taken as workspace-relative and appended to the workspace
				// location. For example, /ws plus /proj/a.xsl gives /ws/proj/a.xsl. The file found
				// there only places the document; the content is the storage's own.
				IPath path = (IPath) root.getLocation().clone();
				path = path.append(((IStorageEditorInput) editorInput)
						.getStorage().getFullPath());
				IFile ifile = root.getFileForLocation(path);

				if (ifile != null)
					editorInputUrl = ifile.getLocationURI().toURL();

				setDocumentContent(document, ((IStorageEditorInput) editorInput)
						.getStorage().getContents(), encoding);

				monitor.done();
				result = true;
			}
		} catch (IOException e) {
			// The monitor is closed before the exception leaves, so the task does not stay open.
			monitor.done();
			throw new CoreException(new Status(IStatus.ERROR,
					"de.lanritro.xslteditor.core", 0, e //$NON-NLS-1$
					.getMessage(), e));
		}
		return result;
	}

	/**
	 * Mehtode erzeugt das Dokument und bindet es an den Editor
	 * 
	 * @param document
	 *            Editor
	 * @param contentStream
	 *            Stream mit Inhalt
	 * @param encoding
	 *            Encoding
	 */
	protected void setDocumentContent(IDocument document,
			InputStream contentStream, String encoding) throws CoreException {
		// The assertion is checked only when assertions are enabled. Otherwise a wrong type fails
		// at the cast below.
		assert document instanceof XSLTDocument;
		IProgressMonitor monitor = getProgressMonitor();
		try {
			monitor.beginTask(
					CommonMessages.XSLTDocumentProvider_LoadingXSLTStylesheet,
					IProgressMonitor.UNKNOWN);

			((XSLTDocument) document).setDoc(Doc.parse(editorInputUrl,
					contentStream));

			monitor.done();
		} catch (XMLStreamException e) {
			monitor.done();
			throw new CoreException(new Status(IStatus.ERROR,
					"de.lanritro.xslteditor.core", 0, e //$NON-NLS-1$
					.getMessage(), e));
		}
	}
}
