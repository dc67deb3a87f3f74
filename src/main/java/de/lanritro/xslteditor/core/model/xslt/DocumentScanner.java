package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.common.CommonActivator;
import de.lanritro.xslteditor.core.model.DocType;

import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

/**
 * Scans through XSL file to find out file type
 */
public class DocumentScanner {

	/**
	 * This factory is separate from the one Doc uses. Every reader creation on it is synchronized.
	 */
	private static final XMLInputFactory xmlif = XMLInputFactory.newInstance();

	static {
		// do not resolve external entities of scanned documents
		xmlif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
	}

    /**
     * Returns the data of the first "xe.source" instruction, cut at the first '#'. For example,
     * "in/order.xml#x" gives "in/order.xml". Returns null when there is no such instruction or any
     * error occurs; errors are logged. "xe.source.pipeline" is not consulted.
     */
    public static String getXESourcePath(URL url) {
		InputStream is = null;
		XMLEventReader eventReader = null;
		try {
			is  = url.openStream();
			
			synchronized(xmlif) {
				eventReader= xmlif.createXMLEventReader(url.toString(), is);
			}
			
			XMLEvent event; javax.xml.stream.events.ProcessingInstruction pi;
			while(eventReader.hasNext()) {
				event = eventReader.nextEvent();
				if (event.isProcessingInstruction()) {
					pi = (javax.xml.stream.events.ProcessingInstruction) event;
					if (pi.getTarget().equals("xe.source")) {
						return pi.getData().split("#")[0];
					}
				}
			}
		} catch (Exception e) {
			CommonActivator.logException(e);
		} finally {
			closeResources(is, eventReader);
		}
		return null;
	}

	/**
	 * Any failure, including failure to open the URL, yields NON_XML. Only the stream gets closed
	 * here.
	 */
	public static DocType getDocumentType(URL url) {
		InputStream is = null;
		try {
			is = url.openStream();
			return getDocumentType(url.toString(), is);
		}catch(Exception e) {
			return DocType.NON_XML;
		}finally {
			closeResources(is, null);
		}
	}

	/**
	 * Determines the document type from the namespaces declared on the root element
	 * 
	 * @param id
	 * @param is
	 * @return
	 */
	public static DocType getDocumentType(String id, InputStream is) throws XMLStreamException {
		XMLEventReader eventReader = null;
		synchronized(xmlif) {
			eventReader= xmlif.createXMLEventReader(id, is);
		}
		// The reader is closed on every return and on failure; the stream stays with the caller.
		try {
			XMLEvent event; 
			while(eventReader.hasNext()) {
				event = eventReader.nextEvent();
				if(event.isStartElement()) {
					Iterator<?> namespaces = event.asStartElement().getNamespaces();
					QName qn = event.asStartElement().getName();
					String elementNamespace = qn.getNamespaceURI();
					while(namespaces.hasNext()) {
						javax.xml.stream.events.Namespace namespace = (javax.xml.stream.events.Namespace) namespaces.next();
						String nsString = namespace.getNamespaceURI();
						if("http://www.w3.org/1999/XSL/Transform".equals(nsString)) {
							return DocType.XSLT;
						} else if("http://www.w3.org/2001/XMLSchema".equals(nsString)) {
							if("http://www.w3.org/2001/XMLSchema".equals(elementNamespace))
								return DocType.XSD;
						}
					}
					return DocType.XML;
				}
			}
			return DocType.NON_XML;
		} finally {
			closeResources(null, eventReader);
		}
	}

	private static void closeResources(
			InputStream is,
			XMLEventReader eventReader) {
		// The reader is closed before the stream. Exceptions from either are ignored.
		try {
			if (eventReader != null)
				eventReader.close();
			if (is != null)
				is.close();
		} catch (Exception e) {
		}
	}
}
