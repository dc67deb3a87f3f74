/*
 * Turns short XML snippets typed by the user into model nodes and writes node lists back to a
 * string. Each parse method wraps its snippet in a temporary x element that declares the
 * namespaces in scope, parses it with StAX into a fresh Document and picks the wanted node out of
 * the wrapper. writeNodes packs nodes under an anchor element with separate holders for namespaces
 * and attributes, and parseDocumentFragment unpacks that layout again. The StAX factories are
 * shared statics.
 */
package de.lanritro.xslteditor.core.model;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Comment;
import de.lanritro.xslteditor.core.model.xml.Document;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Namespace;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xml.ProcessingInstruction;
import de.lanritro.xslteditor.core.model.xpath.DocumentNavigator;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;

import org.jaxen.UnsupportedAxisException;

public class StringProcessor {
	
	private static final XMLInputFactory INPUT_FACTORY;
	private static final XMLOutputFactory OUTPUT_FACTORY;
	private static final XMLEventFactory EVENT_FACTORY;
	static {
		INPUT_FACTORY = XMLInputFactory.newInstance();
		// With coalescing on, the reader delivers adjacent character data as a single event
		// instead of several pieces.
		INPUT_FACTORY.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
		OUTPUT_FACTORY = XMLOutputFactory.newInstance();
		EVENT_FACTORY = XMLEventFactory.newInstance();
	}

	/**
	 * The string form of every namespace in scope at the context node goes into the wrapper's
	 * attribute area, so prefixes used in the snippet can resolve; the snippet is then closed as
	 * an empty element, e.g. "xsl:if test=\"a\"" becomes "<xsl:if test=\"a\"/>".
	 */
	public static Element parseElement(Element contextNode, String nameAndDeclarations) throws XMLStreamException {
		StringBuilder sb = new StringBuilder("");
		try {
			Iterator<?> iterator = DocumentNavigator.getInstance().getNamespaceAxisIterator(contextNode);
			while (iterator.hasNext()) {sb.append(iterator.next().toString()); sb.append(' ');}
		} catch (UnsupportedAxisException e) {}
		return (Element) parse(sb.toString(), "<", nameAndDeclarations, "/>").getChildren().get(0); 
	}
	
	public static Element parseElement(String nameAndDeclarations) throws XMLStreamException {
		// Only the xsl prefix is bound here, so any other prefix in the snippet fails to parse.
		String namespace = "xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\""; 
		return (Element) parse(namespace, "<", nameAndDeclarations, "/>").getChildren().get(0); 
	}
	
	/**
	 * The snippet becomes the attributes of an inner dummy x element; the first attribute parsed
	 * is returned.
	 */
	public static Attribute parseAttribute(Node node, String nameAndValue) throws XMLStreamException {
		try {
			StringBuilder sb = new StringBuilder("");
			try {
				Iterator<?> iterator = DocumentNavigator.getInstance().getNamespaceAxisIterator(node);
				while (iterator.hasNext()) {sb.append(iterator.next().toString()); sb.append(' ');}
			} catch (UnsupportedAxisException e) {}
			return ((Element) parse(sb.toString(), "<x ", nameAndValue, "/>").getChildren().get(0)).getAttributes().get(0);
		} catch (XMLStreamException e) {
			throw e;
		} catch (IndexOutOfBoundsException e) {
			throw new XMLStreamException(CommonMessages.StringParser_Exception1, e);
		}
	}
	
	/**
	 * Works like parseAttribute but no outer namespaces are declared and the first namespace
	 * declaration of the dummy element is returned, e.g. "xmlns:p=\"u\"".
	 */
	public static Namespace parseNamespace(String nameAndValue) throws XMLStreamException {
		try {
			return ((Element) parse("", "<x ", nameAndValue, "/>").getChildren().get(0)).getNamespaces().get(0);
		} catch (XMLStreamException e) {
			throw e;
		} catch (IndexOutOfBoundsException e) {
			throw new XMLStreamException(CommonMessages.StringParser_Exception2, e);
		}
	}
	
	public static Comment parseComment(String text) throws XMLStreamException {
		return (Comment) parse("", "<!--", text, "-->").getChildren().get(0); 
	}
	
	public static ProcessingInstruction parseProcessingInstruction(String data) throws XMLStreamException {
		return (ProcessingInstruction) parse("", "<?", data, "?>").getChildren().get(0); 
	}
	
	// contextNode is necessary for remembering the namespaces
	public static List<Node> parseDocumentFragment(String text, Node contextNode) throws XMLStreamException {
		List<Node> parsedNodes = new ArrayList<Node>();
		String nss = "";
		try {
			Iterator<?> itr = DocumentNavigator.getInstance().getNamespaceAxisIterator(contextNode);
			while (itr.hasNext()) {
				Namespace ns = (Namespace) itr.next();
				
				// A missing or empty prefix is declared as the default namespace.
				if (ns.getPrefix() != null && ns.getPrefix().length() > 0)
					nss += "xmlns:" + ns.getPrefix() + "=\"" + ns.getUri() + "\" ";
				else
					nss += "xmlns=\"" + ns.getUri() + "\" ";
			}
		} catch (UnsupportedAxisException e) {}
		List<Node> list = parse(nss, "", text, "").getChildren();
		for (Node node : list) {
			QName name = node.getName();
			// An anchor element as written by writeNodes is unpacked: its own namespaces except
			// the editor's internal one are returned, followed by its unpacked children.
			if (name.equals(Constants.XE_ROOT_ELM)) {
				List<Namespace> namespaces = ((Element) node).getNamespaces();
				for (Namespace ns : namespaces) {
					if (!(ns.getUri().equals(Constants.XE_NS_URI)))
						parsedNodes.add(ns);
				}
				parseInternalDocumentFragment(parsedNodes, node.getChildren());
			} else {
				parsedNodes.add(node);
			}
		}
		return parsedNodes;
	}
	
	/**
	 * Reverses the holder layout of writeNodes: the namespaces holder contributes its namespace
	 * declarations, the attributes holder its attributes, and any other child is kept unchanged.
	 */
	private static void parseInternalDocumentFragment(List<Node> parsedNodes, List<Node> list) {
		for (Node node : list) {
			if (node instanceof Element) {
				Element element = (Element) node;
				QName name = element.getName();
				if (name.equals(Constants.XE_NAMESPACES_ELM)) {
					parsedNodes.addAll(element.getNamespaces());
				} else if (name.equals(Constants.XE_ATTRIBUTES_ELM)) {
					parsedNodes.addAll(element.getAttributes());
				} else {
					parsedNodes.add(node);
				}
			} else {
				parsedNodes.add(node);
			}
		}
	}
	
	/**
	 * Builds "<x " + namespaces + ">" + prefix + text + postfix + "</x>"; for parseComment("hi")
	 * that is "<x ><!--hi--></x>". Callers read the parsed snippet as the children of the returned
	 * root element.
	 */
	private static Element parse(String namespaces, String prefix, String text, String postfix) throws XMLStreamException {
		Document doc = new Document();

		StringBuilder sb = new StringBuilder();
		sb.append("<x ");
		sb.append(namespaces);
		sb.append('>');
		sb.append(prefix);
		sb.append(text);
		sb.append(postfix);
		sb.append("</x>");
		
		XMLEventReader reader;
		// synchronized to make this method thread-safe
		synchronized (INPUT_FACTORY) {
			reader = INPUT_FACTORY.createXMLEventReader(new StringReader(sb.toString()));
		}
		reader.nextEvent(); // consume <x>
		Element.parse(reader, doc);
		reader.nextEvent();
		reader.close();
		return doc.getRootElement();
	}
	
	/**
	 * Result shape: the anchor element declaring all collected namespaces, then a namespaces
	 * holder, an attributes holder and the remaining nodes in their original order.
	 */
	public static String writeNodes(List<Node> nodes) throws Exception {
		StringWriter sw = new StringWriter();
		XMLEventWriter writer = OUTPUT_FACTORY.createXMLEventWriter(sw);

		// hashMap for containing prefix and namespace of the nodes
		HashMap<String, javax.xml.stream.events.Namespace> hashMapNS = new HashMap<String, javax.xml.stream.events.Namespace>();
		// The anchor's own namespace is stored under its prefix so it is always declared;
		// namespaces found on the nodes are stored under their URI, so a URI used many times is
		// declared once.
		hashMapNS.put(Constants.XE_ROOT_ELM.getPrefix(),
				     EVENT_FACTORY.createNamespace(Constants.XE_ROOT_ELM.getPrefix(), 
		    		 						  	   Constants.XE_ROOT_ELM.getNamespaceURI()));
		addNamespacesOfNodes(hashMapNS, nodes);
		
		// sort list
		ArrayList<Node> listN = new ArrayList<Node>();
		ArrayList<Node> listA = new ArrayList<Node>();
		ArrayList<Node> listO = new ArrayList<Node>();
		Iterator<Node> itr = nodes.iterator();
		// Splits the nodes by kind while keeping their relative order; null entries land in the
		// list of other nodes.
		while (itr.hasNext()) {
			Node n = itr.next();
			if (n != null && n instanceof Namespace) listN.add(n);
			else if (n != null && n instanceof Attribute) listA.add(n);
			else listO.add(n);
		}

		// create anchor "xe.root" of string
		writer.add(EVENT_FACTORY.createStartElement(Constants.XE_ROOT_ELM.getPrefix(), 
				Constants.XE_ROOT_ELM.getNamespaceURI(), 
				Constants.XE_ROOT_ELM.getLocalPart(),
				null,
				hashMapNS.values().iterator()));

		// write namespaces, attributes and others below the anchor element
		writeNamespaces(writer, listN);
		writeAttributes(writer, listA);
		for (Node node : listO)
			node.write(writer);
		writer.add(EVENT_FACTORY.createEndElement( Constants.XE_ROOT_ELM, hashMapNS.values().iterator()));
		
		writer.close();
		sw.close();
		return sw.toString();
	}

	/**
	 * An element contributes the namespace bound to its own URI, an attribute the one its parent
	 * element binds to the attribute's URI; children are walked recursively so nested prefixes are
	 * declared on the anchor as well.
	 */
	private static void addNamespacesOfNodes(HashMap<String, javax.xml.stream.events.Namespace> hashMapNS, List<Node> nodes) throws UnsupportedAxisException {
		for (Node node : nodes) {
			Namespace namespace = null;
			// search for the namespace-prefix of node or parent-node
			if (node instanceof Element) {
				namespace = getNamespace((Element) node, node.getName().getNamespaceURI());
			} else if (node instanceof Attribute) {
				namespace = getNamespace((Element) node.getParent(), node.getName().getNamespaceURI());
			}
			if (namespace != null) {
				hashMapNS.put(namespace.getUri(), EVENT_FACTORY.createNamespace(namespace.getPrefix(),namespace.getUri()));
			}
		
			// check children of node
			addNamespacesOfNodes(hashMapNS, node.getChildren());
		}
	}

	/**
	 * Returns null for a missing element, e.g. an attribute without parent.
	 */
	private static Namespace getNamespace(Element elm, String uri) {
		Namespace ns = null;
		if (elm != null)
			ns = elm.getNamespace(uri);			  
		return ns;	
	}
	
	private static void writeNamespaces(XMLEventWriter writer, List<Node> nodes)
			throws XMLStreamException {
		// Nothing is written for an empty list, so the output has no empty holder.
		if (nodes.size() > 0) {
			QName name = Constants.XE_NAMESPACES_ELM;
			writer.add(EVENT_FACTORY.createStartElement(name.getPrefix(), name.getNamespaceURI(), name.getLocalPart()));
			for (Node node : nodes) {
				if (node instanceof Namespace) writer.add(((Namespace) node).asEvent());
			}
			writer.add(EVENT_FACTORY.createEndElement(name, null));
		}
	}
	
	private static void writeAttributes(XMLEventWriter writer, List<Node> nodes)
			throws XMLStreamException {
		// containing only attributes
		if (nodes.size() > 0) {
			QName name = Constants.XE_ATTRIBUTES_ELM;
			writer.add(EVENT_FACTORY.createStartElement(name.getPrefix(), name.getNamespaceURI(), name.getLocalPart()));
			// Each attribute writes itself right after the holder's start element, which
			// parseInternalDocumentFragment later reads back as that holder's attributes.
			for (Node node : nodes) 
				node.write(writer);
			writer.add(EVENT_FACTORY.createEndElement(name, null));
		}
	}
	
	/**
	 * Escapes the five XML special characters; for example x>'y' becomes x&gt;&apos;y&apos;.
	 */
	public static String escapeAttributeValue(String value) {
		return escapeValue(value);
	}
	
	private static String escapeValue(String value) {
		String escaped = value;
		// & is replaced first so that the ampersands of later entities are not escaped again. For
		// example, a<"b" becomes a&lt;&quot;b&quot;.
		escaped = escaped.replace("&", "&amp;");
		escaped = escaped.replace("\"","&quot;");
		escaped = escaped.replace("'", "&apos;");
		escaped = escaped.replace("<", "&lt;");
		escaped = escaped.replace(">", "&gt;");
		return escaped;
	}
}
