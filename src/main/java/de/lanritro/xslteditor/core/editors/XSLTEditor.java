/*
 * Provides a graphical XSLT editor whose document model is shown in a LineViewer and edited
 * through undoable operations on the workbench operation history. The constructor installs a
 * document provider that loads StringEditorInput contents from their storage and remembers the
 * backing local file, while other inputs go through the inherited provider. Dirty state comes from
 * three sources checked in isDirty: a manual changed flag, the provider's canSaveDocument, and
 * whether the top undo operation of this editor's context differs from the snapshot taken in
 * editorSaved. Marker navigation evaluates a location XPath against the Doc model and selects the
 * result in the target tree, and saves of string inputs also serialize the Doc through StAX into
 * the local workspace file.
 */
package de.lanritro.xslteditor.core.editors;

import de.lanritro.common.CommonActivator;
import de.lanritro.common.Utils;
import de.lanritro.common.document.IDocument;
import de.lanritro.common.document.IDocumentProvider;
import de.lanritro.common.editor.GraphicalEditor;
import de.lanritro.common.lang.CommonMessages;
import de.lanritro.common.viewer.IGraphicalViewer;
import de.lanritro.xslteditor.core.actions.keyactions.popupmenu.EditAD;
import de.lanritro.xslteditor.core.img.XSLTEditorIcon;
import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Namespace;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xml.Text;
import de.lanritro.xslteditor.core.model.xpath.NamespaceContext;
import de.lanritro.xslteditor.core.model.xpath.XEXPath;
import de.lanritro.xslteditor.core.model.xslt.Doc;
import de.lanritro.xslteditor.core.model.xslt.EvaluableElement;
import de.lanritro.xslteditor.core.model.xslt.Variable;
import de.lanritro.xslteditor.core.model.xslt.XSLTDocument;
import de.lanritro.xslteditor.core.ui.lineviewer.LineViewer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SaveAsDialog;
import org.eclipse.ui.ide.IGotoMarker;
import org.jaxen.JaxenException;

/**
 * The XSLTEditor class is the entry point for the XSLTEditor.
 */
@SuppressWarnings("restriction")
public class XSLTEditor extends GraphicalEditor implements IGotoMarker {

  /**
   * Static, so it holds the site of whichever editor instance ran init last; every instance
   * overwrites it.
   */
  public static IWorkbenchPartSite workbenchSite;

  public static final int SOURCE = 0;

  public static final int TARGET = 1;
  /**
   * Top undo operation of undoContext at the last save; isDirty compares it by identity, and null
   * matches an emptied history.
   */
  private IUndoableOperation snapshotOperation = null;

  public static final String ID = "de.lanritro.xe.XSLTEditor";

  /**
   * Created in initUndoSupport during init, so it is null before init runs; it separates this
   * editor's operations from others in the shared history.
   */
  IUndoContext undoContext;

  /**
   * Follows the workbench-wide history for this editor's dirty state, until the editor is disposed.
   */
  private IOperationHistoryListener historyListener;

  /**
   * Assigned in createGraphicalViewer; both gotoMarker overloads use its targetViewer to select
   * and focus the located node.
   */
  public LineViewer lineViewer;
  /**
   * Manual dirty flag set by markDirty or setChanged; when true, isDirty returns true without
   * consulting the provider or undo history.
   */
  private boolean changed = false;

  /**
   * Node kind codes; the three-argument gotoMarker uses TEXT and NAMESPACE to choose a child of
   * the located element.
   */
  public static final int ELEMENT = 0;
  public static final int ATTRIBUTE = 1;
  public static final int TEXT = 2;
  public static final int PROCESSING_INSTRUCTION = 3;
  public static final int COMMENT = 4;
  public static final int DOCUMENT = 5;
  public static final int IGNORED_NODE = 6;
  public static final int NAMESPACE = 7;

  /**
   * The constructor sets the DocumentProvider.
   *
   */
  public XSLTEditor() {
    // The anonymous provider intercepts StringEditorInput in both document creation and content
    // loading and hands every other input to the inherited implementation.
    setDocumentProvider(new XSLTDocumentProvider() {

      @Override
      protected XSLTDocument createDocument(Object element) throws CoreException {
        // For a string input the document gets the local file as its resource, and setupDocument
        // runs only when loading succeeded; the document is returned either way, so a failed load
        // still yields an empty document.
        if (element instanceof StringEditorInput) {
          XSLTDocument document = createEmptyDocument();
          IStorageEditorInput input = (IStorageEditorInput) element;
          document.resource = ((StringEditorInput) element).getLocalFile();
          if (setDocumentContent(document, input, null)) {
            setupDocument(element, document);
          }
          return document;
        }
        return super.createDocument(element);
      }

      @Override
      protected boolean setDocumentContent(IDocument document, IEditorInput editorInput, String encoding)
          throws CoreException {
        IProgressMonitor monitor = getProgressMonitor();
        // String inputs are read from their storage, not from a workspace file, so the inherited
        // loader is bypassed.
        if (editorInput instanceof StringEditorInput) {
          try {
            monitor.beginTask(CommonMessages.XSLTEditor_load_xslt, IProgressMonitor.UNKNOWN);
            StringEditorInput stringInput = (StringEditorInput) editorInput;
            IFile localFile = stringInput.getLocalFile();
            IStorage storage = ((IStorageEditorInput) editorInput).getStorage();
            if (localFile != null) {
              // Converting the location URI may throw MalformedURLException, which is logged and
              // makes this return false, so createDocument then skips setupDocument.
              editorInputUrl = localFile.getLocationURI().toURL();
            }
            setDocumentContent(document, storage.getContents(), encoding);
            monitor.done();
            return true;
          } catch (MalformedURLException e) {
            CommonActivator.logException(e);
            return false;
          }
        } else {
          return super.setDocumentContent(document, editorInput, encoding);
        }
      }
    });
  }

  /**
   * Sanity checking is switched off before closing, and the close request is queued with asyncExec
   * so it runs after the current UI event finishes; save is passed straight to closeEditor.
   */
  public void close(final boolean save) {
    enableSanityChecking(false);
    Display display = getSite().getShell().getDisplay();
    display.asyncExec(new Runnable() {
      public void run() {
        getSite().getPage().closeEditor(XSLTEditor.this, save);
      }
    });
  }

  @Override
  protected IGraphicalViewer createGraphicalViewer(Composite parent) {
    lineViewer = new LineViewer(parent);
    return lineViewer;
  }

  /**
   * Disposes all resources claimed by this object.
   *
   */
  @Override
  public void dispose() {
    // An editor whose init failed has no listener.
    if (historyListener != null)
      getOperationHistory().removeOperationHistoryListener(historyListener);
    super.dispose();
  }

  @Override
  public void doSave(final IProgressMonitor monitor) {
    super.doSave(monitor);
  }

  @Override
  public void doSaveAs() {
    // After the base save-as, undo and redo entries for this context are flushed while the context
    // itself stays registered.
    super.doSaveAs();
    // reset the undo context to reset undo/redo history
    getOperationHistory().dispose(undoContext, true, true, false);
    // With the history emptied, getUndoOperation returns null, so clearing the snapshot keeps the
    // undo comparison in isDirty from reporting dirty.
    snapshotOperation = null;
  }

  /**
   * Captures the current top undo operation so isDirty reports clean until an operation is added,
   * undone or redone in this context.
   */
  protected void editorSaved() {
    // record the operation
    snapshotOperation = getOperationHistory().getUndoOperation(undoContext);
    // fire a dirty state change
    firePropertyChange(IEditorPart.PROP_DIRTY);
  }

  /**
   * Forces an input change for this editor.
   *
   * @param input
   *          The new input for this editor.
   */
  public void forceEditorInput(final IEditorInput input) {
    setInput(input);
  }

  public IOperationHistory getOperationHistory() {
    // The history is shared across the workbench; only operations carrying undoContext belong to
    // this editor.
    return PlatformUI.getWorkbench().getOperationSupport().getOperationHistory();
  }

  public IUndoContext getUndoContext() {
    return undoContext;
  }

  public void gotoMarker(final IMarker marker) {
    try {
      // The marker's location attribute holds an XPath expression that is evaluated against the
      // Doc model.
      XEXPath xPath = new XEXPath(marker.getAttribute("location").toString(), false);
      XSLTDocument xslt = (XSLTDocument) getDocumentProvider().getDocument(getEditorInput());
      Doc doc = xslt.getDoc();
      // An empty model has no root element, so there is nothing to locate and no namespace context
      // to build.
      if (doc.getRootElement() == null) {
        return;
      }
      // Prefixes in the location expression are resolved through a namespace context built from
      // the root element.
      xPath.setNamespaceContext(new NamespaceContext(doc.getRootElement()));
      EvaluableElement selectedElement = (EvaluableElement) xPath.selectSingleNode(doc);
      if (selectedElement != null) {

        lineViewer.targetViewer.setSelection(new StructuredSelection(selectedElement));

        lineViewer.targetViewer.getTree().setFocus();

        // An error marker is deleted once the selected element has an XPath; a warning marker is
        // deleted only when that XPath has locations, the element's current node list is non-empty
        // and the element is not a Variable.
        if (marker.getAttribute(IMarker.SEVERITY).equals(IMarker.SEVERITY_ERROR)
            && selectedElement.getXPath() != null) {
          marker.delete();
        } else if (marker.getAttribute(IMarker.SEVERITY).equals(IMarker.SEVERITY_WARNING)
            && selectedElement.getXPath() != null && selectedElement.getXPath().getLocations().size() > 0
            && selectedElement.getCurrentNodeList().size() > 0 && !(selectedElement instanceof Variable)) {
          marker.delete();
        } else {
          // When the marker is kept, EditAD is run with a null argument on the element just
          // selected.
          new EditAD().run(null);
        }
      }
    } catch (CoreException e) {
      CommonActivator.logException(e);
    }
    catch (JaxenException e) {
      CommonActivator.logException(e);
    }

  }

  /**
   * Same XPath lookup as the marker overload, but the result may be refined to an attribute's
   * parent, a text child or a namespace; failures of the XPath are thrown to the caller instead of
   * logged.
   */
  public void gotoMarker(final String location, final int type, final String optionalName) throws JaxenException {
    XEXPath xPath = new XEXPath(location, false);
    XSLTDocument xslt = (XSLTDocument) getDocumentProvider().getDocument(getEditorInput());
    Doc doc = xslt.getDoc();
    if (doc.getRootElement() == null) {
      return;
    }
    xPath.setNamespaceContext(new NamespaceContext(doc.getRootElement()));
    Object selectedElement = xPath.selectSingleNode(doc);
    // Internal attributes have no row of their own, so the parent element is selected in their
    // place.
    if (selectedElement instanceof Attribute) {
      // internal attributes are shown through their parent element
      if (((Element) ((Attribute) selectedElement).getParent()).isInternalAttribute((Attribute) selectedElement)) {
        selectedElement = ((Attribute) selectedElement).getParent();
      }
    } else if (selectedElement instanceof Element) {
      // TEXT
      if (type == TEXT) {
        List<Node> nodeList = ((Element) selectedElement).getChildren();
        for (Iterator<Node> it = nodeList.iterator(); it.hasNext();) {
          Node n = it.next();
          if (n instanceof Text) {
            String s = ((Text) n).getText();
            if (s.equals(optionalName)) {
              selectedElement = n;
              break;
            }
          }
        }
      }
      // NAMESPACE
      else if (type == NAMESPACE) {
        // Same first-match rule applied to the element's namespace declarations, compared by URI.
        List<Namespace> nodeList = ((Element) selectedElement).getNamespaces();
        for (Iterator<Namespace> it = nodeList.iterator(); it.hasNext();) {
          Namespace n = it.next();
          String s = n.getUri();
          if (s.equals(optionalName)) {
            selectedElement = n;
            break;
          }
        }
      }
    }
    if (selectedElement != null) {
      lineViewer.targetViewer.setSelection(new StructuredSelection(selectedElement));
    }
    // Focus moves to the tree even when no node was found.
    lineViewer.targetViewer.getTree().setFocus();
  }

  /**
   * Inits this editor. Sets the input and its IResource counterpart.
   *
   * @param site
   *          An IEditorSite to associate the new editor input with.
   * @param input
   *          The editor input object.
   * @throws PartInitException
   *           if there was a problem with the input.
   */
  @Override
  public void init(final IEditorSite site, final IEditorInput input) throws PartInitException {
    // super.init must run first so the site and input exist; undo support is then set up before
    // any operation can be recorded.
    super.init(site, input);
    initUndoSupport();
    setSite(site);
    setPartName(input.getName());
    setTitleToolTip(input.getToolTipText());
    workbenchSite = getSite();
  }

  /**
   * The listener only reacts to operations carrying this editor's context and ignores removals;
   * ADDED, UNDONE and REDONE fire a dirty-state change, while DONE fires nothing.
   */
  private void initUndoSupport() {
    undoContext = new ObjectUndoContext(this);
    // The listener is kept in a field so dispose can detach it from the shared history.
    getOperationHistory().addOperationHistoryListener(historyListener = new IOperationHistoryListener() {

      public void historyNotification(final OperationHistoryEvent event) {

        if (!event.getOperation().hasContext(undoContext)) {
          return;
        }

        if (event.getEventType() == OperationHistoryEvent.OPERATION_REMOVED) {
          return;
        }

        switch (event.getEventType()) {
        case OperationHistoryEvent.OPERATION_ADDED:
        case OperationHistoryEvent.UNDONE:
        case OperationHistoryEvent.REDONE:
          firePropertyChange(PROP_DIRTY);
          break;
        case OperationHistoryEvent.DONE:
          break;
        default:
          break;
        }
      }

    });
  }

  /**
   * Returns whether the contents of this editor has changed since the last save operation.
   */
  @Override
  public boolean isDirty() {
    if (changed) {
      return true;
    }

    IDocumentProvider p = getDocumentProvider();
    // Without a provider the content check counts as not dirty.
    boolean content = (p == null ? false : p.canSaveDocument(getEditorInput()));

    // Example: a save records operation A; adding B makes B the top, so B != A and the editor is
    // dirty; undoing B makes A the top again and the check is clean.
    boolean undo = snapshotOperation != getOperationHistory().getUndoOperation(undoContext);

    if (undo || content) {
      return true;
    }

    return false;
  }

  /**
   * Marks this editor as dirty.
   */
  public void markDirty() {
    // Also fires PROP_DIRTY so the workbench refreshes the dirty marker immediately.
    changed = true;
    firePropertyChange(IEditorPart.PROP_DIRTY);
  }

  /**
   * Marks this editor as saved.
   */
  public void markSaved() {
    changed = false;
    firePropertyChange(IEditorPart.PROP_DIRTY);
  }

  protected boolean isChanged() {
    return changed;
  }

  protected void setChanged(final boolean c) {
    changed = c;
  }

  /**
   * Returns whether "save as" is allowed.
   */
  public boolean isSaveAsAllowed() {
    return true;
  }

  /**
   * Calls the inherited performSave directly, skipping this class's local-file write for string
   * inputs.
   */
  public void overrideSave() {
    super.performSave(false, null);
  }

  /**
   * Saves the document and, for string inputs, also writes it to the local file.
   */
  @Override
  protected void performSave(final boolean overwrite, final IProgressMonitor progressMonitor) {

    // The inherited save runs first; for string inputs the model is then also written to the local
    // file.
    super.performSave(overwrite, progressMonitor);

    if (getEditorInput() instanceof StringEditorInput) {
      StringEditorInput stringInput = (StringEditorInput) getEditorInput();
      IDocument xsltDocument = getDocumentProvider().getDocument(stringInput);
      try {
        writeLocalFile(xsltDocument, stringInput.getLocalFile(), progressMonitor);
      } catch (XMLStreamException e) {
        CommonActivator.logException(e);
      } catch (IOException e) {
        MessageDialog dialog = new MessageDialog(getSite().getShell(),

        CommonMessages.XSLTEditor_save_document_error, XSLTEditorIcon.XSL_EASY_ICON.getImage(), CommonMessages.XSLTEditor_save_document_error
            + CommonMessages.XSLTEditor_nested_error_message + ":\n" + e.getMessage(), MessageDialog.ERROR,
            new String[] {IDialogConstants.OK_LABEL}, 0);

        dialog.open();
      } catch (CoreException e) {
        CommonActivator.logException(e);
      }
    }
  }

  /**
   * Same bypass as overrideSave, but passes the caller's overwrite flag and monitor through.
   */
  protected void superPerformSave(final boolean overwrite, final IProgressMonitor progressMonitor) {
    super.performSave(overwrite, progressMonitor);
  }

  @Override
  protected void performSaveAs(final IProgressMonitor progressMonitor) {

    // Workspace file inputs use the inherited save-as; string inputs are handled below with a
    // workspace save dialog.
    IEditorInput editorInput = getEditorInput();
    // local
    if (editorInput instanceof IFileEditorInput) {
      super.performSaveAs(progressMonitor);
    }
    // remote
    if (editorInput instanceof StringEditorInput) {
      try {
        StringEditorInput stringInput = (StringEditorInput) editorInput;
        SaveAsDialog dialog = new SaveAsDialog(getSite().getShell());

        // use the local file of the active editor as the dialog's original file
        IEditorPart activeEditor = CommonActivator.getActiveWorkbenchWindow().getActivePage().getActiveEditor();
        dialog.setOriginalFile(((StringEditorInput) activeEditor.getEditorInput()).getLocalFile());

        // Cancelling the dialog leaves the input and local file unchanged.
        if (dialog.open() == Window.OK) {
          IPath path = dialog.getResult();

          // The chosen path is workspace-relative and the file may not exist yet; writeLocalFile
          // creates it in that case.
          IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(path);

          IDocument doc = getDocumentProvider().getDocument(editorInput);
          writeLocalFile(doc, file, progressMonitor);

          // set new StringEditorInput
          stringInput.setLocalFile(file);
          // The content is re-read from the newly written file, so the input's string matches what
          // was saved.
          stringInput.setContent(new StringEditorInput(file.getContents(), file).getContent());

          // The editor is given the same input object again so it picks up the new local file
          // and the saved content (the reload reads the input's string) before the base save.
          setInput(stringInput);
          super.performSave(false, progressMonitor);
        }
      } catch (XMLStreamException e) {
        CommonActivator.logException(e);
      } catch (IOException e) {
        MessageDialog dialog = new MessageDialog(getSite().getShell(),
        // setting title, image, message, dialog type, button labels, and default index.
            CommonMessages.XSLTEditor_save_document_error, XSLTEditorIcon.XSL_EASY_ICON.getImage(), CommonMessages.XSLTEditor_save_document_error
                + CommonMessages.XSLTEditor_nested_error_message + ":\n" + e.getMessage(), MessageDialog.ERROR,
            new String[] {IDialogConstants.OK_LABEL}, 0);
        dialog.open();
      } catch (CoreException e) {
        CommonActivator.logException(e);
      }

    }
  }

  /**
   * Writes the content of the XSLT-editor to the storage
   *
   * Save the xsl.source from XSLTDocument to a local file
   */
  protected boolean writeLocalFile(final IDocument xsltDocument, final IFile file, final IProgressMonitor progressMonitor)
      throws UnsupportedEncodingException, CoreException, XMLStreamException, FactoryConfigurationError {

    // get the model inside the XSLTdocument
    Doc rootDoc = (Doc) xsltDocument.getContent();
    // The Doc's own encoding turns the serialized text into bytes; an unsupported name throws
    // UnsupportedEncodingException before the file is touched.
    String encoding = rootDoc.getEncoding();

    StringWriter writer = new StringWriter();
    XMLEventWriter eventWriter = null;
    InputStream stream = null;
    try {
      // Serializes the model as StAX events into an in-memory string; flush ensures every buffered
      // event reaches the writer before it is read.
      eventWriter = XMLOutputFactory.newInstance().createXMLEventWriter(writer);
      rootDoc.write(eventWriter);
      eventWriter.flush();

      // &amp;# -> &#
      String content = writer.toString();
      // The event writer escapes '&', so a character reference such as "&#160;" comes out as
      // "&amp;#160;" and is restored here. This applies to every occurrence, including text that
      // literally contained "&#".
      content = content.replaceAll("&amp;#", "&#");

      stream = new ByteArrayInputStream(content.getBytes(encoding));
      // An existing file has its contents replaced, otherwise it is created; FORCE lets the write
      // proceed even if the workspace is out of sync with the file system.
      if (file.exists()) {
        file.setContents(stream, IFile.FORCE, progressMonitor);
      } else {
        file.create(stream, IFile.FORCE, progressMonitor);
      }
    } finally {
      // Cleanup runs on success and on failure, including when the event writer or stream was
      // never created.
      Utils.closeStream(stream);
      Utils.closeWriter(writer);
      Utils.closeXMLEventWriter(eventWriter);
    }
    // Always true on return; every failure reaches the caller as an exception.
    return true;
  }

}
