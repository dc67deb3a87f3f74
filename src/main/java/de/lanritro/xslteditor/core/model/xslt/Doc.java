/*
 * Root of the XSLT document model, built in one of two ways. parse(DOMModelImpl) walks the
 * editor's SSE DOM tree and rebuilds it with a typed class for each known XSL element. parse(URL)
 * and parse(URL, InputStream) read StAX events instead and pull the xe.* processing instructions
 * out into source and target. The DOM path collects prefix/URI pairs in a static list that is
 * cleared at the start of each DOM parse, shared by all calls, and handed to each new element as
 * an iterator. write emits the start event, the xe processing instructions, the children and the
 * end event, in that order.
 */
package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.xml.Comment;
import de.lanritro.xslteditor.core.model.xml.Document;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xml.ProcessingInstruction;
import de.lanritro.xslteditor.core.model.xml.Text;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndDocument;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.StartDocument;
import javax.xml.stream.events.XMLEvent;

import org.eclipse.wst.xml.core.internal.document.AttrImpl;
import org.eclipse.wst.xml.core.internal.document.CDATASectionImpl;
import org.eclipse.wst.xml.core.internal.document.CommentImpl;
import org.eclipse.wst.xml.core.internal.document.DOMModelImpl;
import org.eclipse.wst.xml.core.internal.document.DocumentImpl;
import org.eclipse.wst.xml.core.internal.document.ElementImpl;
import org.eclipse.wst.xml.core.internal.document.NodeImpl;
import org.eclipse.wst.xml.core.internal.document.ProcessingInstructionImpl;
import org.eclipse.wst.xml.core.internal.document.TextImpl;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

@SuppressWarnings("restriction")
public class Doc extends Document {

	/**
	 * Set from the xe.source or xe.source.pipeline processing instruction during stream parsing,
	 * or through setSource; write emits it as xe.source.
	 */
	private String source;
	/**
	 * Set from xe.target or xe.target.pipeline during stream parsing; write emits xe.target from
	 * getSchemaLocator, not from this field.
	 */
	private String target;

	// Beim Parsen gesammelte Namespace Mappings
	private static List<Namespace> namespaces = new ArrayList<Namespace>();

	/**
	 * Instances come from the static parse methods and from createEmptyDoc, which fill in
	 * startDocument and endDocument.
	 */
	protected Doc() {
		super();
	}

	public String getTarget() {
		return target;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	/**
	 * Durchsucht den Baum nach Template mit match="/"
	 * 
	 * @return das gefundene Template oder null
	 */
	public Template getRootTemplate() {
		// The cast requires the root element to be a Stylesheet, and only its direct children are
		// searched, so a nested Template is not found.
		Stylesheet stylesheet = (Stylesheet) getRootElement();
		for (Node child : stylesheet.getChildren()) {
			if (child instanceof Template) {
				Template template = (Template) child;
				// The match must be exactly "/"; the first such Template is returned.
				if ("/".equals(template.getMatch())) {
					return template;
				}
			}
		}
		return null;
	}

	/**
	 * parsed das DOM-Modell aus dem SSE und wandelt dieses in ein XE Objekt-Modell um
	 * 
	 * @param documentModel
	 *            Quelle für das Parsing
	 * @return Objekt-Modell
	 */
	public static Doc parse(DOMModelImpl documentModel) {
		// Gesammelte Namespaces löschen
		namespaces.clear();

		Doc doc;
		// Informationen zum XML-Header abfragen
		// Erzeugt StartDocument Event (z.B.
		// '<?xml version="1.0" encoding="UTF-8" standalone="yes"?>')
		DocumentImpl docImpl = (DocumentImpl) documentModel.getDocument();
		String encoding = docImpl.getEncoding();
		String version = docImpl.getVersion();
		boolean standalone = docImpl.getStandalone();
		NodeList children = docImpl.getChildNodes();

		doc = new Doc();

		// The header is rebuilt from the SSE document's declared encoding, version and standalone
		// flag.
		doc.startDocument = FACTORY.createStartDocument(encoding, version, standalone);
		// Only top-level processing instructions, elements and comments are copied; other
		// top-level node types are dropped.
		for (int i = 0; i < children.getLength(); i++) {

			NodeImpl nodeFromSSE = (NodeImpl) children.item(i);

			// Root befüllen
			if (nodeFromSSE instanceof ProcessingInstructionImpl) {
				ProcessingInstructionImpl procIns = (ProcessingInstructionImpl) nodeFromSSE;
				doc.appendChild(new ProcessingInstruction(procIns.getTarget(), procIns.getData()));
			} else if (nodeFromSSE instanceof ElementImpl) {

				// Root Element
				ElementImpl rootElementFromSSE = (ElementImpl) nodeFromSSE;
				String currentRootNSURI = rootElementFromSSE.getNamespaceURI();
				String currentRootNSPre = rootElementFromSSE.getPrefix();
				String currentRootLName = rootElementFromSSE.getLocalName();

				// Anlegen des RootElements in XE, als Stylesheet wie beim Parsen aus einem Stream
				QName rootName = new QName(currentRootNSURI == null ? "" : currentRootNSURI,
						currentRootLName, currentRootNSPre == null ? "" : currentRootNSPre);
				// QName equality compares namespace URI and local name but not prefix, so any
				// prefix bound to the XSL namespace yields a Stylesheet; any other root becomes a
				// plain Element.
				de.lanritro.xslteditor.core.model.xml.Element rootXE = rootName.equals(Constants.XSL_STYLESHEET)
						|| rootName.equals(Constants.XSL_TRANSFORM) ? new Stylesheet(rootName, namespaces.iterator())
						: new de.lanritro.xslteditor.core.model.xml.Element(rootName);

				// Namespace speichern, falls nötig
				if (currentRootNSPre != null && !currentRootNSPre.isEmpty() && currentRootNSURI != null
						&& !currentRootNSURI.isEmpty() && !checkNamespace(currentRootNSPre, currentRootNSURI)) {
					// The root's own prefix is added only after the Stylesheet has been built from
					// the current list, and only when both prefix and URI are non-empty and the
					// pair is not yet known.
					namespaces.add(FACTORY.createNamespace(currentRootNSPre, currentRootNSURI));
				}
				// anhängen an Wurzel
				doc.appendChild(rootXE);

				// Kinder anhängen (Rekursiv)
				parseChildren(rootElementFromSSE, rootXE);
			} else if (nodeFromSSE instanceof CommentImpl) {
				// Top-level comments take getTextContent, whereas nested comments in parseChildren
				// take getValueSource.
				doc.appendChild(new Comment(((CommentImpl) nodeFromSSE).getTextContent()));
			}
		}
		doc.endDocument = FACTORY.createEndDocument();
		return doc;
	}

	/**
	 * Linear scan that is true only when the exact prefix/URI pair is already recorded, so the
	 * same prefix with a different URI is added as a second entry.
	 */
	private static boolean checkNamespace(String prefix, String uri) {
		for (Namespace namespace : namespaces) {
			String namespaceURI = namespace.getNamespaceURI();
			String namespacePre = namespace.getPrefix();
			if (namespaceURI.equals(uri) && namespacePre.equals(prefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Parsed rekursiv Dokument vom SSE ins XE-Modell
	 * 
	 * @param elementFromSSE
	 *            der aktuelle Knoten vom SSE
	 * @param elementFromXE
	 *            der aktuelle Knoten in XE
	 */
	public static void parseChildren(ElementImpl elementFromSSE,
			de.lanritro.xslteditor.core.model.xml.Element elementFromXE) {

		// Attributes are copied before child nodes, so each XE element holds its attributes before
		// any children are appended.
		NamedNodeMap attributes = elementFromSSE.getAttributes();

		for (int i = 0; i < attributes.getLength(); i++) {
			AttrImpl attributeFromSSE = (AttrImpl) attributes.item(i);

			String attrNSURI = attributeFromSSE.getNamespaceURI();
			String attrNSPre = attributeFromSSE.getPrefix();
			String attrLName = attributeFromSSE.getLocalName();

			// A missing prefix or URI becomes "", which gives QName's no-namespace form instead of
			// null.
			de.lanritro.xslteditor.core.model.xml.Attribute attributeForXE = new de.lanritro.xslteditor.core.model.xml.Attribute(
					new QName(attrNSURI == null ? "" : attrNSURI, attrLName, attrNSPre == null ? "" : attrNSPre),
					attributeFromSSE.getValueSource());

			elementFromXE.appendAttribute(attributeForXE);

			// Namespace speichern, falls nötig
			if (attrNSPre != null && !attrNSPre.isEmpty() && attrNSURI != null && !attrNSURI.isEmpty()
					&& !checkNamespace(attrNSPre, attrNSURI)) {
				// Prefixed attributes contribute to the shared namespace list exactly as elements
				// do.
				namespaces.add(FACTORY.createNamespace(attrNSPre, attrNSURI));
			}
		}

		NodeList childrenFromSSE = elementFromSSE.getChildNodes();

		for (int i = 0; i < childrenFromSSE.getLength(); i++) {
			NodeImpl childFromSSE =  (NodeImpl) childrenFromSSE.item(i);

			// == Element ========================== //
			if (childFromSSE instanceof ElementImpl) {

				String nsURI = childFromSSE.getNamespaceURI();
				String nsPre = childFromSSE.getPrefix();
				String lName = childFromSSE.getLocalName();

				QName qName = new QName(nsURI == null ? "" : nsURI, lName, nsPre == null ? "" : nsPre);

				// Namespace speichern, falls nötig
				if (nsPre != null && !nsPre.isEmpty() && nsURI != null && !nsURI.isEmpty()
						&& !checkNamespace(nsPre, nsURI)) {
					namespaces.add(FACTORY.createNamespace(nsPre, nsURI));
				}

				de.lanritro.xslteditor.core.model.xml.Element childFromXE = null;

				// Each known XSL QName maps to its own class, and every other name falls through
				// to a generic Element; all of them receive an iterator over the namespaces
				// collected so far.
				if (qName.equals(Constants.XSL_VALUEOF)) {
					childFromXE = new ValueOf(qName, namespaces.iterator());
				} else if (qName.equals(Constants.XSL_VARIABLE)) {
					childFromXE = new Variable(qName, namespaces.iterator());
				} else if (qName.equals(Constants.XSL_COPYOF)) {
					childFromXE = new CopyOf(qName, namespaces.iterator());
				} else if (qName.equals(Constants.XSL_FOREACH)) {
					childFromXE = new ForEach(qName, namespaces.iterator());
				} else if (qName.equals(Constants.XSL_IF)) {
					childFromXE = new If(qName, namespaces.iterator());
				} else if (qName.equals(Constants.XSL_CHOOSE)) {
					childFromXE = new Choose(qName, namespaces.iterator());
				} else if (qName.equals(Constants.XSL_OUTPUT)) {
					childFromXE = new Output(qName, namespaces.iterator());
				} else if (qName.equals(Constants.XSL_WHEN)) {
					childFromXE = new When(qName, namespaces.iterator());
				} else if (qName.equals(Constants.XSL_OTHERWISE)) {
					childFromXE = new Otherwise(qName, namespaces.iterator());
				} else if (qName.equals(Constants.XSL_ATTRIBUTE)) {
					childFromXE = new Attribute(qName, namespaces.iterator());
				} else if (qName.equals(Constants.XSL_ELEMENT)) {
					childFromXE = new Element(qName, namespaces.iterator());
				} else if (qName.equals(Constants.XSL_STYLESHEET) || qName.equals(Constants.XSL_TRANSFORM)) {
					childFromXE = new Stylesheet(qName, namespaces.iterator());
				} else if (qName.equals(Constants.XSL_TEMPLATE)) {
					childFromXE = new Template(qName, namespaces.iterator());
				} else {
					childFromXE = new de.lanritro.xslteditor.core.model.xml.Element(qName, namespaces.iterator());

				}

				// Child speichern
				parseChildren((ElementImpl) childFromSSE, childFromXE);
				// The subtree is parsed before the child is attached, so the child already holds
				// its attributes and descendants when it is appended.
				elementFromXE.appendChild(childFromXE);
			}
			// == Comment ========================== //
			else if (childFromSSE instanceof CommentImpl) {
				CommentImpl commentFromSSE = (CommentImpl) childFromSSE;

				Comment commentFromXE = new Comment(commentFromSSE.getValueSource());
				elementFromXE.appendChild(commentFromXE);
			}
			// == CDATA Section ========================== //
			else if (childFromSSE instanceof CDATASectionImpl) {
				CDATASectionImpl cdataFromSSE = (CDATASectionImpl) childFromSSE;

				Text textFromXE = new Text(cdataFromSSE.getValueSource(), false, false, true);

				elementFromXE.appendChild(textFromXE);
			}

			// == Text ========================== //
			else if (childFromSSE instanceof TextImpl) {

				TextImpl textFromSSE = (TextImpl) childFromSSE;

				String textContent = textFromSSE.getValueSource();

				// Both whitespace flags are always false here, whatever the content; the stream
				// parser takes them from StAX instead.
				Text textFromXE = new Text(textContent, false, false, false);
				elementFromXE.appendChild(textFromXE);
			}

			// == Instruction ========================== //
			else if (childFromSSE instanceof ProcessingInstructionImpl) {
				ProcessingInstructionImpl piFromSSE = (ProcessingInstructionImpl) childFromSSE;

				ProcessingInstruction piFromXE = new ProcessingInstruction(piFromSSE.getTarget(), piFromSSE.getData());
				elementFromXE.appendChild(piFromXE);

			}
			// == Comment ========================== //
			else if (childFromSSE instanceof CommentImpl) {

				CommentImpl commentFromSSE = (CommentImpl) childFromSSE;

				Comment commentFromXE = new Comment(commentFromSSE.getValueSource());
				elementFromXE.appendChild(commentFromXE);

			}

		}

	}

	public static Doc parse(URL url, InputStream is) throws XMLStreamException {
		try {
			XMLEventReader reader;
			// Creating the reader is synchronized on the shared xmlif factory, so concurrent
			// callers create readers one at a time.
			synchronized(xmlif) {
				if(url==null) {
					reader = xmlif.createXMLEventReader(null,is);
				}
				else {
					reader = xmlif.createXMLEventReader(url.toString(),is);		
				}
			}
			// The stream is closed in the finally block whether parsing succeeds or throws, and an
			// IOException on close is ignored.
			return parse(url,reader);
		} finally {
			try {
				is.close();
			} catch(IOException ignored) {}
		}
	}
	
	private static Doc parse(URL url,XMLEventReader reader) throws XMLStreamException{
		Doc doc = new Doc();
		doc.setURL(url);
		// The first event is cast to StartDocument, so a reader that starts with another event
		// fails with a ClassCastException.
		doc.startDocument = (StartDocument) reader.nextEvent();
		
		// Buffers events that no branch below handles; each time a known node is met, flushUnknown
		// receives the buffer and its returned list replaces it.
		List<XMLEvent> unknownEvents = new ArrayList<XMLEvent>();
		while (reader.hasNext()) {
			XMLEvent event = reader.peek();

			if (event.isProcessingInstruction()) {
				javax.xml.stream.events.ProcessingInstruction pi = (javax.xml.stream.events.ProcessingInstruction) reader.nextEvent();
				// The pipeline targets always overwrite, while the plain ones apply only while the
				// field is still null. So for "xe.source" followed by "xe.source.pipeline", or the
				// reverse, the pipeline value wins. Recognized targets are not added as children.
				if (pi.getTarget().equals("xe.source.pipeline")) {
					doc.source = pi.getData();
				} else if (pi.getTarget().equals("xe.target.pipeline")) {
					doc.target = pi.getData();
				} else if ((pi.getTarget().equals("xe.source")) && (doc.source == null)) {
					doc.source = pi.getData();
				} else if ((pi.getTarget().equals("xe.target")) && (doc.target == null)) {
					doc.target = pi.getData();
				} else {
					unknownEvents = flushUnknown(doc, unknownEvents);
					doc.appendChild(new ProcessingInstruction(pi.getTarget(), pi.getData()));
				}
			} else if (event.isStartElement()) {
				// Only xsl:stylesheet or xsl:transform is accepted as root element, and the reader
				// is handed to Element.parse together with this doc; any other root throws with
				// the General_Unsupported_Root message.
				if (event.asStartElement().getName().equals(Constants.XSL_STYLESHEET) || 
					event.asStartElement().getName().equals(Constants.XSL_TRANSFORM)) {
					unknownEvents = flushUnknown(doc, unknownEvents);
					de.lanritro.xslteditor.core.model.xml.Element.parse(reader, doc);
				} else {
					throw new XMLStreamException(MessageFormat.format(
							CommonMessages.General_Unsupported_Root,
							event.asStartElement().getName(),
							Constants.XSL_STYLESHEET, Constants.XSL_TRANSFORM));
				}
			} else if(event instanceof EndDocument) {
				unknownEvents = flushUnknown(doc, unknownEvents);
				doc.endDocument = (EndDocument)reader.nextEvent();
			} else if(event instanceof javax.xml.stream.events.Comment) {
				unknownEvents = flushUnknown(doc, unknownEvents);
				javax.xml.stream.events.Comment comment = (javax.xml.stream.events.Comment) reader.nextEvent();
				
				doc.appendChild(new Comment(comment.getText()));
			} else if(event.isCharacters()) {
				unknownEvents = flushUnknown(doc, unknownEvents);
				// Unlike the DOM path, text nodes keep the whitespace, ignorable-whitespace and
				// CDATA flags that StAX reports.
				Characters characters =reader.nextEvent().asCharacters();
				
				doc.appendChild(new Text(characters.getData(),
										characters.isWhiteSpace(),
										characters.isIgnorableWhiteSpace(),
										characters.isCData()));
			} else {
				// Any other event type is consumed here so that the loop advances.
				unknownEvents.add(reader.nextEvent());
			}
		}
		return doc;
	}

	public final static Doc createEmptyDoc() {
		Doc doc = new Doc();
		// Uses the factory's default start event and a single empty stylesheet as the only child.
		doc.startDocument = FACTORY.createStartDocument();
		doc.endDocument =  FACTORY.createEndDocument();
		doc.appendChild(Stylesheet.createEmptyStylesheet());
		return doc;
	}
	

	@Override
	public void write(XMLEventWriter writer) throws XMLStreamException {
		writer.add(startDocument);
		if(this.source!=null)
			writer.add(FACTORY.createProcessingInstruction("xe.source", source));		
		// The target is written from getSchemaLocator, so a document without a schema locator gets
		// no xe.target instruction.
		if(this.getSchemaLocator()!=null)
			writer.add(FACTORY.createProcessingInstruction("xe.target", getSchemaLocator()));
		for (Node child:this.children) {
			child.write(writer);
		}
		writer.add(endDocument);
	}

	public static Doc parse(URL url) throws XMLStreamException, IOException {
		// The stream opened here is closed by the two-argument parse.
		return parse(url, url.openStream());
	}

}
