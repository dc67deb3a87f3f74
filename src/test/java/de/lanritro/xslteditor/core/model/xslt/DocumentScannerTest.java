/*
 * Writes small files into a temporary folder and checks the two static probes of DocumentScanner.
 * getDocumentType classifies a URL by the namespace of its root element, and getXESourcePath reads
 * the source path from the processing instructions in front of the root.
 */
package de.lanritro.xslteditor.core.model.xslt;

import static org.junit.Assert.*;

import de.lanritro.xslteditor.core.model.DocType;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Sniffing a dropped or chosen file, and the source schema named by a stylesheet.
 */
public class DocumentScannerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Creates the named file in the test's folder, writes the text and returns its file URL for
	 * the scanner.
	 */
	URL file(String name, String text) throws Exception {
		File f = tmp.newFile(name);
		Files.writeString(f.toPath(), text);
		return f.toURI().toURL();
	}

	@Test
	public void documentTypeFollowsTheRootNamespaces() throws Exception {
		assertEquals(DocType.XSD, DocumentScanner.getDocumentType(getClass().getResource("/model/order.xsd")));
		assertEquals(DocType.XML, DocumentScanner.getDocumentType(getClass().getResource("/model/order.xml")));
		assertEquals(DocType.XSLT, DocumentScanner.getDocumentType(file("a.xsl",
				"<xsl:transform xmlns:xsl='http://www.w3.org/1999/XSL/Transform' version='2.0'/>")));
		// declaring the schema namespace does not make an instance a schema
		assertEquals(DocType.XML, DocumentScanner.getDocumentType(file("b.xml",
				"<data xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:x/></data>")));
		// Text that is not XML and a file that does not exist both give NON_XML instead of an
		// exception.
		assertEquals(DocType.NON_XML, DocumentScanner.getDocumentType(file("c.txt", "not xml")));
		assertEquals(DocType.NON_XML, DocumentScanner.getDocumentType(new File(tmp.getRoot(), "none.xml").toURI().toURL()));
	}

	@Test
	public void sourcePathIsTheFirstXeSourceWithoutItsRoot() throws Exception {
		// Unlike Doc parsing, the pipeline instruction is passed over here; the first plain
		// xe.source wins and its #order part is dropped.
		assertEquals("in/order.xml", DocumentScanner.getXESourcePath(file("a.xsl",
				"<?xe.source.pipeline p.xml#p?><?xe.source in/order.xml#order?><?xe.source x.xml#x?><r/>")));
		// Without any xe.source the result is null; an xe.target is not taken instead.
		assertNull(DocumentScanner.getXESourcePath(file("b.xsl", "<?xe.target out.xsd#r?><r/>")));
	}
}
