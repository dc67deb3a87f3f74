package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.xml.Node;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.EndDocument;
import javax.xml.stream.events.StartDocument;
import javax.xml.stream.events.XMLEvent;

/**
 * Parses/reads/writes XSL files
 */
public class Doc extends de.lanritro.xslteditor.core.model.xml.Document {
	
	/**
	 * Filled from the "xe.source.pipeline" or "xe.source" processing instruction. The pipeline
	 * form wins whatever the order in the file.
	 */
	private String source;
	private String target;

	protected Doc() {}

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
	 * Looks only at the direct children of the root element and returns the first template that
	 * reports itself as root. Returns null if there is none.
	 */
	public Template getRootTemplate() {
		for (Node n : getRootElement().getChildren()) {
			if (n instanceof Template && ((Template) n).isRootTemplate()) {
				return (Template) n;
			}
		}
		return null;
	}

	/**
	 * The stream is always closed here, even when reader creation or parsing throws. A failure to
	 * close is swallowed. A null url gives a reader with no system id.
	 */
	public static Doc parse(URL url, InputStream is) throws XMLStreamException  {
		XMLEventReader eventReader = null;
		try {
			// Reader creation on the shared factory is serialized across threads.
			synchronized(xmlif) {
				if(url == null)
					eventReader = xmlif.createXMLEventReader(null, is);
				else 
					eventReader = xmlif.createXMLEventReader(url.toString(), is);
			}
			return parse(url, eventReader);
		} finally {
			try { is.close(); } catch(IOException ioe) {}
		}
	}
	
	public static Doc parse(URL url) throws XMLStreamException, IOException {
		return parse(url, url.openStream());
	}
	
	private static Doc parse(URL url, XMLEventReader eventReader) throws XMLStreamException {
		Doc doc = new Doc();
		doc.setURL(url);
		// The cast relies on a StAX event reader always reporting StartDocument first.
		doc.startDocument = (StartDocument) eventReader.nextEvent();
		
		List<XMLEvent> unknownEvents = new ArrayList<XMLEvent>();
		XMLEvent e; javax.xml.stream.events.ProcessingInstruction pi; javax.xml.stream.events.Comment c; Characters chars;
		while(eventReader.hasNext()) {
			
			// Peek, not nextEvent, so the root start element stays unread for Element.parse.
			e = eventReader.peek();
			
			if(e.isProcessingInstruction()) {
				pi = (javax.xml.stream.events.ProcessingInstruction) eventReader.nextEvent();
				// The pipeline targets overwrite unconditionally. The plain targets only fill a
				// value still null, so "xe.source" after "xe.source.pipeline" is ignored.
				if(pi.getTarget().equals("xe.source.pipeline")) {
					doc.source = pi.getData();
				}else if(pi.getTarget().equals("xe.target.pipeline")) {
					doc.target = pi.getData();
				}else if(pi.getTarget().equals("xe.source") && doc.source == null) {
					doc.source = pi.getData();
				} else if(pi.getTarget().equals("xe.target") && doc.target == null) {
					doc.target = pi.getData();
				} else {
					// Pending unrecognized events go through flushUnknown before each known node
					// is appended.
					unknownEvents = flushUnknown(doc, unknownEvents);
					doc.appendChild(new de.lanritro.xslteditor.core.model.xml.ProcessingInstruction(pi.getTarget(), pi.getData()));
				}
			} else if(e.isStartElement()) {
				//root
				if(e.asStartElement().getName().equals(Constants.XSL_STYLESHEET) ||
						e.asStartElement().getName().equals(Constants.XSL_TRANSFORM)) {
					unknownEvents = flushUnknown(doc, unknownEvents);					
					de.lanritro.xslteditor.core.model.xml.Element.parse(eventReader, doc);
				} else {
					// Any root other than xsl:stylesheet or xsl:transform aborts the whole parse.
					throw new XMLStreamException(MessageFormat.format(
									CommonMessages.General_Unsupported_Root,
									e.asStartElement().getName(),
									Constants.XSL_STYLESHEET, 
									Constants.XSL_TRANSFORM));
				}
			} else if(e instanceof EndDocument) {
				unknownEvents = flushUnknown(doc, unknownEvents);
				doc.endDocument = (EndDocument) eventReader.nextEvent();			
			} else if(e instanceof javax.xml.stream.events.Comment) {
				unknownEvents = flushUnknown(doc, unknownEvents);
				c = (javax.xml.stream.events.Comment) eventReader.nextEvent();
				doc.appendChild(new de.lanritro.xslteditor.core.model.xml.Comment(c.getText()));
			} else if(e.isCharacters()) {
				unknownEvents = flushUnknown(doc, unknownEvents);
				chars = eventReader.nextEvent().asCharacters();
				doc.appendChild(new de.lanritro.xslteditor.core.model.xml.Text(
						chars.getData(), 
						chars.isWhiteSpace(), 
						chars.isIgnorableWhiteSpace(), 
						chars.isCData()));
			} else {
				// Events of other kinds are buffered until the next known node or the end of the
				// document.
				unknownEvents.add(eventReader.nextEvent());
			}
		}
		return doc;		
	}
	
	/**
	 * The result has no URL, source or target. Its only child is an empty stylesheet.
	 */
	public static final Doc createEmptyDoc() {
		Doc doc = new Doc();
		doc.startDocument = FACTORY.createStartDocument();
		doc.endDocument = FACTORY.createEndDocument();
		doc.appendChild(Stylesheet.createEmptyStylesheet());
		return doc;
	}

	@Override
	public void write(XMLEventWriter eventWriter) throws XMLStreamException  {
		// Source is always written as "xe.source", never as the pipeline form. The target
		// instruction takes its value from getSchemaLocator(), not from the target field.
		eventWriter.add(startDocument);
		if(source != null)
			eventWriter.add(FACTORY.createProcessingInstruction("xe.source", source));
		if(getSchemaLocator() != null)
			eventWriter.add(FACTORY.createProcessingInstruction("xe.target", getSchemaLocator()));
		
		for(Node child : children)
			child.write(eventWriter);
		eventWriter.add(endDocument);
	}



}
