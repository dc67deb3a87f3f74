package de.lanritro.xslteditor.core.editors;

import de.lanritro.common.document.FileDocumentProvider;
import de.lanritro.common.document.IDocument;
import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.MissingNamespaceException;
import de.lanritro.xslteditor.core.Utils;
import de.lanritro.xslteditor.core.XslTextBridge;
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
import java.text.MessageFormat;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;

import org.eclipse.core.filebuffers.manipulation.ContainerCreator;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IStorage;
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
 * This is a special DocumentProvider for XSLT Stylesheets
 * 
 */

public class XSLTDocumentProvider extends FileDocumentProvider {
    
    /** An XMLOutputFactory for later use */
    private static final XMLOutputFactory OUTPUT_FACTORY = XMLOutputFactory.newInstance();

    /** The URL of the file input */
    protected URL editorInputUrl= null;
    
    /** true if the user wishes the current configuration to be kept */
    private boolean overwrite = false; 
    
    private void checkSynchronizationState(long modificationStamp, IFile element) throws CoreException {
        // Throws when the file has changed on disk since the given stamp was taken.
        if (modificationStamp != computeModificationStamp(element)) {
            IStatus status= new Status(IStatus.ERROR, "de.lanritro.xslteditor.core", 274, 
                    MessageFormat.format(CommonMessages.DocumentProvider_error_out_of_sync, element.getFullPath())
                    , null);
            throw new CoreException(status);
        }    
    }
    
    /**
     * Create the document for the given editor input
     */
    @Override
    protected XSLTDocument createDocument(Object element) throws CoreException {
        if (element instanceof IFileEditorInput) {
            XSLTDocument document= createEmptyDocument();
            IFileEditorInput input= (IFileEditorInput) element;
            document.resource = input.getFile();
            // setupDocument runs only when content loading returns true.
            if (setDocumentContent(document, input, null)) {
                setupDocument(element, document);
            } 
            return document; 
        } else if (element instanceof IURIEditorInput) {
            XSLTDocument document = createEmptyDocument();
            IURIEditorInput input = (IURIEditorInput) element;
            // URI inputs have no workspace file, so resource stays null.
            document.resource = null; // an open URI does not have an IFile as eclipse resource
            if (setDocumentContent(document, input, null)) {
                setupDocument(element, document);
            }
            return document; 

        } else if (element instanceof IStorageEditorInput) {
            XSLTDocument document= createEmptyDocument();
            IStorageEditorInput input= (IStorageEditorInput) element;
            // getFileForLocation returns null when the storage path is not inside the workspace.
            document.resource = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(input.getStorage().getFullPath());
            if (setDocumentContent(document, input, null)) {
                setupDocument(element, document);
            }
            return document; 
        }
        // Editor inputs of any other type get no document.
        return null;
    }

    @Override
    protected XSLTDocument createEmptyDocument() {
        return new XSLTDocument();
    }

    protected void doSaveDocument(IProgressMonitor monitor, Object element, IDocument document, boolean overwrite) throws CoreException {
        // Any other pairing of input and document type saves nothing and reports no error.
        if (element instanceof IFileEditorInput && document instanceof XSLTDocument) {
            doSaveLocalDocument(monitor, element, document, overwrite);
        } else if (element instanceof IURIEditorInput && document instanceof XSLTDocument) {
            doSaveRemoteDocument(monitor, element, document, overwrite);
        }
    }

    private void doSaveLocalDocument(IProgressMonitor monitor, Object element, IDocument document, boolean overwrite) throws CoreException {
        try {
            IFileEditorInput input= (IFileEditorInput) element;

            FileInfo info= (FileInfo) getElementInfo(input);

            // The stylesheet is serialised into memory first, so a failure while writing, such as
            // a missing namespace, leaves the workspace file untouched.
            ByteArrayOutputStream out= new ByteArrayOutputStream();

            XMLEventWriter writer;
            Doc xsltDoc = ((XSLTDocument)document).getDoc();
            String encoding = xsltDoc.getEncoding();
            try {
                OutputStreamWriter os_writer = null;
                if (encoding != null) {
                    os_writer = new OutputStreamWriter(out, encoding);
                } else {
                    // Without a declared encoding, the platform default charset is used.
                    os_writer = new OutputStreamWriter(out);
                }
                writer = OUTPUT_FACTORY.createXMLEventWriter(new BufferedWriter(os_writer));
            } catch (UnsupportedEncodingException e) {
                throw new CoreException(new Status(IStatus.ERROR, "de.lanritro.xslteditor.core", e.getMessage(), e));
            }
            try {
                xsltDoc.write(writer);
                writer.close();
                IFile file= input.getFile();
                if (file.exists()) {

                    // With no element info or with overwrite requested, the stamp check is skipped
                    // and the file on disk is replaced even if it changed.
                    if (info == null || overwrite)
                        ; /* nothing */
                    else
                        checkSynchronizationState(info.fModificationStamp, file);

                    fireElementStateChanging(element);

                    try {

                        monitor.beginTask(CommonMessages.DocumentProvider_task_saving, 1000);

                        // Remembered so that handleElementContentChanged treats the resource
                        // change caused by this save as already in sync and does not reload the
                        // file.
                        this.overwrite = overwrite;

                        // The synchronizer is removed while the file is written so that this
                        // provider's own setContents is not picked up as an outside change. It is
                        // reinstalled right after.
                        if (info != null)
                            info.fFileSynchronizer.uninstall();

                        // Stores the document's encoding on the file so that later reads decode it
                        // the same way. A null encoding clears the explicit charset.
                        file.setCharset(xsltDoc.getEncoding(), monitor);
                        // force is true so content that is out of sync with the file system is
                        // still replaced, and keepHistory keeps the previous contents in local
                        // history.
                        file.setContents(new ByteArrayInputStream(out.toByteArray()), true, true, new SubProgressMonitor(monitor, 1000));

                        if (info != null)
                            info.fFileSynchronizer.install();

                        if (info != null)
                            info.fModificationStamp = computeModificationStamp(file);

                        synchronize(input);

                        monitor.done();

                    } catch (CoreException x) {
                        // Listeners are told the state change failed before the exception
                        // propagates.
                        fireElementStateChangeFailed(element);
                        throw x;
                    } catch (RuntimeException x) {
                        fireElementStateChangeFailed(element);
                        throw x;
                    }

                } else {

                    // 2000 ticks: 1000 for creating the parent folders and 1000 for creating the
                    // file.
                    monitor.beginTask(CommonMessages.DocumentProvider_task_saving, 2000);

                    ContainerCreator creator= new ContainerCreator(file.getWorkspace(), file.getParent().getFullPath());
                    creator.createContainer(new SubProgressMonitor(monitor, 1000));

                    // force is false, so creation fails rather than replacing a file that already
                    // exists on disk but not in the workspace.
                    file.create(new ByteArrayInputStream(out.toByteArray()), false, new SubProgressMonitor(monitor, 1000));
                    monitor.done();
                }
            } catch( MissingNamespaceException mne ) {
                Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
                Node node = mne.getSourceNode();
                QName qn = node.getName();
                String prefix = qn.getPrefix();
                // A node without a prefix gets a newly generated one, so the inserted declaration
                // binds a prefix.
                if( prefix == null || prefix.length() == 0 ) {
                    prefix = Utils.getNewPrefix( Utils.targetNSContext(node),prefix );
                }
                final MessageDialog mb= new MessageDialog( shell, mne.getMessage(), null, 
                        MessageFormat.format(CommonMessages.MissingNamespaceErrorMessage,qn.getNamespaceURI(),qn.getLocalPart() ), 
                        MessageDialog.ERROR, new String[] { CommonMessages.General_Yes, CommonMessages.General_No }, 0 );
                // MessageDialog.open returns the index of the pressed button. Yes is index 0,
                // which equals Window.OK.
                if( mb.open() == Window.OK ) {
                    // Declares the missing namespace on the root element through the undo history,
                    // so the user can undo it.
                    Executor.executeWithHistory(new InsertNode(xsltDoc.getRootElement(), new Namespace(prefix, qn.getNamespaceURI()), Location.ON));
                }
                // The save is cancelled whatever the answer, so nothing is written and the user
                // has to save again.
                monitor.setCanceled( true );
            }
        } catch (XMLStreamException e1) {
            throw new CoreException(new Status(IStatus.ERROR, "de.lanritro.xslteditor.core", e1.getMessage(), e1 ));
        }
    }

    // implementation for saving a remote file
    private void doSaveRemoteDocument(IProgressMonitor monitor, Object element, IDocument document,
            boolean overwrite) throws CoreException  {
        try {
            IURIEditorInput input = (IURIEditorInput) element;
            // The remote store is opened with OVERWRITE, replacing its contents.
            OutputStream out = EFS.getStore(input.getURI()).openOutputStream(EFS.OVERWRITE, monitor);


            XMLEventWriter writer;
            Doc xsltDoc = ((XSLTDocument)document).getDoc();
            String encoding = xsltDoc.getEncoding();
            OutputStreamWriter os_writer = null;
            try {
                if (encoding != null) {
                    os_writer = new OutputStreamWriter(out, encoding);
                } else {
                    os_writer = new OutputStreamWriter(out);
                }
                writer = OUTPUT_FACTORY.createXMLEventWriter(new BufferedWriter(os_writer));
            } catch (UnsupportedEncodingException e) {
                throw new CoreException(new Status(IStatus.ERROR, "de.lanritro.xslteditor.core", e.getMessage(), e ));
            }
            fireElementStateChanging(element);
            try {
                monitor.beginTask(CommonMessages.DocumentProvider_task_saving, 1000);
                xsltDoc.write(writer);
                writer.flush();
                writer.close();
                monitor.done();
            } catch( MissingNamespaceException mne ) {
                Shell shell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
                Node node = mne.getSourceNode();
                QName qn = node.getName();
                String prefix = qn.getPrefix();
                if( prefix == null || prefix.length() == 0 ) {
                    prefix = Utils.getNewPrefix( Utils.targetNSContext(node),prefix );
                }
                final MessageDialog mb= new MessageDialog( shell, mne.getMessage(), null, 
                        MessageFormat.format(CommonMessages.MissingNamespaceErrorMessage,qn.getNamespaceURI(),qn.getLocalPart() ), 
                        MessageDialog.ERROR, new String[]{CommonMessages.General_Yes, CommonMessages.General_No}, 0 );
                if( mb.open() == Window.OK ) {
                    Executor.executeWithHistory(new InsertNode(xsltDoc.getRootElement(), new Namespace(prefix, qn.getNamespaceURI()), Location.ON));
                }
                monitor.setCanceled( true );
            }
        } catch (XMLStreamException e1) {
            throw new CoreException(new Status(IStatus.ERROR, "de.lanritro.xslteditor.core", e1.getMessage(), e1 ));
        }
    }

    protected IRunnableContext getOperationRunner(IProgressMonitor monitor) {
        return null;        // no operation runner for editor
    }

    protected void handleElementContentChanged(IFileEditorInput fileEditorInput) {

        FileInfo info= (FileInfo) getElementInfo(fileEditorInput);
        if (info == null)
            return;

        XSLTDocument document = createEmptyDocument();

        IStatus status = null;
        try 
        {

            try
            {
                // A refresh failure is reported and handling goes on with the stamp as it stands.
                refreshFile(fileEditorInput.getFile());
            } catch (CoreException x)
            {    
                handleCoreException(x, "XSLTDocumentProvider.handleElementContentChanged");
            }

            long stamp = computeModificationStamp(fileEditorInput.getFile());
            // An unchanged stamp, or a change caused by an overwrite save, only resets the
            // listeners and the dirty state without reparsing.
            if( info.fModificationStamp == stamp || overwrite)
            {
                removeUnchangedElementListeners(fileEditorInput, info);
                info.fCanBeSaved= false;
                info.fModificationStamp= stamp;
                info.fStatus= status;
                addUnchangedElementListeners(fileEditorInput, info);

                fireElementDirtyStateChanged(fileEditorInput, false);
                return;
            }

            // The new content is parsed into a separate document first, so a parse error goes to
            // the catch below and leaves info.fDocument unchanged.
            setDocumentContent(document, fileEditorInput, null);
            fireElementContentAboutToBeReplaced(fileEditorInput);    
            removeUnchangedElementListeners(fileEditorInput, info);    
            // The info stops listening before the content is swapped, so the replacement is not
            // seen as a user edit.
            info.fDocument.removeDocumentListener(info);

            info.fDocument.setContent(document.getDoc());
            info.fCanBeSaved= false;
            info.fModificationStamp= stamp;
            info.fStatus= status;

            addUnchangedElementListeners(fileEditorInput, info);

            fireElementContentReplaced(fileEditorInput);
        } catch( CoreException e)
        {
            info.fStatus= e.getStatus();
        }

    }

    protected void handleElementDeleted(IFileEditorInput fileEditorInput) {
        fireElementDeleted(fileEditorInput);        
    }

    protected void handleElementMoved(IFileEditorInput fileEditorInput, IPath path) {
        // Listeners receive a FileEditorInput for the new path, or null if no file could be
        // obtained.
        IFile newFile= ResourcesPlugin.getWorkspace().getRoot().getFile(path);
        fireElementMoved(fileEditorInput, newFile == null ? null : new FileEditorInput(newFile));        
    }

    protected boolean setDocumentContent(IDocument document, IEditorInput editorInput, String encoding) throws CoreException {

        IProgressMonitor monitor= getProgressMonitor();
        try
        {
            if (editorInput instanceof IFileEditorInput) {
                // -1 makes the task length unknown, so progress is shown as indeterminate.
                monitor.beginTask(CommonMessages.XSLTDocumentProvider_LoadingXSLTStylesheet, -1);    
                FileEditorInput fileEditorInput= (FileEditorInput)editorInput;
                // Must be set before the stream overload runs, because Doc.parse there reads this
                // field as the document URL.
                editorInputUrl = fileEditorInput.getURI().toURL();      // store the URL for later use when parsing
                setDocumentContent(document, editorInputUrl.openStream(), encoding);
                monitor.done();    
                return true;
            } else if (editorInput instanceof IURIEditorInput) {

                IURIEditorInput inputExt = (IURIEditorInput)editorInput;
                IFileStore store = EFS.getStore(inputExt.getURI());
                editorInputUrl = inputExt.getURI().toURL();      // store the URL for later use when parsing
                setDocumentContent(document, store.openInputStream(EFS.NONE, monitor), encoding);
                // Returns false for URI inputs, so createDocument does not call setupDocument for
                // them.
                return false;
            } else if (editorInput instanceof IStorageEditorInput) {
                monitor.beginTask(CommonMessages.XSLTDocumentProvider_LoadingXSLTStylesheet, -1);
                // An IStorage editor input.
                // Get a IFile from a File
                IWorkspaceRoot wsRoot= ResourcesPlugin.getWorkspace().getRoot();
                IStorage storage= ((IStorageEditorInput)editorInput).getStorage();

                // The storage path is resolved against the workspace location, e.g. /ws plus
                // /proj/a.xsl gives /ws/proj/a.xsl.
                IPath path= (IPath) wsRoot.getLocation().clone();
                path= path.append(storage.getFullPath());
                IFile file= wsRoot.getFileForLocation(path);

                // TODO Only warning if file <>null
                // better solution: have a resource op to manage this error

                editorInputUrl = file.getLocationURI().toURL();      // store the URL for later use when parsing
                setDocumentContent(document, editorInputUrl.openStream(), encoding);
                monitor.done();    
                return true;
            }    

        } catch( IOException e )
        {
            // Ends the progress task before the failure is rethrown.
            monitor.done();    
            throw new CoreException(new Status(IStatus.ERROR, "de.lanritro.xslteditor.core", 0, e.getMessage(), e));
        }
        // Other input types leave the document empty.
        return false;
    }

    protected void setDocumentContent(IDocument document, InputStream contentStream, String encoding) throws CoreException {
        assert document instanceof XSLTDocument;

        // TODO encoding
        IProgressMonitor monitor= getProgressMonitor();
        try
        {
            monitor.beginTask(CommonMessages.XSLTDocumentProvider_LoadingXSLTStylesheet, -1);
            XSLTDocument xsltDocument = (XSLTDocument) document;
            // The URL is whatever the last caller stored in editorInputUrl, and the raw stream is
            // escaped by XslTextBridge before parsing.
            xsltDocument.setDoc(Doc.parse(editorInputUrl, new XslTextBridge().escapedXmlStream(contentStream)));
            monitor.done();
        } catch( XMLStreamException e )
        {
            monitor.done();
            throw new CoreException(new Status(IStatus.ERROR, "de.lanritro.xslteditor.core", 0, e.getMessage(), e));
        }
    }
}
