/*
 * Root node of the editor's XML model. It parses a URL into a tree of nodes from StAX events and
 * keeps the start and end document events, so write can emit them around the children. It also
 * owns a notification buffer for structure changes. When a schema locator is set, a type context
 * from the factory is attached, and each change to the child list lets that context rebuild the
 * list, merging schema-proposed virtual nodes with real ones. Without a context, virtual children
 * are dropped.
 */
package de.lanritro.xslteditor.core.model.xml;

import de.lanritro.xslteditor.core.PathHelper;
import de.lanritro.xslteditor.core.event.NotificationBuffer;
import de.lanritro.xslteditor.core.model.schema.ITypeContext;
import de.lanritro.xslteditor.core.model.schema.TypeContextFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndDocument;
import javax.xml.stream.events.StartDocument;
import javax.xml.stream.events.XMLEvent;

public class Document extends Node {

	/**
	 * Listeners are told through this buffer when the schema, and with it the child structure,
	 * changes.
	 */
	public final NotificationBuffer notification = new NotificationBuffer();

	protected StartDocument startDocument;
	protected EndDocument endDocument;
	protected List<Node> children = new ArrayList<Node>();

    protected static final XMLInputFactory xmlif = XMLInputFactory.newInstance();
    static {
        // Coalescing delivers adjacent character data as a single event, so each text run becomes
        // one Text node; external entities are not resolved.
        xmlif.setProperty("javax.xml.stream.isCoalescing", Boolean.TRUE);
        xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    }

	private URL url;
	private String schemaLocator;

	public Document() { }

	@Override
	public List<Node> getChildren() {
		// The inherited rebuild flag defers the rebuild until the children are next read; callers
		// get a read-only view.
		if(rebuildChildren) {
			rebuildChildren();
			rebuildChildren = false;
		}
		return Collections.unmodifiableList(children);
	}

	@Override
	public void appendChild(Node newChild) {
		newChild.setParent(this);
		children.add(newChild);
		// Each structural change rebuilds at once, so virtual nodes follow the new real children.
		rebuildChildren();
	}

	@Override
	public void removeChild(Node node) {
		node.setParent(null);
		children.remove(node);
		rebuildChildren();
	}

	@Override
	public void insertBefore(Node target, Node newChild) {
		// If the target is not a child, the insertion does nothing.
		if(children.indexOf(target)!=-1) {
			newChild.setParent(this);
			children.add(children.indexOf(target), newChild);
			rebuildChildren();
		}
	}

	public void insertAfter(Node target, Node newChild) {
		if(children.indexOf(target)!=-1) {
			newChild.setParent(this);
			children.add(children.indexOf(target)+1, newChild);
			rebuildChildren();
		}
	}


	public void setURL(URL url) {
		this.url = url;
	}

	public URL getURL() {
		return url;
	}

	public Element getRootElement() {
		// Returns the first Element child, which may be a virtual one proposed by the context;
		// returns null when the document has none.
		for (Node node : getChildren()) {
			if(node instanceof Element) {
				return (Element) node;
			}
		}
		return null;
	}

	public void setSchemaLocator(String schemaLocator, boolean check) throws IOException {
		// The locator has the form path#root; for example, "order.xsd#order" gives path
		// "order.xsd" and root "order".
		this.schemaLocator = schemaLocator;
		ITypeContext typeContext = null;
		if(schemaPath()!=null) {
			if(check) {
				// The schema path is resolved against the document URL and cut to start at
				// "xstore:" when that text occurs. The stream is then opened and closed, so an
				// unreachable schema throws IOException before the context is replaced or
				// listeners are notified.
				String urlString = PathHelper.getAbsoluteURL(schemaPath(), url).toString();
				int index = urlString.indexOf("xstore:");
				if(index!=-1)
					urlString = urlString.substring(index);
				new URL(urlString).openStream().close();
			}
			typeContext = TypeContextFactory.createContext(url, schemaPath());
		}
		// A null locator yields a null context, which makes the next rebuild drop virtual
		// children.
		setContext(typeContext);
		notification.fireStructureChanged(this);
	}

	public String getSchemaLocator() {
		return schemaLocator;
	}

	public String schemaPath() {
		return schemaLocator!=null ? schemaLocator.split("#")[0] : null;
	}

	public String schemaRoot() {
		return schemaLocator!=null ? schemaLocator.split("#")[1] : null;
	}

	@Override
	protected void rebuildChildren() {
		// The context returns a new merged list, which replaces the current one.
		if(context!=null)
			children = context.getAllChildren(this, children, true);
		else
			nullifyContext();
	}

	private void nullifyContext() {
		for (Iterator<Node> i = children.iterator(); i.hasNext();) {
			Node child = i.next();
			// Virtual nodes exist only through the context, so they are removed; real nodes keep
			// their place but lose their context.
			if(child.isVirtual()) i.remove(); else child.setContext(null);
		}
	}

	@Override
	public Document getOwnerDocument() {
		return this;
	}

	public static Document parse(URL url) throws XMLStreamException, IOException {
		InputStream is = url.openStream();
		try {
			XMLEventReader reader;
			// Reader creation is synchronized because the factory is one static instance shared by
			// all callers.
			synchronized(xmlif) {
				reader = xmlif.createXMLEventReader(url.toString(), is);
			}
			return parse(url, reader);
		} finally {
			try {
				// A failure to close is ignored, so it never replaces the parse result or an
				// exception thrown while parsing.
				is.close();
			} catch (IOException e) {}
		}
	}


	private static Document parse(URL url, XMLEventReader reader)
			throws XMLStreamException {
		Document doc = new Document();
		doc.url = url;
		// The first event is taken as the StartDocument, which write later emits unchanged.
		doc.startDocument = (StartDocument) reader.nextEvent();

		// Events of unhandled kinds collect here and are passed to flushUnknown before the next
		// element, comment, processing instruction or end of document is added; its result becomes
		// the new collection. Character events are appended without a flush.
		List<XMLEvent> unknownEvents = new ArrayList<XMLEvent>();

		while (reader.hasNext()) {
			XMLEvent nextEvent = reader.peek();

			if(nextEvent.isStartElement()) {
				unknownEvents = flushUnknown(doc, unknownEvents);
				Element.parse(reader, doc);
				continue;
			}

			if(nextEvent instanceof EndDocument) {
				flushUnknown(doc, unknownEvents);
				doc.endDocument = (EndDocument) reader.nextEvent();
				continue;
			}

			if (nextEvent instanceof javax.xml.stream.events.Comment) {
				unknownEvents = flushUnknown(doc, unknownEvents);
				javax.xml.stream.events.Comment comment = (javax.xml.stream.events.Comment) reader.nextEvent();
				doc.appendChild(new Comment(comment.getText()));
				continue;
			}

			if (nextEvent instanceof javax.xml.stream.events.ProcessingInstruction) {
				unknownEvents = flushUnknown(doc, unknownEvents);
				javax.xml.stream.events.ProcessingInstruction pi = (javax.xml.stream.events.ProcessingInstruction) reader.nextEvent();
				doc.appendChild(new ProcessingInstruction(pi.getTarget(), pi.getData()));
				continue;
			}

			if (nextEvent.isCharacters()) {
				Characters characters = reader.nextEvent().asCharacters();
				doc.appendChild(new Text(characters.getData(), characters.isWhiteSpace(), characters.isIgnorableWhiteSpace(), characters.isCData()));
				continue;
			}

			unknownEvents.add(reader.nextEvent());
		}
		return doc;
	}

	@Override
	public void write(XMLEventWriter writer) throws XMLStreamException {
		writer.add(startDocument);
		// Iterates the stored list directly, so no pending rebuild happens during output; virtual
		// attributes skip themselves.
		for (Node child : children) {
			child.write(writer);
		}
		writer.add(endDocument);
	}

	@Override
	public String toString() {
		return new StringBuilder().append(getClass().getName()).append(" [").append(url != null ? url.toString() : "").append("]").toString();
	}

	@Override
	public Node copy() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Node selectSingleNode(String xpath) {
		// Relative paths get a leading slash, so "a/b" becomes "/a/b", and the root element
		// evaluates the path.
		return getRootElement().selectSingleNode(xpath.charAt(0)=='/' ? xpath : "/"+xpath);
	}

	public String getEncoding() {
		return startDocument.getCharacterEncodingScheme();
	}
}
