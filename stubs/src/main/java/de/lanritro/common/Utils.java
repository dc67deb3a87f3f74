// Stand-in for the maker's common library (not available): quiet, null-safe closing.
package de.lanritro.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

/**
 * Each method closes its argument if it is not null and ignores a failure while closing.
 */
public final class Utils {

	public static void closeStream(InputStream stream) {
		try {
			if (stream != null)
				stream.close();
		} catch (IOException e) {
			// nothing to do
		}
	}

	public static void closeWriter(Writer writer) {
		try {
			if (writer != null)
				writer.close();
		} catch (IOException e) {
			// nothing to do
		}
	}

	public static void closeXMLEventWriter(XMLEventWriter writer) {
		try {
			if (writer != null)
				writer.close();
		} catch (XMLStreamException e) {
			// nothing to do
		}
	}
}
