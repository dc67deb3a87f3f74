package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.common.CommonActivator;
import de.lanritro.xslteditor.core.model.DocType;

import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.ProcessingInstruction;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Hilfsklasse zum Auslesen von Informationen aus XML-Dokumenten
 * 
 *
 */
public class DocumentScanner {

	/**
	 * One factory shared by all calls; reader creation is synchronised on it.
	 */
	private static final XMLInputFactory xmlif = XMLInputFactory.newInstance();

	static {
		// externe Entitäten nicht auflösen
		xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
	}

	/**
	 * Returns the data of the first xe.source PI, cut at the first '#', e.g. "a/b.xml#x" gives
	 * "a/b.xml". Returns null when there is none or reading fails; without such a PI the whole
	 * document is read.
	 */
	public static String getXESourcePath(URL url) {
		InputStream is = null;
		XMLEventReader reader = null;

		try {
			is = url.openStream();
			synchronized (xmlif) {
				reader = xmlif.createXMLEventReader(url.toString(), is);
			}

			while (reader.hasNext()) {
				XMLEvent event = reader.nextEvent();
				if (!event.isProcessingInstruction())
					continue;
				ProcessingInstruction pi = (ProcessingInstruction) event;
				if (pi.getTarget().equals("xe.source")) {
					return (pi.getData().split("#")[0]);
				}
			}
			return null;
		} catch (Exception e) {
			CommonActivator.logException(e);
			return null;
		} finally {
			closeResources(is, reader);
		}
	}

	/**
	 * Only the namespace declarations on the first start element count: the XSLT namespace gives
	 * XSLT, the XML Schema namespace gives XSD, and anything else gives XML. A read failure or a
	 * document without elements yields NON_XML.
	 */
	public static DocType getDocumentType(URL url) {
		InputStream is = null;
		XMLEventReader reader = null;

		try {
			is = url.openStream();
			synchronized (xmlif) {
				reader = xmlif.createXMLEventReader(url.toString(), is);
			}

			while (reader.hasNext()) {
				XMLEvent event = reader.nextEvent();

				if (event.isStartElement()) {
					StartElement startElement = event.asStartElement();
					Iterator<?> namespaces = startElement.getNamespaces();
					while (namespaces.hasNext()) {
						Namespace namespace = (Namespace) namespaces.next();
						String namespaceURI = namespace.getNamespaceURI();
						if ("http://www.w3.org/1999/XSL/Transform".equals(namespaceURI))
							return DocType.XSLT;
						if ("http://www.w3.org/2001/XMLSchema".equals(namespaceURI))
							return DocType.XSD;
					}
					return DocType.XML;
				}
			}
		} catch (Exception e) {
		} finally {
			closeResources(is, reader);
		}
		return DocType.NON_XML;

	}

	/**
	 * Closes the reader before the stream it reads from; exceptions are ignored.
	 */
	private static void closeResources(InputStream is, XMLEventReader reader) {
		try {
			if (reader != null)
				reader.close();
			if (is != null)
				is.close();
		} catch (Exception ignored) {
		}
	}
}
