/*
 * Adapts the editor's Node tree to Jaxen's navigator callbacks so that XPath expressions can walk
 * it. Each axis and string-value method casts Jaxen's context object to the matching model type
 * and reads it. The document() function is served by parsing a URL into a new Document, and
 * parseXPath builds XEXPath objects bound back to this navigator. One shared instance is handed
 * out through getInstance.
 */
package de.lanritro.xslteditor.core.model.xpath;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Comment;
import de.lanritro.xslteditor.core.model.xml.Document;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Namespace;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xml.ProcessingInstruction;
import de.lanritro.xslteditor.core.model.xml.Text;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.jaxen.DefaultNavigator;
import org.jaxen.FunctionCallException;
import org.jaxen.JaxenConstants;
import org.jaxen.Navigator;
import org.jaxen.XPath;
import org.jaxen.saxpath.SAXPathException;
import org.jaxen.util.SingleObjectIterator;

public class DocumentNavigator extends DefaultNavigator {
	private static final long serialVersionUID = -4454242408531813570L;
	
	/**
	 * Created once at class load and returned by every call to getInstance.
	 */
	private static final DocumentNavigator SINGLETON = new DocumentNavigator();
	
	public static Navigator getInstance() {
		return SINGLETON;
	}
	
	@Override
	public Object getDocument(String url) throws FunctionCallException {
		// For example, in.xml becomes file:in.xml. A string that already holds a colon, such as
		// c:/x.xml, is passed on unchanged.
		if (url.indexOf(':') == -1) {
			// For those without a scheme, assume file.
			url = "file:" + url;
		}
		
		// Each failure (bad URL, stream error, I/O error) is rethrown as FunctionCallException,
		// with a localized prefix before the original message and the cause attached.
		try {
			return Document.parse(new URL(url));
		} catch (MalformedURLException e) {
			throw new FunctionCallException(CommonMessages.DocumentNavigator_MalformedURLException + e.getMessage(), e);
		} catch (XMLStreamException e) {
			throw new FunctionCallException(CommonMessages.DocumentNavigator_XMLStreamException + e.getMessage(), e);
		} catch (IOException e) {
			throw new FunctionCallException(CommonMessages.DocumentNavigator_IOException + e.getMessage(), e);
		}
	}
	
	@Override
	public Iterator<?> getChildAxisIterator(Object contextNode) {
		return ((Node)contextNode).getChildren().iterator();
	}
	
	@Override
	public Iterator<?> getParentAxisIterator(Object o) {
		// A node without a parent, such as a detached subtree root, gets an empty iterator, not a
		// null element.
		Node parent = ((Node)o).getParent();
		
		return (parent != null)? new SingleObjectIterator(parent) : JaxenConstants.EMPTY_ITERATOR;
	}
	
	@Override
	public Object getParentNode(Object o){
		return (o instanceof Node)? ((Node)o).getParent() : null;
	}
	
	@Override
	public Object getDocumentNode(Object contextNode) {
		// Delegates to getOwnerDocument, which climbs the parents. A node whose parent chain never
		// reaches a document answers null.
		return ((Node)contextNode).getOwnerDocument();
	}
	
	@Override
	public Iterator<?> getAttributeAxisIterator(Object contextNode) {
		// Only elements have attributes; any other context node gets the empty iterator.
		if(isElement(contextNode)) {
			return ((Element)contextNode).getAttributes().iterator();
		} else {
			return JaxenConstants.EMPTY_ITERATOR;
		}
	}
	
	@Override
	public Iterator<?> getNamespaceAxisIterator(Object o) {
		if (!isElement(o)) {
			return JaxenConstants.EMPTY_ITERATOR;
		}
		// Bindings are gathered root first into one map keyed by prefix, so an inner declaration
		// replaces an outer one with the same prefix.
		Map<String, Namespace> nsMap = new HashMap<>();

		// Each Element ancestor is prepended, and the loop stops at the first parent that is not
		// an Element. The first entry is therefore the outermost element.
		LinkedList<Element> path = new LinkedList<>();
		Element e = (Element) o;
		path.add(0, e);
		while (e.getParent() instanceof Element) {
			e = (Element) e.getParent();
			path.add(0, e);
		}
		// The xml prefix is seeded before the loop, so an explicit binding for that prefix in the
		// tree still overrides it.
		nsMap.put("xml", new Namespace(path.getFirst(), "xml", "http://www.w3.org/XML/1998/namespace"));
		for (Element step : path) {
			for (Namespace namespace: step.getNamespaces()) {
				// Each stored entry is a copy made by createCopy. The result is iterated in
				// hash-map order, not in declaration order.
				nsMap.put(namespace.getPrefix(), namespace.createCopy());
			}
		}
		return nsMap.values().iterator();
	}
	
	@Override
	public String translateNamespacePrefixToUri(String prefix, Object element) {
		return ((Element)element).getNamespaceURI(prefix);
	}
	
	@Override
	public String getAttributeName(final Object attr){
		return ((Attribute)attr).getName().getLocalPart();
	}
	
	@Override
	public String getAttributeNamespaceUri(final Object attr){
		return ((Attribute)attr).getName().getNamespaceURI();
	}
	
	@Override
	public String getAttributeQName(final Object attr){
		return getQNameAsString(((Attribute)attr).getName());
	}
	
	private String getQNameAsString(QName qName) {
		StringBuilder sb = new StringBuilder();
		// An empty prefix yields only the local name. For example, item with prefix x prints
		// x:item, and without a prefix it prints item.
		if (!qName.getPrefix().equals("")) {
			sb.append(qName.getPrefix());
			sb.append(':');
		}
		sb.append(qName.getLocalPart());
		
		return sb.toString();
	}
	
	@Override
	public String getAttributeStringValue(final Object attr){
		return ((Attribute)attr).getValue();
	}

	@Override
	public String getCommentStringValue(final Object comment){
		return ((Comment)comment).getText();
	}

	@Override
	public String getElementName(final Object element){
		return ((Element)element).getName().getLocalPart();
	}
	
	@Override
	public String getElementNamespaceUri(final Object element){
		return ((Element)element).getName().getNamespaceURI();
	}
	
	@Override
	public String getElementQName(final Object element){
		return getQNameAsString(((Element)element).getName());
	}
	
	@Override
	public String getElementStringValue(final Object element) {
		StringBuilder sb = new StringBuilder();
		// Concatenates descendant text in document order by recursing into child elements.
		// Comments, processing instructions and any other node kinds add nothing.
		for (Node node: ((Element)element).getChildren()) {			
			if (node instanceof Element) {
				sb.append(getElementStringValue(node));
			} else if (node instanceof Text) {
				sb.append(((Text)node).getText());
			}			
		}
		return sb.toString();		
	}
	
	@Override
	public String getNamespacePrefix(final Object ns){
		// Accepts elements and attributes as well as Namespace objects, reading the prefix from
		// their QName. Any other object yields null.
		if(isElement(ns)){
			return ((Element)ns).getName().getPrefix();
		}else if(isAttribute(ns)){
			return ((Attribute)ns).getName().getPrefix();
		}else if(ns instanceof Namespace){
			return ((Namespace)ns).getPrefix();
		}else{
			return null;
		}
	}
	
	/**
	 * @see org.jaxen.Navigator#getNamespaceStringValue(java.lang.Object)
	 */
	@Override
	public String getNamespaceStringValue(final Object ns){
		if(isElement(ns)){
			return ((Element)ns).getName().getNamespaceURI();
		}else if(isAttribute(ns)){
			return ((Attribute)ns).getName().getNamespaceURI();
		}else if(ns instanceof Namespace){
			return ((Namespace)ns).getUri();
		}else{
			return null;
		}
	}
	
	/**
	 * @see org.jaxen.Navigator#getTextStringValue(java.lang.Object)
	 */
	@Override
	public String getTextStringValue(final Object text){
		return ((Text)text).getText();
	}

	public String getProcessingInstructionData(final Object obj) {
		return ((ProcessingInstruction)obj).getData();
	}

	public String getProcessingInstructionTarget(final Object obj) {
		return ((ProcessingInstruction)obj).getTarget();
	}

	/**
	 * @see org.jaxen.Navigator#isAttribute(java.lang.Object)
	 */
	@Override
	public boolean isAttribute(final Object object){
		return object instanceof Attribute;
	}
	
	@Override
	public boolean isComment(final Object object){
		return object instanceof Comment;
	}
	
	@Override
	public boolean isDocument(final Object object){
		return object instanceof Document;
	}
	
	@Override
	public boolean isElement(final Object object){
		return object instanceof Element;
	}
	
	@Override
	public boolean isNamespace(final Object object){
		return object instanceof Namespace;
	}
	
	@Override
	public boolean isProcessingInstruction(final Object object){
		return object instanceof ProcessingInstruction;
	}

	@Override
	public boolean isText(final Object object){
		return object instanceof Text;
	}
	
	/**
	 * @see org.jaxen.Navigator#parseXPath(java.lang.String)
	 */
	@Override
	public XPath parseXPath(final String xpath) throws SAXPathException {
		// Uses the one-argument XEXPath constructor, so expressions parsed through the navigator
		// get alternativeEvaluation set to true.
		return new XEXPath(xpath);
	}

}
