/*
 * Parses an XML document with StAX into its top-level Elements and remembers the source URL,
 * giving TypeContext an instance tree to read allowed names from.
 */
package de.lanritro.xslteditor.core.model.schema.xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

public class XMLInstance {
	/**
	 * Top-level elements in document order; a well-formed document yields one.
	 */
	protected List<Element>  children = new ArrayList<Element>();
	/**
	 * One factory is shared by every parse call.
	 */
	private static final XMLInputFactory xmlif = XMLInputFactory.newInstance();
	private URL url;

	static {
		// external entities are never resolved while reading instance documents
		xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
	}

	public List<Element> getChildren() {
		return this.children;
	}

	public void appendChild(final Element newChild) {
		// A null parent marks a top-level element and ends the path walk in Element.toString.
		newChild.setParent(null);
		this.children.add(newChild);
	}

	public void setURL(final URL url) {
		this.url = url;
	}

	public URL getURL() {
		return this.url;
	}

	public static XMLInstance parse(final URL url) throws XMLStreamException, IOException {
		final InputStream is = url.openStream();
		try {
			return parse(url, xmlif.createXMLEventReader(url.toString(), is));
		} finally {
			try {
				is.close();
			} catch (final IOException e) {}
		}
	}

	/**
	 * Closes the caller's stream when done, even on failure; errors from close are ignored.
	 */
	public static XMLInstance parse(final URL url, final InputStream is) throws XMLStreamException {
		try {
			return parse(url, xmlif.createXMLEventReader(url.toString(), is));
		} finally {
			try {
				is.close();
			} catch (final IOException e) {}
		}
	}

	private static XMLInstance parse(final URL url, final XMLEventReader reader) throws XMLStreamException {
		final XMLInstance schema = new XMLInstance();
		schema.setURL(url);
		// Consumes the start-document event; afterwards each start element is parsed as a whole
		// subtree and all other events are skipped.
		reader.nextEvent();
		while (reader.hasNext()) {
			final XMLEvent nextEvent = reader.peek();
			if (nextEvent.isStartElement()) {
				schema.appendChild(Element.parse(reader));
			} else {
				reader.nextEvent();
			}
		}

		return schema;
	}
}
