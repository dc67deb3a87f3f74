package de.lanritro.xslteditor.core.editors;

import de.lanritro.common.CommonActivator;
import de.lanritro.common.Utils;
import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Comment;
import de.lanritro.xslteditor.core.model.xml.Document;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.IgnoredNode;
import de.lanritro.xslteditor.core.model.xml.Namespace;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xml.ProcessingInstruction;
import de.lanritro.xslteditor.core.model.xml.Text;
import de.lanritro.xslteditor.core.model.xslt.Doc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.apache.xpath.XPathAPI;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextSelection;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.contexts.IContextActivation;
import org.eclipse.ui.contexts.IContextService;
import org.eclipse.ui.dialogs.SaveAsDialog;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.wst.sse.core.internal.provisional.IStructuredModel;
import org.eclipse.wst.sse.core.internal.provisional.IndexedRegion;
import org.eclipse.wst.sse.core.internal.text.JobSafeStructuredDocument;
import org.eclipse.wst.sse.ui.StructuredTextEditor;
import org.eclipse.wst.sse.ui.internal.StructuredTextViewer;
import org.eclipse.wst.xml.core.internal.document.AttrImpl;
import org.eclipse.wst.xml.core.internal.document.CommentImpl;
import org.eclipse.wst.xml.core.internal.document.DOMModelImpl;
import org.eclipse.wst.xml.core.internal.document.DocumentImpl;
import org.eclipse.wst.xml.core.internal.document.ElementImpl;
import org.eclipse.wst.xml.core.internal.document.NodeImpl;
import org.eclipse.wst.xml.core.internal.document.ProcessingInstructionImpl;
import org.eclipse.wst.xml.core.internal.document.TextImpl;
import org.eclipse.wst.xml.core.internal.provisional.document.IDOMDocument;
import org.eclipse.wst.xml.ui.internal.tabletree.XMLEditorMessages;
import org.jaxen.JaxenException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@SuppressWarnings("deprecation")
public class XSLTEditorMultiPage extends MultiPageEditorPart {
	
	public static final String ID = "de.lanritro.xslteditor.core.XSLTEditorMultiPage";
	public static final String NAME = "XSL Editor";

	protected boolean changed = false;
	protected StringEditorInput internalEditorInput;
	
	//the index number of the internal XSLTEditor
	public static int XSLTEDITOR_INDEX;
	//the index number of the internal StructedTextEditor
	public static int XMLEDITOR_INDEX;
	
	private final String AND = " and ";
	private final String COMMENT_XPATH = "comment()";
	/**
	 * Like POSITION_XPATH and P_I_XPATH, this opens a quote or parenthesis that the caller closes
	 * after appending the value. It tests the namespaces in scope, so an element declaring several
	 * namespaces passes one test for each.
	 */
	private final String NAMESPACE_URI = "namespace::*='";
	private final String P_I_XPATH = "processing-instruction('";
	/**
	 * Followed by the number and "']", giving for example "[position()='3']". XPath converts the
	 * string to a number for the comparison.
	 */
	private final String POSITION_XPATH = "position()='";
	private final String XMLNS_PREFIX = "xmlns:";
	
	public class StructuredTextEditorEx extends StructuredTextEditor {

		@Override
		protected StructuredTextViewer createStructedTextViewer(
				Composite parent, IVerticalRuler verticalRuler, int styles) {
			// intercepts some operations to reformat the document
			return new StructuredTextViewer(parent, verticalRuler,
					getOverviewRuler(), isOverviewRulerVisible(), styles) {
				public void doOperation(int operation) {
					switch (operation) {
					// The format operations are taken away from the viewer: when the source page is
					// active it is reformatted, and the editor is marked dirty in every case, even
					// if the text did not change.
					case FORMAT_DOCUMENT:
						if (getActiveEditor() instanceof StructuredTextEditor)
							doFormat((StructuredTextEditor) getActiveEditor());
						markDirty();
						break;
					case FORMAT_ACTIVE_ELEMENTS:
						if (getActiveEditor() instanceof StructuredTextEditor)
							doFormat((StructuredTextEditor) getActiveEditor());
						markDirty();
						break;
					// All other operations keep the viewer's default behaviour.
					default:
						super.doOperation(operation);
					}
				}
			};
		}

		/**
		 * override save method for xml-editor
		 */
		public void overrideSave() {
			// Calls the inherited save directly and skips writeLocalFile. markSaved relies on this
			// so that clearing the dirty state does not write the file and run markSaved again.
			super.doSave(null);
		}
		
		@Override
		public void doSave(IProgressMonitor monitor) {
			// The editor's own save runs first, then the current document text is written to the
			// local file.
			super.doSave(monitor);
			StringEditorInput editorInput = (StringEditorInput) getEditorInput();
			IFile localFile = editorInput.getLocalFile();
			
			try {
				writeLocalFile(localFile, monitor);
			} catch (IOException e) {
				// Write errors are shown to the user; CoreException is only logged.
				CommonActivator.openError(getSite().getShell(), CommonMessages.XSLTEditorMultiPage_save_document_error,
						CommonMessages.XSLTEditorMultiPage_save_document_error_dot +
						CommonMessages.XSLTEditorMultiPage_nested_error_message + ":\n" + e.getMessage());
			} catch (CoreException e) {
				CommonActivator.logException(e);
			}
		}
		
		@Override
		public void doSaveAs() {
			try {
				StringEditorInput stringInput = (StringEditorInput) getEditorInput();
				SaveAsDialog dialog = new SaveAsDialog(getSite().getShell());
				dialog.setOriginalFile(stringInput.getLocalFile());
				// Cancelling the dialog leaves the file and the input unchanged.
				if (dialog.open() == Window.OK) {
					IPath result = dialog.getResult();
					IFile localFile = ResourcesPlugin.getWorkspace().getRoot().getFile(result);
					writeLocalFile(localFile, null);
			        // The new file and its saved content are stored in the existing input before it
			        // is set again, so both pages reload them and later saves go to the new file.
			        stringInput.setLocalFile(localFile);
			        stringInput.setContent(new StringEditorInput(localFile.getContents(), localFile).getContent());
			        setInput(stringInput);
			     }
				
			} catch (IOException e) {
				CommonActivator.openError(getSite().getShell(), CommonMessages.XSLTEditorMultiPage_save_document_error,
						CommonMessages.XSLTEditorMultiPage_save_document_error_dot +
						CommonMessages.XSLTEditorMultiPage_nested_error_message + ":\n" + e.getMessage());
			} catch (CoreException e) {
				CommonActivator.logException(e);
			}
		}

		/**
		 * writes the local file
		 * @param localFile
		 * @param monitor
		 * @throws CoreException
		 * @throws IOException
		 */
		private void writeLocalFile(IFile localFile, IProgressMonitor monitor) throws CoreException, IOException {
			boolean successful = false;
			String encoding = null;
			InputStream is = null;
			
			IDocument document = getDocumentProvider().getDocument(getEditorInput());
			String content = document.get();
			try {
				// The encoding comes from the XML declaration. When parsing fails the error is
				// only logged, and the bytes below are UTF-8, as for XML without a declaration.
				org.dom4j.Document doc = DocumentHelper.parseText(content);
				encoding = doc.getXMLEncoding();
			} catch (DocumentException e) {
				CommonActivator.logException(e);
			}
			try {
				if (encoding != null)
					is = new ByteArrayInputStream(content.getBytes(encoding));
				else
					is = new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8));
				
				// FORCE writes even if the workspace resource is out of sync with the file system.
				// An existing file is overwritten, otherwise it is created.
				if (localFile.exists())
			        localFile.setContents(is, IResource.FORCE, monitor);
			      else 
			        localFile.create(is, IResource.FORCE, monitor);
				successful = true;
			}
			finally {
				Utils.closeStream(is);
				// The editors are marked saved only after the write succeeded. Any exception still
				// propagates after the stream is closed.
				if (successful) {
					/* the file is now synchronized, so mark the editors as saved. */
					markSaved();
				}
			}
		}
	}
	
	
	/**
	 * Creates the multi-page editor.
	 */
	public XSLTEditorMultiPage() {
		super();
	}
	
	/**
	 * The page indices are static fields, so the values written here apply to every instance of
	 * this editor. addPage must run before setPageText, because a page index must exist before it
	 * can be labelled.
	 */
	protected void addPages(boolean shouldShowSourceFirst, XSLTEditor xslEditor,
			StructuredTextEditor xmlEditor, IEditorInput input)
			throws PartInitException {
		if (shouldShowSourceFirst) {
			XMLEDITOR_INDEX = 0;
			XSLTEDITOR_INDEX = 1;
			addPage(XMLEDITOR_INDEX, xmlEditor, input);
			addPage(XSLTEDITOR_INDEX, xslEditor, input);
			setPageText(XSLTEDITOR_INDEX, XMLEditorMessages.XMLTableTreeViewer_0);
			setPageText(XMLEDITOR_INDEX, XMLEditorMessages.XMLMultiPageEditorPart_0);
		} else {
			XSLTEDITOR_INDEX = 0;
			XMLEDITOR_INDEX = 1;
			addPage(XSLTEDITOR_INDEX, xslEditor, input);
			addPage(XMLEDITOR_INDEX, xmlEditor, input);
			setPageText(XSLTEDITOR_INDEX, XMLEditorMessages.XMLTableTreeViewer_0);
			setPageText(XMLEDITOR_INDEX, XMLEditorMessages.XMLMultiPageEditorPart_0);
		}
	}

	
	
	/**
	 * Closes this multi-page editor asynchronously.
	 */
	public void close(final boolean save) {
		// Closing is posted to the UI thread and runs after the current event has been handled.
		getSite().getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				getSite().getPage().closeEditor(XSLTEditorMultiPage.this, save);
			}
		});
	}

	protected void setInternalEditorInput(StringEditorInput internalInput) {
		internalEditorInput = internalInput;
	}
	
	protected void createPages() {
		try {
			StructuredTextEditor xmlEditor = new StructuredTextEditorEx();
			IEditorInput input = getEditorInput();
			// A workspace file is read into a StringEditorInput that keeps the IFile. Both pages
			// share this input, and the cast below requires it.
			if (input instanceof FileEditorInput) {
				input = new StringEditorInput(((FileEditorInput) input).getURI().toURL().openStream(), ((FileEditorInput) input).getFile());
			}
			internalEditorInput = (StringEditorInput) input;
			XSLTEditor xsleditor = new XSLTEditor();
			// false puts the design page at index 0 and the source page at index 1.
			addPages(false, xsleditor, xmlEditor, input);
			setInput(input);
			CommonActivator.helpSystem.setHelp(xmlEditor.getTextViewer().getTextWidget(), "de.lanritro.xe.help.help_XSLTEditor");
		} catch (PartInitException e) {
			CommonActivator.logException(e);
		} catch (MalformedURLException e) {
			CommonActivator.logException(e);
		} catch (IOException e) {
			CommonActivator.logException(e);
		}
	}
	
	/*
	 * Compares the name and the attributes quantity and name/value pair of two elements.
	 * 
	 * @param el1 the first element
	 * @param el2 the second element
	 */
	private boolean compareElementNodeNameAndAttributes(Element el1, Element el2) {
		//get the tag name
		String el1Name = el1.getFullFace();
		String el2Name = el2.getFullFace();

		if (!el1Name.equals(el2Name))
			return false;

		//get attributes
		List<Attribute> el1Attributes = el1.getAttributes();
		List<Attribute> el2Attributes = el2.getAttributes();

		//the first element may not have more attributes than the second
		if (el1Attributes.size() > el2Attributes.size()) 
			return false;

		// For each attribute of el1, the inner loop returns false once it reaches the last
		// attribute of el2 without a match.
		for (int i = 0;i<el1Attributes.size(); i++) {
			Attribute el1Attr = el1Attributes.get(i);
			String el1AttrName  = el1Attr.getFullFace();
			String el1AttrValue = el1Attr.getValue();
			for (int j = 0;j<el2Attributes.size(); j++) {
				boolean match = false;
				Attribute el2Attr = el2Attributes.get(j);
				String el2AttrName = el2Attr.getFullFace();
				String el2AttrValue = el2Attr.getValue();
				if (el1AttrName.equals(el2AttrName) && el1AttrValue.equals(el2AttrValue)) {
					match = true;
					break;
				} else {
					if ((j == el2Attributes.size()-1) && !match)
						return false;
				}
			}
		}
		return true;
	}
	
	
	/*
	 * Compares the name and the attributes quantity and name/value pair of two elements.
	 * 
	 * @param el1 the first element
	 * @param el2 the second element
	 */
	private boolean compareElementNodeNameAndAttributes(ElementImpl el1, ElementImpl el2) {
		//get the tag name
		String el1Name = el1.getTagName();
		String el2Name = el2.getTagName();

		if (!el1Name.equals(el2Name))
			return false;

		//get attributes and compare them
		NamedNodeMap el1Attributes = el1.getAttributes();
		NamedNodeMap el2Attributes = el2.getAttributes();

		//the first element may not have more attributes than the second
		if (el1Attributes.getLength()>el2Attributes.getLength()) 
			return false;
		
		// Attribute order does not matter. Each attribute of el1 is searched across all of el2.
		for (int i = 0; i<el1Attributes.getLength(); i++) {
			AttrImpl el1Attr = (AttrImpl) el1Attributes.item(i);
			String el1AttrName  = el1Attr.getName();
			String el1AttrValue = el1Attr.getValue();
			for (int j=0; j<el2Attributes.getLength(); j++) {
				boolean match = false;
				AttrImpl el2Attr = (AttrImpl) el2Attributes.item(j);
				String el2AttrName = el2Attr.getName();
				String el2AttrValue = el2Attr.getValue();
				if (el1AttrName.equals(el2AttrName) && el1AttrValue.equals(el2AttrValue)) {
					match = true;
					break;
				} else {
					if ((j == el2Attributes.getLength()-1) && !match)
						return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Compares the name of two processing instructions.
	 * 
	 * @param pi1 the first processing instruction
	 * @param pi2 the second processing instruction
	 * @return whether the processing instructions' names match
	 */
	private boolean compareProcessingInstruction(ProcessingInstruction pi1, ProcessingInstruction pi2) {
		//get the target name
		String pi1Name = pi1.getTarget();
		String pi2Name = pi2.getTarget();
		//compare the names
		return pi1Name.equals(pi2Name);
	}
	
	
	/**
	 * Compares the name of two processing instructions.
	 * 
	 * @param pi1 the first processing instruction
	 * @param pi2 the second processing instruction
	 * @return whether the processing instructions' names match
	 */
	private boolean compareProcessingInstruction(ProcessingInstructionImpl pi1, ProcessingInstructionImpl pi2) {
		//get the target name
		String pi1Name = pi1.getTarget();
		String pi2Name = pi2.getTarget();
		//compare the names
		return pi1Name.equals(pi2Name);
	}
	
	/**
	 * Formats the content of the given xml editor.
	 * @param xmlEditor
	 */
	protected void doFormat(StructuredTextEditor xmlEditor) {
		StringEditorInput editorInput = (StringEditorInput)xmlEditor.getEditorInput();
		String originalContent = xmlEditor.getDocumentProvider().getDocument(
				xmlEditor.getEditorInput()).get();
		// Character references are turned into literal text before formatting so the parse and
		// serialize round trip cannot resolve or rewrite them. For example "&#169;" becomes
		// "&amp;#169;", is read as the text "&#169;", is written back as "&amp;#169;", and is
		// restored to "&#169;" below. Escaped ampersands are escaped once more first, so text that
		// already read "&amp;#169;" comes back as it was.
		originalContent = originalContent.replaceAll("&amp;", "&amp;amp;").replaceAll("&#", "&amp;#");
		// The pointer path is computed before the text is replaced, because it reads the caret
		// offset and the model regions of the current text.
		Object[] result = handleSetPointer(xmlEditor);
		String prettyPrinted = format(originalContent);
		String formattedContent = prettyPrinted==null ? originalContent : prettyPrinted;
		formattedContent = formattedContent.replaceAll("&amp;#", "&#").replaceAll("&amp;amp;", "&amp;");
		// The original is unescaped as well, so the comparison below sees both texts in the same
		// form.
		originalContent = originalContent.replaceAll("&amp;#", "&#").replaceAll("&amp;amp;", "&amp;");
		editorInput.setContent(formattedContent);
		IDocument docu = xmlEditor.getDocumentProvider().getDocument(editorInput);
		// The document is replaced only when formatting changed something; otherwise the text and
		// the caret stay as they are.
		if (!originalContent.equals(formattedContent)) {
			((JobSafeStructuredDocument) docu).setText(null, formattedContent);
			if (result != null)
				handleSetPointer(xmlEditor, (String)result[1], (Integer)result[2], (NodeImpl)result[3], (String)result[4]);
			else
				xmlEditor.getSelectionProvider().setSelection(new TextSelection(formattedContent.length(), 0));
		}
	}

	/*
	 * Handles the pointer. If the user changes from TABLE TREE editor or design editor to the SSE
	 * editor, the pointer needs to stay where it was so that the positions remains the same.
	 * 
	 * @param previousEditor the TABLE TREE/design editor
	 * @param nextEditor the SSE editor
	 */
	protected void handleSetPointer(XSLTEditor previousEditor, StructuredTextEditor nextEditor) {

		//get pointer selection from the TT editor
		TreeSelection selection = (TreeSelection) previousEditor
				.lineViewer.targetViewer
				.getSelection();
		
		Node firstElement = (Node) selection.getFirstElement();
		List<String> pathContainer = new ArrayList<String>();
		String name = "";

		// A null selection or the document node itself leaves the source caret where it is.
		if ((firstElement != null) && !(firstElement instanceof Document)) {
			/*
			 * 0 = element
			 * 1 = attribute
			 * 2 = text
			 * 3 = processing instruction
			 * 4 = comment
			 * 6 = ignored node
			 * 7 = namespaces in attributes
			 */
			int flag = XSLTEditor.ELEMENT;
			String attributeString = "";
			ProcessingInstruction pi = null;
			Comment co = null;
			if (firstElement instanceof Attribute) {
				name = ((Attribute) firstElement).getName().getLocalPart();
				firstElement = firstElement.getParent();
				flag = XSLTEditor.ATTRIBUTE;
			}
			else if (firstElement instanceof Text) {
				firstElement = firstElement.getParent();
				flag = XSLTEditor.TEXT;
			}
			else if (firstElement instanceof Comment) {
				co = (Comment)firstElement;
				firstElement = firstElement.getParent();
				flag = XSLTEditor.COMMENT;
			}
			else if (firstElement instanceof Namespace) {
				name = new StringBuilder(XMLNS_PREFIX).append(((Namespace) firstElement).getPrefix()).toString();
				firstElement = firstElement.getParent();
				flag = XSLTEditor.NAMESPACE;
			} 
			else if (firstElement instanceof IgnoredNode){
				firstElement = firstElement.getParent();
				flag = XSLTEditor.IGNORED_NODE;
			}
			else if (firstElement instanceof ProcessingInstruction) {
				pi = (ProcessingInstruction) firstElement;
				firstElement = firstElement.getParent();
				flag = XSLTEditor.PROCESSING_INSTRUCTION;
			}
			String xPathString = "";
			//processing instruction
			if ((firstElement instanceof Document) && (flag == XSLTEditor.PROCESSING_INSTRUCTION) && (pi != null)) {
				Node parentNode = pi.getParent();
				List<Node> siblings = parentNode.getChildren();
				List<ProcessingInstruction> piSiblings = new ArrayList<ProcessingInstruction>();
				for (int i = 0; i < siblings.size(); i++) {
					Node sibling = siblings.get(i);
					if (sibling instanceof ProcessingInstruction) {
						boolean identic = compareProcessingInstruction(pi, (ProcessingInstruction) sibling);
						if (identic) {
							piSiblings.add((ProcessingInstruction) sibling);
						}
					}
				}
				// Position counts only processing instructions with the same target. For example
				// the second <?foo?> under a parent gives
				// "processing-instruction('foo')[position()='2']".
				int position = piSiblings.lastIndexOf(pi)+1;
				xPathString = new StringBuilder(P_I_XPATH).append(pi.getTarget()).append("')[")
						.append(POSITION_XPATH).
						append(position).append("']").toString();

			//comments 	
			} else if ((firstElement instanceof Document) && (flag == XSLTEditor.COMMENT) && (co != null)) {
				Node parentNode = co.getParent();
				List<Node> siblings = parentNode.getChildren();
				List<Comment> commentSiblings = new ArrayList<Comment>();
				
				for (int i = 0; i < siblings.size(); i++) {
					Node sibling = siblings.get(i);
					if (sibling instanceof Comment) {
						// Comments are grouped by identical text when counting the position.
						boolean identic = (co.getText().equals(((Comment) sibling).getText()));
						if (identic) {
							commentSiblings.add((Comment) sibling);
						}
					}
				}
				int position = commentSiblings.lastIndexOf(co)+1;
				xPathString = new StringBuilder(COMMENT_XPATH)
						.append("[").append(POSITION_XPATH).
						append(position).append("']").toString();
			}
			if (firstElement instanceof Element) {
				//if a processing instruction was selected get it and its siblings
				if ((flag == XSLTEditor.PROCESSING_INSTRUCTION) && (pi != null)) {
					List<Node> siblings = pi.getParent().getChildren();
					List<ProcessingInstruction> piSiblings = new ArrayList<ProcessingInstruction>();
					for (int i = 0; i < siblings.size(); i++) {
						Node sibling = siblings.get(i);
						if (sibling instanceof ProcessingInstruction) {
							ProcessingInstruction s = (ProcessingInstruction)sibling;
							boolean identic = compareProcessingInstruction(pi, s);
							if (identic) {
								piSiblings.add(s);
							}
						}
					}
					int position = piSiblings.lastIndexOf(pi)+1;
					String positionString = new StringBuilder("[").append(POSITION_XPATH)
							.append(position).append("']").toString();
					pathContainer.add(new StringBuilder(P_I_XPATH).append(pi.getTarget()).append("')").append(positionString).toString());
				} else if ((flag == XSLTEditor.COMMENT) && (co != null)) {
					List<Node> siblings = co.getParent().getChildren();
					List<Comment> coSiblings = new ArrayList<Comment>();
					for (int i = 0; i < siblings.size(); i++) {
						Node sibling = siblings.get(i);
						if (sibling instanceof Comment) {
							Comment s = (Comment)sibling;
							boolean identic = co.getText().equals(co.getText());
							if (identic) {
								coSiblings.add(s);
							}
						}
					}
					int position = coSiblings.lastIndexOf(co)+1;
					String positionString = new StringBuilder("[").append(POSITION_XPATH).
							append(position).append("']").toString();
					pathContainer.add(new StringBuilder(COMMENT_XPATH).append(positionString).toString());
				}
				
				//get the selected element's attributes
				List<Attribute> attributes = ((Element) firstElement).getAttributes();
				List<Namespace> namespaces = ((Element) firstElement).getNamespaces();
				if (attributes != null)
					for (Attribute att :attributes) {
						String attributePair = new StringBuilder("@").append(att.getFullFace()).
								toString();
						if (!attributeString.isEmpty()) {
							attributeString = new StringBuilder(attributeString).append(AND).append(attributePair).toString();
						} else {
							attributeString = attributePair;
						}
					}
				if (namespaces != null)
					for (Namespace ns :namespaces) {
						// Each namespace declared on the element becomes a namespace::* test,
						// joined with " and " to the attribute tests.
						String namespaceString = new StringBuilder(NAMESPACE_URI).append(ns.getUri()).append("'").
								toString();
						if (!attributeString.isEmpty()) {
							attributeString = new StringBuilder(attributeString).append(AND).append(namespaceString).toString();
						} else {
							attributeString = namespaceString;
						}
					}

				List<Node> siblings = firstElement.getParent().getChildren();
				List<Element> elSiblings = new ArrayList<Element>();
				for (int i = 0; i < siblings.size(); i++) {
					Node sibling = siblings.get(i);
					if (sibling instanceof Element) {
						Element s = (Element) sibling;
						boolean identic = compareElementNodeNameAndAttributes((Element) firstElement, s);
						if (identic) {
							elSiblings.add(s);
						}
					}
				}

				// Builds a 1-based position among siblings that pass the same name-and-attribute
				// test. The selected element always passes against itself, so it is in the list.
				// The subset rule matches how an XPath predicate like [@x='1'] also accepts
				// elements with extra attributes.
				int position = elSiblings.lastIndexOf(firstElement)+1;
				// Example step: "b[@x='1'][position()='2']" is the second b child whose attributes
				// include x='1'. position() inside the second predicate counts only the nodes that
				// passed the first one.
				String positionString = new StringBuilder("[").
						append(POSITION_XPATH).
						append(position).append("']").toString();
				
				if (attributeString.isEmpty()) {
					//TODO maybe add some xml constructs like text(), processing-instruction(), node() (textnodes and element nodes), wild-cards * etc.
					pathContainer.add(new StringBuilder(((Element) firstElement).getFullFace()).append(positionString).toString());
				}
				else {
					// The element name is written with its prefix when there is one, for example
					// "x:a[...]".
					String prefix = firstElement.getName().getPrefix().isEmpty() ? "" : new StringBuilder(firstElement.getName().getPrefix()).append(":").toString();
					String trailer = new StringBuilder(firstElement.getName().getLocalPart()).
							append("[").append(attributeString).append("]").
							append(positionString).toString();
					pathContainer.add(new StringBuilder(prefix).append(trailer).toString());
				}
				
				// getXPath appends ancestors innermost first. The loop below prepends each entry,
				// so the final path runs from the root down to the selected node. For example
				// ["c", "b", "a"] becomes "a/b/c".
				pathContainer = getXPath(firstElement, pathContainer);
				for (String path : pathContainer) {
					if (!xPathString.isEmpty()) {
						xPathString = new StringBuilder(path).append("/").append(xPathString).toString();
					}
					else xPathString = path;
				}
			}
			try {
				IDOMDocument sseDoc = ((DOMModelImpl)nextEditor.getModel()).getDocument();
				org.w3c.dom.Node node = null;
				//if a comment was selected, find the right one, this is necessary for situations with same text or sth. like <!-- def --> 
				if ((flag == XSLTEditor.COMMENT) && (co != null)) {
					NodeList nl = XPathAPI.selectNodeList(sseDoc, xPathString);
					for (int i = 0; i < nl.getLength(); i++) {
						node = nl.item(i);
						if ((node instanceof CommentImpl) && ((CommentImpl) node).getValueSource().equals(co.getText()))
							break;
						if ((i == (nl.getLength()-1))) {
							node = null;
						}
					}
				} else
					node = XPathAPI.selectSingleNode(sseDoc, xPathString);
				ISelectionProvider selectionProvider = nextEditor.getSelectionProvider();
				// When no node is found the caret falls back to offset 0.
				int offset = 0;
				if (node instanceof ElementImpl){
					if (flag == XSLTEditor.ATTRIBUTE) {
						offset = ((AttrImpl)((ElementImpl)node).getAttributeNode(name)).getStartOffset();
						//selected text
					} else if (flag == XSLTEditor.TEXT) {
						// For selected text the caret goes to the end of the element's start tag,
						// where its content begins.
						offset = ((ElementImpl)node).getStartEndOffset();
					} else if (flag == XSLTEditor.ELEMENT) {
						offset = ((ElementImpl)node).getStartOffset();
						//namespaces in attributes
					} else if (flag == XSLTEditor.NAMESPACE) {
						offset = ((AttrImpl)((ElementImpl)node).getAttributeNode(name)).getStartOffset();
					}
					//selected node not an element but eventually a processing-instruction or comment
				} else if (node instanceof ProcessingInstructionImpl) {
					offset = ((ProcessingInstructionImpl)node).getStartOffset();
				} else if (node instanceof CommentImpl) {
					offset = ((CommentImpl)node).getStartOffset();
				}
				selectionProvider.setSelection(new TextSelection(offset,0));
			} catch (Exception e) {
				CommonActivator.openError(getSite().getShell(), CommonMessages.XSLTEditorMultiPage_xsl_error,
						CommonMessages.XSLTEditorMultiPage_error_in_editing_xsl +
						"\n " + CommonMessages.XSLTEditorMultiPage_nested_errors + ":\n" +
						e.getMessage());
			}
		}
	}
	
	/*
	 * Computes the xpath and the type flag of the node selected
	 * in the given xml editor.
	 */
	private Object[] handleSetPointer(StructuredTextEditor xmlEditor) {
		ISelection selection = xmlEditor.getSelectionProvider().getSelection();
		IStructuredModel model = xmlEditor.getModel();
		IndexedRegion region = ((DOMModelImpl) model).getIndexedRegion(((TextSelection)selection).getOffset());
		IndexedRegion originalRegion = region;
		if (region != null) {
			List<String> container = new ArrayList<String>();
			String attributeString = "";
			String xPathString = "";
			//flags for distinguishing selected types
			/*
			 * 0 = element, default
			 * 1 = attribute
			 * 2 = text
			 * 3 = processing instruction
			 * 4 = comment
			 * 7 = namespaces in attributes (all namespaces)
			 */
			int flag = XSLTEditor.ELEMENT;
			//if selection was text, get the parent element node
			if (region instanceof TextImpl) {
				String regionValueSource = ((TextImpl)region).getValueSource();
				boolean isWhitespace = isWhiteSpace(regionValueSource);
				//text that is not whitespace only belongs to the parent element
				if (!isWhitespace) {
					region = (IndexedRegion)((TextImpl)region).getParentNode();
					flag = XSLTEditor.TEXT;
				} else {
					//whitespace only: take the region right before it
					int startOffset = region.getStartOffset();
					// At offset 0 this asks for region -1. A null region matches none of the
					// branches below, so the path stays empty and the flag stays 0.
					region = ((DOMModelImpl) model).getIndexedRegion(startOffset-1);
				}
			}
			//if selection was a processing instruction, get some sub information
			if (region instanceof ProcessingInstructionImpl) {
				flag = XSLTEditor.PROCESSING_INSTRUCTION;
				org.w3c.dom.Node parentNode = ((ProcessingInstructionImpl) region).getParentNode();
				NodeList siblings = parentNode.getChildNodes();
				List<ProcessingInstructionImpl> piSiblings = new ArrayList<ProcessingInstructionImpl>();
				for (int i=0; i<siblings.getLength(); i++) {
					org.w3c.dom.Node sibling = siblings.item(i);
					if (sibling instanceof ProcessingInstructionImpl) {
						boolean identic = compareProcessingInstruction((ProcessingInstructionImpl)region, (ProcessingInstructionImpl)sibling);
						if (identic) {
							piSiblings.add((ProcessingInstructionImpl)sibling);
						}
					}
				}
				int position = piSiblings.lastIndexOf(region)+1;
				
				xPathString = new StringBuilder(P_I_XPATH)
						.append(((ProcessingInstructionImpl) region).getTarget())
						.append("')[").append(POSITION_XPATH).
						append(position).append("']").toString();
				// A processing instruction inside an element continues as that element, so the
				// element steps are prepended to the instruction step. At document level the
				// instruction step is used alone.
				if (!( ((ProcessingInstructionImpl) region).getParentNode() instanceof DocumentImpl ))
					region = (IndexedRegion) ((ProcessingInstructionImpl) region).getParentNode();
			}	
			//if selection was a comment, get some sub information
			if (region instanceof CommentImpl) {
				flag = XSLTEditor.COMMENT;
				originalRegion = region;
				org.w3c.dom.Node parentNode = ((CommentImpl) region).getParentNode();
				NodeList siblings = parentNode.getChildNodes();
				List<CommentImpl> commentSiblings = new ArrayList<CommentImpl>();
				for (int i=0; i<siblings.getLength(); i++) {
					org.w3c.dom.Node sibling = siblings.item(i);
					if (sibling instanceof CommentImpl) {
						String regionValueSource = ((CommentImpl)region).getValueSource();
						String siblingValueSource = ((CommentImpl)sibling).getValueSource();
						boolean identic =  regionValueSource.equals(siblingValueSource);
						if (identic) {
							commentSiblings.add((CommentImpl)sibling);
						}
					}
				}
				int position = commentSiblings.lastIndexOf(region)+1;
				
				xPathString = new StringBuilder(COMMENT_XPATH)
						.append("[").append(POSITION_XPATH).
						append(position).append("']").toString();
				
				// Same rule for comments: inside an element the element path is prepended; at
				// document level the comment step stands alone.
				if (!(parentNode instanceof DocumentImpl ))
					region = (IndexedRegion) ((CommentImpl) region).getParentNode();
			}
			
			if (region instanceof ElementImpl) {
				//get the selected element's attributes
				NamedNodeMap attributes = ((ElementImpl) region).getAttributes();
				AttrImpl selectedAttr = null;
				if (attributes != null) {
					boolean inAttribute = false;
					for(int i = 0; i<attributes.getLength(); i++) {
						AttrImpl attr = (AttrImpl) attributes.item(i);
						// The attribute whose source range holds the caret decides whether an
						// attribute step or a namespace flag is added below.
						inAttribute = attr.contains(((TextSelection)selection).getOffset());
						if (inAttribute) {
							selectedAttr = attr;
							break;
						}
					}
				}
				// xmlns declarations become namespace::* tests and other attributes become
				// "@name='value'". For example <x:a xmlns:x="u" id="1"> gives
				// "x:a[namespace::*='u' and @id='1']" plus the position step.
				if (attributes != null) {
					for (int i = 0; i<attributes.getLength(); i++) {
						if (attributes.item(i).getNodeName().startsWith(XMLNS_PREFIX)) {
							String namespaceValue = new StringBuilder(NAMESPACE_URI).append(attributes.item(i).getNodeValue()).append("'").toString();
							if (!attributeString.isEmpty()) {
								attributeString = new StringBuilder(attributeString).append(AND).append(namespaceValue).toString();
							} else {
								attributeString = namespaceValue;
							}
						} else {
							String attributePair = new StringBuilder("@").append(attributes.item(i).getNodeName()).append("='")
									.append(attributes.item(i).getNodeValue()).append("'")
									.toString();
							if (!attributeString.isEmpty()) {
								attributeString = new StringBuilder(attributeString).append(AND).append(attributePair).toString();
							} else {
								attributeString = attributePair;
							}
						}
					}
				}
				//get previous siblings of the same type of the selected element node 
				org.w3c.dom.Node parentNode = ((ElementImpl) region).getParentNode();
				NodeList siblings = parentNode.getChildNodes();
				List<ElementImpl> elSiblings = new ArrayList<ElementImpl>();
				for (int i=0; i<siblings.getLength(); i++) {
					org.w3c.dom.Node sibling = siblings.item(i);
					if (sibling instanceof ElementImpl) {
						ElementImpl s = (ElementImpl)sibling;
						boolean identic = compareElementNodeNameAndAttributes((ElementImpl)region, s);
						if (identic) {
							elSiblings.add(s);
						}
					}
				}
				//get the position
				int position = elSiblings.lastIndexOf(region)+1;
				//build the position string load
				String positionString = new StringBuilder("[").
						append(POSITION_XPATH).
						append(position).append("']").toString();
				
				if (attributeString.isEmpty()) {
					//TODO maybe add some xml constructs like text(), processing-instruction(), node() (textnodes and element nodes), wild-cards * etc.
					container.add(new StringBuilder(((org.w3c.dom.Node)region).getNodeName()).append(positionString).toString());
				}
				else
					container.add(new StringBuilder(((org.w3c.dom.Node)region).getNodeName()).append("[").append(attributeString).append("]").append(positionString).toString());
				
				// getXPath adds ancestors only. The element's own step must already be the first
				// entry of the container.
				container = getXPath((org.w3c.dom.Node)region, container);
				for (String xPath : container) {
					if (! xPathString.isEmpty()) {
						xPathString = new StringBuilder(xPath).append("/").append(xPathString).toString();
					}
					else xPathString = xPath;
				}
				//selected attribute
				if (selectedAttr != null) {
					// A namespace declaration cannot be addressed as an attribute step here, so
					// the path stops at the element and flag 7 carries the case.
					if (selectedAttr.getName().startsWith(XMLNS_PREFIX))
						flag=XSLTEditor.NAMESPACE;
					else
						xPathString = new StringBuilder(xPathString).append("/@").append(selectedAttr.getName()).toString();
					// Its name, read below, finds a namespace declaration again.
					originalRegion = selectedAttr;
				}
			}
			String name = "";
			// A selected comment is told apart from comments with the same position step by its
			// text.
			NodeImpl commentNode = flag == XSLTEditor.COMMENT ? (NodeImpl) originalRegion : null;
			if (flag == XSLTEditor.ATTRIBUTE || flag == XSLTEditor.NAMESPACE) {
				name = ((AttrImpl)originalRegion).getName();
				if (name.startsWith(XMLNS_PREFIX))
					flag=XSLTEditor.NAMESPACE;
			}
			// Array layout read back by index in doFormat: editor, xpath, flag, node, name.
			return new Object[]{xmlEditor, xPathString, flag, commentNode, name};
		}	
		return null;
	}

	/**
	 * Checks whether the given String contains whitespaces only.
	 * 
	 * @param text the text String to examine  
	 * @return whether the given String contains whitespaces only
	 */
	private boolean isWhiteSpace(String text) {
		// trim() removes every character up to U+0020, so an empty string also counts as
		// whitespace.
		if (text.trim().length() == 0) 
			return true;
		return false;
	}

	/*
	 * Get the selected element node and set the pointer, so that
	 * it is also selected in table tree/design editor. 
	 */
	protected void handleSetPointer(StructuredTextEditor previousEditor, XSLTEditor nextEditor) {
		ISelection selection = previousEditor.getSelectionProvider().getSelection();
		IStructuredModel model = previousEditor.getModel();
		IndexedRegion region = ((DOMModelImpl) model).getIndexedRegion(((TextSelection)selection).getOffset());
		if (region != null) {
			List<String> container = new ArrayList<String>();
			String attributeString = "";
			String optionalName = null;
			String xPathString = "";
			//flags for distinguishing selected types
			/*
			 * 0 = element, default
			 * 1 = attribute
			 * 2 = text
			 * 3 = processing instruction
			 * 4 = comment
			 * 7 = namespace in attributes
			 */
			int flag = XSLTEditor.ELEMENT;
			//if selection was text, get the parent element node
			if (region instanceof TextImpl) {
				TextImpl txtImpl = (TextImpl)region;
				boolean isWhitespace = isWhiteSpace(txtImpl.getValueSource());
				//text that is not whitespace only belongs to the parent element
				if (!isWhitespace) {
					// optionalName carries the text for flag 2, the comment source for flag 4
					// and the namespace URI for flag 7. It is passed unchanged to gotoMarker.
					optionalName = ((TextImpl)region).getValueSource();
					region = (IndexedRegion)((TextImpl)region).getParentNode();
					flag = XSLTEditor.TEXT;
				} else {
					//whitespace only: take the region right before it
					int startOffset = region.getStartOffset();
					region = ((DOMModelImpl) model).getIndexedRegion(startOffset-1);
				}
			}
			//if selection was a processing instruction, get some sub information
			if (region instanceof ProcessingInstructionImpl) {
				flag = XSLTEditor.PROCESSING_INSTRUCTION;
				org.w3c.dom.Node parentNode = ((ProcessingInstructionImpl) region).getParentNode();
				NodeList siblings = parentNode.getChildNodes();
				List<ProcessingInstructionImpl> piSiblings = new ArrayList<ProcessingInstructionImpl>();
				for (int i=0; i<siblings.getLength(); i++) {
					org.w3c.dom.Node sibling = siblings.item(i);
					if (sibling instanceof ProcessingInstructionImpl) {
						boolean identic = compareProcessingInstruction((ProcessingInstructionImpl)region, (ProcessingInstructionImpl)sibling);
						if (identic) {
							piSiblings.add((ProcessingInstructionImpl)sibling);
						}
					}
				}
				int position = piSiblings.lastIndexOf(region)+1;
				
				xPathString = new StringBuilder(P_I_XPATH).
						append(((ProcessingInstructionImpl) region).getTarget())
						.append("')[").append(POSITION_XPATH).
						append(position).append("']").toString();
				if (!( ((ProcessingInstructionImpl) region).getParentNode() instanceof DocumentImpl ))
					region = (IndexedRegion) ((ProcessingInstructionImpl) region).getParentNode();
			}	
			//if selection was a comment, get some sub information
			if (region instanceof CommentImpl) {
				flag = XSLTEditor.COMMENT;
				org.w3c.dom.Node parentNode = ((CommentImpl) region).getParentNode();
				NodeList siblings = parentNode.getChildNodes();
				List<CommentImpl> commentSiblings = new ArrayList<CommentImpl>();
				for (int i=0; i<siblings.getLength(); i++) {
					org.w3c.dom.Node sibling = siblings.item(i);
					if (sibling instanceof CommentImpl) {
						String regionValueSource = ((CommentImpl)region).getValueSource();
						String siblingValueSource = ((CommentImpl)sibling).getValueSource();
						boolean identic =  regionValueSource.equals(siblingValueSource);
						if (identic) {
							commentSiblings.add((CommentImpl)sibling);
						}
					}
				}
				int position = commentSiblings.lastIndexOf(region)+1;
				
				xPathString = new StringBuilder(COMMENT_XPATH)
						.append("[").append(POSITION_XPATH).
						append(position).append("']").toString();
				optionalName = ((CommentImpl)region).getValueSource();
				if (!(parentNode instanceof DocumentImpl ))
					region = (IndexedRegion) ((CommentImpl) region).getParentNode();
			}
			
			if (region instanceof ElementImpl) {
				//get the selected element's attributes
				NamedNodeMap attributes = ((ElementImpl) region).getAttributes();
				AttrImpl selectedAttr = null;
				if (attributes != null) {
					boolean inAttribute = false;
					for(int i = 0; i<attributes.getLength(); i++) {
						AttrImpl attr = (AttrImpl) attributes.item(i);
						inAttribute = attr.contains(((TextSelection)selection).getOffset());
						if (inAttribute) {
							selectedAttr = attr;
							break;
						}
					}
				}
				if (attributes != null) {
					for (int i = 0; i<attributes.getLength(); i++) {
						if (attributes.item(i).getNodeName().startsWith(XMLNS_PREFIX)) {
							String namespaceValue = new StringBuilder(NAMESPACE_URI).append(attributes.item(i).getNodeValue()).append("'").toString();
							if (!attributeString.isEmpty()) {
								attributeString = new StringBuilder(attributeString).append(AND).append(namespaceValue).toString();
							} else {
								attributeString = namespaceValue;
							}
						} else {
							String attributePair = new StringBuilder("@").
									append(attributes.item(i).getNodeName()).
									append("='").append(attributes.item(i).getNodeValue()).append("'").toString();
							if (!attributeString.isEmpty()) {
								attributeString = new StringBuilder(attributeString).append(AND).append(attributePair).toString();
							} else {
								attributeString = attributePair;
							}
						}
					}
				}
				//get previous siblings of the same type of the selected element node 
				org.w3c.dom.Node parentNode = ((ElementImpl) region).getParentNode();
				NodeList siblings = parentNode.getChildNodes();
				List<ElementImpl> elSiblings = new ArrayList<ElementImpl>();
				for (int i=0; i<siblings.getLength(); i++) {
					org.w3c.dom.Node sibling = siblings.item(i);
					if (sibling instanceof ElementImpl) {
						ElementImpl s = (ElementImpl)sibling;
						boolean identic = compareElementNodeNameAndAttributes((ElementImpl)region, s);
						if (identic) {
							elSiblings.add(s);
						}
					}
				}//get the position
				int position = elSiblings.lastIndexOf(region)+1;
				//build the position string load
				String positionString = new StringBuilder("[").append(POSITION_XPATH)
						.append(position).append("']").toString();
				
				if (attributeString.isEmpty()) {
					//TODO maybe add some xml constructs like text(), processing-instruction(), node() (textnodes and element nodes), wild-cards * etc.
					container.add(new StringBuilder(((org.w3c.dom.Node)region).getNodeName()).append(positionString).toString());
				}
				else
					container.add(new StringBuilder(((org.w3c.dom.Node)region).getNodeName()).append("[")
							.append(attributeString).append("]").append(positionString).toString());
				
				container = getXPath((org.w3c.dom.Node)region, container);
				for (String xPath : container) {
					if (! xPathString.isEmpty()) {
						xPathString = new StringBuilder(xPath).append("/").append(xPathString).toString();
					}
					else xPathString = xPath;
				}
				//selected attribute
				if (selectedAttr != null) {
					if (selectedAttr.getName().startsWith(XMLNS_PREFIX)) {
						flag=XSLTEditor.NAMESPACE;
						optionalName = selectedAttr.getValue();
					} else
						xPathString = new StringBuilder(xPathString).append("/@").append(selectedAttr.getName()).toString();
				}
			}
			try {
				// A failed XPath lookup in the design page is logged only. The page switch itself
				// goes on.
				nextEditor.gotoMarker(xPathString, flag, optionalName);
			} catch (JaxenException e) {
				CommonActivator.logException(e);
			}
		}	
	}
	
	/*
	 * Sets the pointer in the given source editor to the node
	 * found by the xpath.
	 */
	private void handleSetPointer(StructuredTextEditor nextEditor, String xPathString, int flag, NodeImpl optionalNode, String name) {
		try {
			IDOMDocument sseDoc = ((DOMModelImpl)nextEditor.getModel()).getDocument();
			org.w3c.dom.Node node = null;
			//if a comment was selected, find the right one, this is necessary for situations with same text or sth. like <!-- def --> 
			if (flag == XSLTEditor.COMMENT) {
				NodeList nl = XPathAPI.selectNodeList(sseDoc, xPathString);
				for (int i = 0; i < nl.getLength(); i++) {
					node = nl.item(i);
					// Comments with the same position step are told apart by comparing the source
					// text with the text content of optionalNode.
					if ((node instanceof CommentImpl) && (((CommentImpl)node).getValueSource().equals(optionalNode.getTextContent())))
						break;
					if ((i == (nl.getLength()-1))) {
						node = null;
					}
				}
			} else
				node = XPathAPI.selectSingleNode(sseDoc, xPathString);
			ISelectionProvider selectionProvider = nextEditor.getSelectionProvider();
			int offset = 0;
			if (node instanceof ElementImpl){
				if (flag == XSLTEditor.ATTRIBUTE) {
					offset = ((AttrImpl)((ElementImpl)node).getAttributeNode(name)).getStartOffset();
					//selected text
				} else if (flag == XSLTEditor.TEXT) {
					offset = ((ElementImpl)node).getStartEndOffset();
				} else if (flag == XSLTEditor.ELEMENT) {
					offset = ((ElementImpl)node).getStartOffset();
					//namespace in attribute selected
				} else if (flag == XSLTEditor.NAMESPACE) {
					offset = ((AttrImpl)((ElementImpl)node).getAttributeNode(name)).getStartOffset();
				}
				//selected node not an element but eventually a processing-instruction or comment
			} else if (node instanceof ProcessingInstructionImpl) {
				offset = ((ProcessingInstructionImpl)node).getStartOffset();
			} else if (node instanceof CommentImpl) {
				offset = ((CommentImpl)node).getStartOffset();
			} else if (node instanceof AttrImpl) {
				offset = ((AttrImpl)node).getStartOffset();
			}
			selectionProvider.setSelection(new TextSelection(offset,0));
		} catch (Exception e) {
			CommonActivator.openError(getSite().getShell(), CommonMessages.XSLTEditorMultiPage_xsl_error,
					CommonMessages.XSLTEditorMultiPage_error_in_editing_xsl +
					"\n " + CommonMessages.XSLTEditorMultiPage_nested_errors + ":\n" +
					e.getMessage());
		}
	}
	
	
	/*
	 * Gets the XPath of the selected element node
	 * 
	 * @param node the selected element
	 * @param pathContainer the list container to compose the xpath
	 */
	private List<String> getXPath(org.w3c.dom.Node node, List<String> pathContainer) {
		// Recursion stops when the parent is the document, so the root element is the last entry
		// added.
		org.w3c.dom.Node parentNode = node.getParentNode();
		//stop at document level
		if (!(parentNode instanceof org.w3c.dom.Document)) {
			String attributeString = "";
			org.w3c.dom.Node rootNode = parentNode.getOwnerDocument().getDocumentElement();
			//from level root + 1
			if (rootNode != parentNode) {
				NamedNodeMap attributes = parentNode.getAttributes();
				if (attributes != null) {
					for (int i = 0; i<attributes.getLength(); i++) {
						String attributePair = new StringBuilder("@").
								append(attributes.item(i).getNodeName()).append("='")
								.append(attributes.item(i).getNodeValue()).append("'").toString();
						if (!attributeString.isEmpty()) {
							attributeString = new StringBuilder(attributeString).append(AND).append(attributePair).toString();
						} else {
							attributeString = attributePair;
						}
					}
				}
			}
			NodeList siblings = parentNode.getParentNode().getChildNodes();
			List<ElementImpl> elSiblings = new ArrayList<ElementImpl>();
			for (int i=0; i<siblings.getLength(); i++) {
				org.w3c.dom.Node sibling = siblings.item(i);
				if (sibling instanceof ElementImpl) {
					ElementImpl s = (ElementImpl)sibling;
					// Every non-document ancestor is cast to ElementImpl, so each ancestor handled
					// here must be an element.
					boolean identic = compareElementNodeNameAndAttributes((ElementImpl)parentNode, s);
					if (identic) {
						elSiblings.add(s);
					}
				}
			}
			
			int position = elSiblings.lastIndexOf(parentNode)+1;
			String positionString = new StringBuilder("[").append(POSITION_XPATH)
					.append(position).append("']").toString();
			
			if (attributeString.isEmpty()) {
				pathContainer.add(new StringBuilder(parentNode.getNodeName()).append(positionString).toString());
			}
			else 
				pathContainer.add(new StringBuilder(parentNode.getNodeName()).
						append("[").append(attributeString).append("]").append(positionString).toString());

			// The recursive result is not reassigned; the same list is filled in place.
			getXPath(parentNode, pathContainer);
		}
		else {
			return pathContainer;
		}
		return pathContainer;
	}
	
	/*
	 * Gets the XPath of the selected element node
	 * 
	 * @param node the selected element
	 * @param pathContainer the list container to compose the xpath
	 */
	private List<String> getXPath(Node node, List<String> pathContainer) {
		Node parentNode = node.getParent();
		//stop at document level
		if (!(parentNode instanceof Document)) {
			String attributeString = "";
			
			String positionString = "";
			// A parent that is not a model Element gets no attribute predicate and an empty
			// position string.
			if (parentNode instanceof Element) {
				List<Attribute> attributes = ((Element) parentNode).getAttributes();
				if (attributes != null) {
					for (Attribute att :attributes) {
						String attributePair = new StringBuilder("@").append(att.getFullFace()).
								toString();
						if (!attributeString.isEmpty()) {
							attributeString = new StringBuilder(attributeString).append(AND).append(attributePair).toString();
						} else {
							attributeString = attributePair;
						}
					}
				}
				List<Node> siblings = parentNode.getParent().getChildren();
				List<Element> elSiblings = new ArrayList<Element>();
				for (int i = 0; i < siblings.size(); i++) {
					Node sibling = siblings.get(i);
					if (sibling instanceof Element) {
						Element s = (Element) sibling;
						boolean identic = compareElementNodeNameAndAttributes((Element) parentNode, s);
						if (identic) {
							elSiblings.add(s);
						}
					}
				}
				
				int position = elSiblings.lastIndexOf(parentNode)+1;
				positionString = new StringBuilder("[").append(POSITION_XPATH).
						append(position).append("']").toString();
			}
			
			if (attributeString.isEmpty()) {
				//TODO maybe some xml constructs like text(), processing-instruction() etc.
				if ((parentNode.getName().getPrefix() != null) && (!parentNode.getName().getPrefix().isEmpty())) {
					pathContainer.add(new StringBuilder(parentNode.getName().getPrefix()).
							append(":").append(parentNode.getName().getLocalPart()).append(positionString).toString());
				} else {
					pathContainer.add(new StringBuilder(parentNode.getName().getLocalPart()).append(positionString).toString());
				}
			}
			else {
				String attBaseName = new StringBuilder(parentNode.getName().getLocalPart()).
						append("[").
						append(attributeString).append("]").toString();
				if ((parentNode.getName().getPrefix() != null) && (!parentNode.getName().getPrefix().isEmpty())) {
					pathContainer.add(new StringBuilder(parentNode.getName().getPrefix()).
							append(":").append(attBaseName).
							append(positionString).toString());
				} else
					pathContainer.add(new StringBuilder(attBaseName).append(positionString).toString());
			}
			getXPath(parentNode, pathContainer);
		}
		else {
			return pathContainer;
		}
		return pathContainer;
	}
	
	/*
	 * Parses an xml-file
	 */
	private org.w3c.dom.Document parseXmlFile(String in) {
		StringReader stringReader = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			stringReader = new StringReader(in);
			InputSource is = new InputSource(stringReader);
			return db.parse(is);
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		} catch (SAXException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			if (stringReader != null)
				stringReader.close();
		}
	}

	/*
	 *  Formats an xml-string
	 */
	public String format(String unformattedXml) {
		Writer out = null;
		try {
			org.w3c.dom.Document document = parseXmlFile(unformattedXml);
			OutputFormat format = new OutputFormat(document);
			// The large line width keeps long lines from wrapping. Only indentation, two spaces
			// per level, changes the layout.
			format.setLineWidth(999);
			format.setIndenting(true);
			format.setIndent(2);
			out = new StringWriter();
			XMLSerializer serializer = new XMLSerializer(out, format);
			// Malformed input fails earlier, in parseXmlFile, and null is returned.
			serializer.serialize(document);
			return out.toString();	
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (RuntimeException e) {
			// Text that is not well-formed is not formatted; the caller keeps it as it is.
			return null;
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				CommonActivator.logException(e);
			}
		}
	}

	/**
	 * Saves the multi-page editor's document.
	 */
	public void doSave(IProgressMonitor monitor) {
		IEditorPart activeEditor = getActiveEditor();
		// The design page saves itself. For the source page the design page is saved first, then
		// the source page. The dirty flag is cleared in both cases.
		if (activeEditor instanceof XSLTEditor) {
			((XSLTEditor) activeEditor).performSave(true, monitor);
		} 
		else if (activeEditor instanceof StructuredTextEditorEx) {
			//force corresponding xsleditor to save its content
			XSLTEditor xsltEditor = (XSLTEditor) getInternalEditor(XSLTEDITOR_INDEX);
			xsltEditor.overrideSave();
			activeEditor.doSave(monitor);
		}
		markSaved();
	}
	
	/**
	 * Saves the document under a new name.
	 */
	public void doSaveAs() {
		IEditorPart activeEditor = getActiveEditor();
		if (activeEditor instanceof XSLTEditor) {
			((XSLTEditor) activeEditor).performSaveAs(null);
			IEditorInput newEditorInput = ((XSLTEditor) activeEditor).getEditorInput();
			setInput(newEditorInput);
			StructuredTextEditor sourceEditor = (StructuredTextEditor) getEditor(XMLEDITOR_INDEX);
			sourceEditor.setInput(newEditorInput);
		} 
		else if (activeEditor instanceof StructuredTextEditor) {
			((StructuredTextEditor) activeEditor).doSaveAs();
			IEditorInput newEditorInput = ((StructuredTextEditor) activeEditor).getEditorInput();
			setInput(newEditorInput);
			XSLTEditor designEditor = (XSLTEditor) getEditor(XSLTEDITOR_INDEX);
			designEditor.setInput(newEditorInput);
		}
		
		// The part name is the last "/" segment of the input name. For example "a/b/c.xsl" gives
		// "c.xsl", and a name without "/" is used whole.
		String[] inputNameSegments = getEditorInput().getName().split("/");
		setPartName(inputNameSegments[inputNameSegments.length-1]);
		setTitleToolTip(getEditorInput().getToolTipText());
	}
	
	public IEditorPart getActiveEditorPage() {
		return getEditor(getActivePage());
	}
	
	public IEditorPart getInternalEditor(int pageIndex) {
		return getEditor(pageIndex);
	}
	
	
	public IEditorInput getInternalEditorInput() {
		return internalEditorInput;
	}
	
	public void init(IEditorSite site, IEditorInput input)
			throws PartInitException {
		super.init(site, input);
		String[] inputNameSegments = input.getName().split("/");
		setPartName(inputNameSegments[inputNameSegments.length-1]);
		setTitleToolTip(input.getToolTipText());
	}
	
	/**
	 * the changed flag indicates if one of the sub-editors did any change
	 */
	public boolean isDirty() {
		// changed reports edits made through this class, for example by formatting, on top of the
		// pages' own dirty state.
		if (changed) 
			return true;
		return super.isDirty();
	}
	
	/**
	 * "Save As" is allowed in a multi-page editor.
	 */
	public boolean isSaveAsAllowed() {
		return true;
	}

	/**
	 * Set the editor to dirty state
	 */
	public void markDirty() {
		changed = true;
		firePropertyChange(IEditorPart.PROP_DIRTY);
	}

	/**
	 * Clears the dirty state
	 */
	public void markSaved() {
		changed = false;
		
		firePropertyChange(IEditorPart.PROP_DIRTY);

		StructuredTextEditorEx xmlEditor = (StructuredTextEditorEx) getEditor(XMLEDITOR_INDEX);
		XSLTEditor xslEditor = (XSLTEditor) getEditor(XSLTEDITOR_INDEX);
		// force editors to mark as saved
		xmlEditor.overrideSave();
		xslEditor.markSaved();
	}
	
	/*
	 * May be called when switching between the design/tab tree/source editors
	 */
	protected void pageChange(int newPageIndex) {

		// There are only two pages, so the previous page is always the other one.
		int previousPageIndex = (newPageIndex == XSLTEDITOR_INDEX) ? XMLEDITOR_INDEX
				: XSLTEDITOR_INDEX;

		int pageCount = getPageCount();

		if (pageCount < 2) {
			// only one page!
			super.pageChange(newPageIndex);
			return;
		}

		IEditorPart previousEditor = getEditor(previousPageIndex);
		IEditorPart nextEditor = getEditor(newPageIndex);

		IEditorSite editorSite = nextEditor.getEditorSite();
		// the contexts of the sub-editors are activated/deactivated here
		IContextService contextService = editorSite.getService(IContextService.class);
		String designContextId = "de.lanritro.xe.xslecontext";
		String editingContextId = "de.lanritro.xe.xslecontext2";

		//every time update context to XSLTEditor
		IContextActivation contextActivation = contextService.activateContext(designContextId);
		contextService.activateContext(editingContextId);
		if (nextEditor instanceof StructuredTextEditor) {
			//and when user switched to the source editor, deactivate the first context
			contextService.deactivateContext(contextActivation);
		}
		
		//remember the source editor's content
		String editorText = null;
		if (previousEditor instanceof StructuredTextEditor) {
			StructuredTextEditor xmlEditor = (StructuredTextEditor) previousEditor;
			editorText = ((StringEditorInput) xmlEditor.getEditorInput())
					.getContent();
		} 
		boolean updateResult = updateDataToEditorPage(newPageIndex);

		if (!updateResult) {
			// there were errors parsing the xml. go back to the source page
			if (getEditor(newPageIndex) instanceof XSLTEditor) {
				// The dirty state is read before switching back, because the page change can alter
				// it.
				boolean previousDirty = isDirty();
				setActivePage(XMLEDITOR_INDEX);
				// restore the dirty editor state
				if (previousDirty)
					markDirty();
				else
					markSaved();
				// restore the previous source content
				StringEditorInput input = (StringEditorInput) getEditor(
						newPageIndex).getEditorInput();
				input.setContent(editorText);
				IDocument docu = ((StructuredTextEditor) getEditor(XMLEDITOR_INDEX))
						.getDocumentProvider().getDocument(input);
				((JobSafeStructuredDocument) docu).setText(null, editorText);
				// The source page is active again; the rejected page gets neither caret nor
				// activation.
				return;
			}
		}
				
		// updateDataToEditorPage may have called markSaved, so a dirty previous page marks this
		// editor dirty again.
		boolean isPreviousEditorDirty = previousEditor.isDirty();
		
		//re-mark the editor dirty, if the previous editor is dirty
		if (isPreviousEditorDirty) {
			this.markDirty();
		}
		
		// The caret is carried over only after the data transfer, so the target page's model
		// already holds the new text.
		if (previousEditor instanceof StructuredTextEditor)
			handleSetPointer((StructuredTextEditor)previousEditor, (XSLTEditor) nextEditor);
		else if (previousEditor instanceof XSLTEditor)
			handleSetPointer((XSLTEditor)previousEditor, (StructuredTextEditor)nextEditor);
		// The framework's page change runs last, after the content and caret have been synced.
		super.pageChange(newPageIndex);
	}

	/**
	 * Set the editor part name
	 */
	public void setEditorPartName(String partName) {
		setPartName(partName);
	}

	/**
	 * Set the editor input.
	 */
	public void setIn(IEditorInput in) {
		setInput(in);
	}

	/**
	 * Set the title tooltip
	 */
	public void setTitleToolTipString(String toolTip) {
		setTitleToolTip(toolTip);
	}

	/*
	 * May be called when switching between the design/tab tree/source editors
	 */
	protected boolean updateDataToEditorPage(int newPageIndex) {
		int previousPage = (newPageIndex == XSLTEDITOR_INDEX) ? XMLEDITOR_INDEX: XSLTEDITOR_INDEX;
		
		//previousEditor can only be source or xsl editor here
		IEditorPart previousEditor = getEditor(previousPage);
		//nextEditor is the other one of those editors
		IEditorPart nextEditor = getEditor(newPageIndex);
		String prevEditorText = null;

		if (previousEditor instanceof StructuredTextEditorEx) {
			StructuredTextEditorEx xmlEditor = (StructuredTextEditorEx) previousEditor;
			prevEditorText = xmlEditor.getDocumentProvider().getDocument(xmlEditor.getEditorInput()).get();
			// Character references are escaped so the well-formedness check treats them as plain
			// text. The escaped text is also what the design page receives.
			prevEditorText = prevEditorText.replaceAll("&#", "&amp;#");
			
			try {
				DocumentHelper.parseText(prevEditorText);
				
			} catch (DocumentException e) {
				CommonActivator.openError(getSite().getShell(), CommonMessages.XSLTEditorMultiPage_xsl_error,
						CommonMessages.XSLTEditorMultiPage_error_in_editing_xsl +
						"\n " + CommonMessages.XSLTEditorMultiPage_nested_errors +
						":\n" + e.getMessage());
				// Returning false makes pageChange switch back to the source page and restore the
				// previous text.
				return false;
			}
		} 
		//parse xsl document content to xsl-model to xml string, to validate if its content is valid 
		else if (previousEditor instanceof XSLTEditor) {
			XSLTEditor xsltEditor = (XSLTEditor) previousEditor;
			IEditorInput editorInput = xsltEditor.getEditorInput();
			de.lanritro.common.document.IDocument document = xsltEditor.getDocumentProvider().getDocument(editorInput);
			Doc content = (Doc)document.getContent();
			StringWriter stringWriter = new StringWriter();
			XMLEventWriter writer = null;
			try {
				writer = XMLOutputFactory.newInstance().createXMLEventWriter(stringWriter);
				content.write(writer);
				writer.flush();
				prevEditorText = stringWriter.toString();
				// Reverses the escaping done on the way in. A "&#169;" held as text in the design
				// model is written as "&amp;#169;" and becomes "&#169;" again.
				prevEditorText = prevEditorText.replaceAll("&amp;#", "&#");
				DocumentHelper.parseText(prevEditorText);
			} catch(Exception e) {
				CommonActivator.openError(getSite().getShell(), CommonMessages.XSLTEditorMultiPage_xsl_error,
						CommonMessages.XSLTEditorMultiPage_error_in_editing_xsl +
						"\n " + CommonMessages.XSLTEditorMultiPage_nested_errors +
						":\n" + e.getMessage());
				return false;
			} finally {
			    try {
			        if (writer != null)
			        	writer.close();
			    } catch (XMLStreamException e) {
			        CommonActivator.logException(e);
			    }
			}
		}
		
		//transfer the previous editor's text to the next editor
		if (prevEditorText != null) {
			StringEditorInput oldEditorInput = (StringEditorInput) nextEditor.getEditorInput();
			//check if the previous editor is dirty
			boolean isPreviousDirty = previousEditor.isDirty();
			if (nextEditor instanceof XSLTEditor) {
				oldEditorInput.setContent(prevEditorText);
				((XSLTEditor)nextEditor).forceEditorInput(oldEditorInput);
				//keep the dirty state of the previous editor
				if (!isPreviousDirty) {
					((XSLTEditor)nextEditor).overrideSave();
					markSaved();
				} else {
					((XSLTEditor)nextEditor).markDirty();
				}
			} 
			//only xmleditorEx remains
			else if (nextEditor instanceof StructuredTextEditorEx) {
				IDocument docu = ((StructuredTextEditorEx) nextEditor).getDocumentProvider().getDocument(oldEditorInput);

				((JobSafeStructuredDocument) docu).setText(null,
						prevEditorText);
				if (!isPreviousDirty) {
					((StructuredTextEditorEx) nextEditor).overrideSave();
					markSaved();
				}
			}
			return true;
		}
		// Reached when the previous page is neither the source page nor the design page. No text
		// is transferred.
		return false;
	}
	
	
	@Override
	protected IEditorPart getActiveEditor() {
		return super.getActiveEditor();
	}
}
