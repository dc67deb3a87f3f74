package de.lanritro.xslteditor.core.editors;

import de.lanritro.common.CommonActivator;
import de.lanritro.common.document.IDocument;
import de.lanritro.common.document.IDocumentProvider;
import de.lanritro.common.editor.GraphicalEditor;
import de.lanritro.common.lang.CommonMessages;
import de.lanritro.common.viewer.IGraphicalViewer;
import de.lanritro.xslteditor.core.XslTextBridge;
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
import de.lanritro.xslteditor.core.model.xslt.Variable;
import de.lanritro.xslteditor.core.model.xslt.XSLTDocument;
import de.lanritro.xslteditor.core.model.xslt.XslElement;
import de.lanritro.xslteditor.core.ui.lineviewer.LineViewer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.dom4j.DocumentException;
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
 * Graphical XSLT editor that can jump to problem markers. It counts as dirty when it is flagged as
 * changed, when the document provider can save, or when the top undo operation differs from the
 * one recorded at the last save.
 */
public class XSLTEditor extends GraphicalEditor implements IGotoMarker {

	public static IWorkbenchPartSite workbenchSite;
	private IUndoableOperation snaphotOperation = null;
	IUndoContext undoContext;
	public LineViewer lineViewer;
	private boolean changed = false;
	/**
	 * Node-kind flags for gotoMarker(String, int, String). Only TEXT and NAMESPACE narrow the
	 * selection there.
	 */
	public static final int ELEMENT = 0;
	public static final int ATTRIBUTE = 1;
	public static final int TEXT = 2;
	public static final int PROCESSING_INSTRUCTION = 3;
	public static final int COMMENT = 4;
	public static final int IGNORED_NODE = 6;
	public static final int NAMESPACE = 7;

	public XSLTEditor() {
		// String inputs are read from their storage, and their local file becomes the document
		// resource. Other inputs go to the default provider.
		setDocumentProvider(new XSLTDocumentProvider() {
			@Override
			protected XSLTDocument createDocument(Object element)
					throws CoreException {
				if (element instanceof StringEditorInput) {
					XSLTDocument document = createEmptyDocument();
					IStorageEditorInput storageInput = (IStorageEditorInput) element;
					document.resource = ((StringEditorInput) element)
							.getLocalFile();
					// The document is set up only when its content loaded. If the file URL is
					// malformed, it is returned without setup.
					if (setDocumentContent(document, storageInput, null)) {
						setupDocument(element, document);
					}
					return document;
				} else {
					return super.createDocument(element);
				}
			}

			@Override
			protected boolean setDocumentContent(IDocument document,
					IEditorInput editorInput, String encoding)
					throws CoreException {
				IProgressMonitor monitor = getProgressMonitor();
				if (editorInput instanceof StringEditorInput) {
					monitor.beginTask(
							CommonMessages.XSLTEditor_load_xslt, -1);
					StringEditorInput input = (StringEditorInput) editorInput;

					IFile localFile = input.getLocalFile();
					IStorage storage = ((IStorageEditorInput) editorInput)
							.getStorage();

					try {
						// editorInputUrl is only updated when the input has a local file.
						if (localFile != null) {
							editorInputUrl = localFile.getLocationURI()
									.toURL();
						}

						setDocumentContent(document, storage.getContents(),
								encoding);
						monitor.done();
						return true;
					} catch (MalformedURLException e) {
						CommonActivator.logException(e);
						return false;
					}
				} else {
					return super.setDocumentContent(document, editorInput,
							encoding);
				}
			}
		});
	}

	public void close(final boolean save) {
		// Sanity checking is switched off before the close is queued. The close runs later on the
		// UI thread, after the current event has been handled.
		enableSanityChecking(false);
		Display display = getSite().getShell().getDisplay();
		display.asyncExec(new Runnable() {
			public void run() {
				getSite().getPage().closeEditor(XSLTEditor.this, save);
			}
		});
	}

	protected IGraphicalViewer createGraphicalViewer(Composite parent) {
		lineViewer = new LineViewer(parent);
		return lineViewer;
	}

	public void dispose() {
	}

	@Override
	public void doSaveAs() {
		super.doSaveAs();
		// Clears this editor's undo history. The undo top and the snapshot both become null, so
		// the undo comparison in isDirty reports clean.
		getOperationHistory().dispose(undoContext, true, true, false);
		snaphotOperation = null;
	}

	protected void editorSaved() {
		// The undo operation on top at save time becomes the clean reference for isDirty.
		snaphotOperation = getOperationHistory().getUndoOperation(undoContext);
		firePropertyChange(PROP_DIRTY);
	}

	public void forceEditorInput(IEditorInput input) {
		setInput(input);
	}

	public IOperationHistory getOperationHistory() {
		return PlatformUI.getWorkbench().getOperationSupport()
				.getOperationHistory();
	}

	public IUndoContext getUndoContext() {
		return undoContext;
	}

	/**
	 * The marker's "location" attribute is read as an XPath into the XSLT document.
	 */
	public void gotoMarker(IMarker marker) {
		try {
			XEXPath xeXPath = new XEXPath(
					marker.getAttribute("location").toString(), false);
			Doc xsltDoc = ((XSLTDocument) getDocumentProvider().getDocument(
					getEditorInput())).getDoc();
			// A document without a root has nothing to select, and the namespace context needs the
			// root.
			if (xsltDoc.getRootElement() == null) {
				return;
			}
			xeXPath.setNamespaceContext(new NamespaceContext(xsltDoc
					.getRootElement()));
			XslElement element = (XslElement) xeXPath.selectSingleNode(xsltDoc);
			if (element != null) {
				lineViewer.targetViewer
						.setSelection(new StructuredSelection(element));
				lineViewer.targetViewer.getTree().setFocus();

				// An error marker is deleted once the element has XPaths. A warning marker also
				// needs matched nodes and must not be on a Variable. Otherwise the edit action
				// opens.
				if (marker.getAttribute(IMarker.SEVERITY).equals(
						IMarker.SEVERITY_ERROR)
						&& !element.getXPaths().isEmpty()) {
					marker.delete();
				} else if (marker.getAttribute(IMarker.SEVERITY).equals(
						IMarker.SEVERITY_WARNING)
						&& !element.getXPaths().isEmpty()
						&& element.getCurrentNodeList().size() > 0
						&& !(element instanceof Variable)) {
					marker.delete();
				} else {
					new EditAD().run(null);
				}
			}
		} catch (JaxenException | CoreException e) {
			CommonActivator.logException(e);
		}
	}

	// TODO: Marker mit Attribut Objekt (IXSLTEditor, XPath, Subelement)
	// erweitern
	@SuppressWarnings("unchecked")
	public void gotoMarker(String xpath, int flag, String optionalName)
			throws JaxenException {

		XEXPath xeXPath = new XEXPath(xpath, false);

		Doc xsltDoc = ((XSLTDocument) getDocumentProvider().getDocument(
				getEditorInput())).getDoc();

		if (xsltDoc.getRootElement() == null) {
			return;
		}

		xeXPath.setNamespaceContext(new NamespaceContext(xsltDoc
				.getRootElement()));
		Object element = xeXPath.selectSingleNode(xsltDoc);

		// narrow the selection to the matching text child or namespace, if any
		searchNode: {
			// Internal attributes are not selected themselves. Their owning element is selected
			// instead.
			if (element instanceof Attribute) {
				boolean isInternalAttribute = ((Element) ((Attribute) element)
						.getParent()).isInternalAttribute((Attribute) element);
				if (isInternalAttribute) {
					element = ((Attribute) element).getParent();
				}
			} else if (element instanceof Element) {
				// The first text child whose text equals optionalName is selected. If none
				// matches, the element stays selected.
				if (flag == TEXT) {
					List<Node> children = ((Element) element).getChildren();
					for (Node node : children) {
						if (node instanceof Text) {
							String txt = ((Text) node).getText();
							if (txt.equals(optionalName)) {
								element = node;
								break;
							}
						}
					}
				} else if (flag == NAMESPACE) {
					List<Namespace> namespaces = ((Element) element)
							.getNamespaces();
					for (Namespace namespace : namespaces) {
						String name = namespace.getUri();
						if (name.equals(optionalName)) {
							element = namespace;
							break searchNode;
						}
					}
				}
			}
		}

		if (element != null) {
			lineViewer.targetViewer
					.setSelection(new StructuredSelection(element));
		}
		// Focus moves to the tree even when nothing was found.
		lineViewer.targetViewer.getTree().setFocus();
	}

	public void init(IEditorSite site, IEditorInput input)
			throws PartInitException {
		super.init(site, input);
		initUndoSupport();
		setSite(site);
		// Only the last "/" segment is shown. For example, "a/b/c.xsl" gives "c.xsl", and a name
		// without "/" is used whole.
		String[] inputNameSegments = input.getName().split("/");
		setPartName(inputNameSegments[inputNameSegments.length - 1]);

		setTitleToolTip(input.getToolTipText());
		// Shared by all instances, so it holds the site of the most recently initialised editor.
		workbenchSite = getSite();
	}

	/**
	 * Creates the undo context of this editor and refreshes the dirty state
	 * whenever an operation in this context is added, undone or redone.
	 */
	private void initUndoSupport() {

		// Binds undo operations to this editor instance, so other editors' operations can be told
		// apart.
		undoContext = new ObjectUndoContext(this);

		getOperationHistory().addOperationHistoryListener(
				new IOperationHistoryListener() {
					public void historyNotification(OperationHistoryEvent event) {
						// Operations of other editors, and removed operations, do not change this
						// editor's dirty state.
						if (!event.getOperation().hasContext(undoContext)) {
							return;
						}
						if (event.getEventType() == OperationHistoryEvent.OPERATION_REMOVED) {
							return;
						}

						switch (event.getEventType()) {
						case OperationHistoryEvent.OPERATION_ADDED:
						case OperationHistoryEvent.REDONE:
						case OperationHistoryEvent.UNDONE:
							firePropertyChange(IEditorPart.PROP_DIRTY);
							break;

						default:
							break;
						}
					}
				});
	}

	@Override
	public boolean isDirty() {
		if (changed) {
			return true;
		}
		IDocumentProvider p = getDocumentProvider();
		boolean abstractdirty = p == null ? false : p
				.canSaveDocument(getEditorInput());
		// Example: a save records operation A. Undoing A leaves a different top, so the editor is
		// dirty. Redoing A restores A, so it is clean again.
		boolean superdirty = (snaphotOperation != getOperationHistory()
				.getUndoOperation(undoContext));
		if (!superdirty && !abstractdirty) {
			return false;
		}
		return true;
	}

	public boolean isSaveAsAllowed() {
		return true;
	}

	public void markDirty() {
		changed = true;
		firePropertyChange(PROP_DIRTY);
	}

	public void markSaved() {
		changed = false;
		firePropertyChange(PROP_DIRTY);
	}

	/**
	 * Runs only the inherited save, without writing a string input's local file.
	 */
	public void overrideSave() {
		super.performSave(false, null);
	}

	protected void performSave(boolean overwrite,
			IProgressMonitor progressMonitor) {
		super.performSave(overwrite, progressMonitor);

		// For string inputs, the content is also written to the local file. I/O failures are shown
		// to the user, and other failures are only logged.
		if (getEditorInput() instanceof StringEditorInput) {
			StringEditorInput editorInput = (StringEditorInput) getEditorInput();
			IDocument document = getDocumentProvider().getDocument(editorInput);
			try {
				writeLocalFile(document, editorInput.getLocalFile(),
						progressMonitor);
			} catch (XMLStreamException | DocumentException | CoreException e1) {
				CommonActivator.logException(e1);
			} catch (IOException e) {
				MessageDialog dialog = new MessageDialog(
						getSite().getShell(),
						CommonMessages.XSLTEditor_save_document_error,
						XSLTEditorIcon.XSL_EASY_ICON.getImage(),
						CommonMessages.XSLTEditor_save_document_error
								+ CommonMessages.XSLTEditor_nested_error_message
								+ ":\n" + e.getMessage(), //$NON-NLS-1$
						MessageDialog.ERROR, new String[] { IDialogConstants.OK_LABEL }, 0);
				dialog.open();
			}
		}
	}

	/**
	 * File inputs use the inherited Save As. String inputs pick a workspace file, write it, switch
	 * the input to it, and then save.
	 */
	protected void performSaveAs(IProgressMonitor monitor) {
		IEditorInput editorInput = getEditorInput();
		if (editorInput instanceof IFileEditorInput) {
			super.performSaveAs(monitor);
		}
		if (editorInput instanceof StringEditorInput) {
			try {
				StringEditorInput stringInput = (StringEditorInput) editorInput;
				SaveAsDialog dialog = new SaveAsDialog(getSite().getShell());
				IEditorPart activeEditor = CommonActivator
						.getActiveWorkbenchWindow().getActivePage()
						.getActiveEditor();
				IEditorInput activeEditorInput = activeEditor.getEditorInput();
				StringEditorInput activeStringEditorInput = (StringEditorInput) activeEditorInput;
				// The dialog starts at the local file of the active editor's input.
				dialog.setOriginalFile(activeStringEditorInput.getLocalFile());
				if (dialog.open() == Window.OK) {
					IPath result = dialog.getResult();
					IFile file = ResourcesPlugin.getWorkspace().getRoot()
							.getFile(result);
					IDocument document = getDocumentProvider().getDocument(
							editorInput);
					writeLocalFile(document, file, monitor);
					stringInput.setLocalFile(file);
					setInput(stringInput);
					super.performSave(false, monitor);
				}
			} catch (XMLStreamException | CoreException | DocumentException e1) {
				CommonActivator.logException(e1);
			} catch (IOException e) {
				MessageDialog dialog = new MessageDialog(
						getSite().getShell(),
						CommonMessages.XSLTEditor_save_document_error,
						XSLTEditorIcon.XSL_EASY_ICON.getImage(),
						CommonMessages.XSLTEditor_save_document_error
								+ CommonMessages.XSLTEditor_nested_error_message
								+ ":\n" + e.getMessage(), //$NON-NLS-1$
						MessageDialog.ERROR,
						new String[] { IDialogConstants.OK_LABEL }, 0);
				dialog.open();
			}
		}
	}

	protected void setChanged(boolean isChanged) {
		changed = isChanged;
	}

	public boolean isChanged() {
		return changed;
	}

	/**
	 * Serialises the Doc as text in its own declared encoding. FORCE writes even when the file is
	 * out of sync with the file system. A null file writes nothing but still returns true.
	 */
	protected boolean writeLocalFile(IDocument document,
			final IFile localFile, IProgressMonitor monitor)
			throws CoreException, XMLStreamException, DocumentException, IOException {
		Doc content = (Doc) document.getContent();
		String encoding = content.getEncoding();
		String contentString = new XslTextBridge().extractText(content);
		try (InputStream is = new ByteArrayInputStream(contentString
				.getBytes(encoding))) {
			if (localFile != null) {
				if (localFile.exists()) {
					localFile.setContents(is, IFile.FORCE, monitor);
				} else {
					localFile.create(is, IFile.FORCE, monitor);
				}
			}
		}
		return true;
	}
}
