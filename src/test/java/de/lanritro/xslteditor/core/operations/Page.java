package de.lanritro.xslteditor.core.operations;

import static de.lanritro.xslteditor.core.Workbench.parse;
import static de.lanritro.xslteditor.core.Workbench.written;
import static org.junit.Assert.assertEquals;

import de.lanritro.xslteditor.core.event.ModelChangeListener;
import de.lanritro.xslteditor.core.model.xml.Document;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xslt.Doc;
import de.lanritro.xslteditor.core.model.xslt.EvaluableElement;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.eclipse.core.commands.operations.IUndoableOperation;

/**
 * The mapping page as the operations meet it: the stylesheet read from a folder, its xe.target
 * and xe.source schemas attached as LineViewer.setInput does, and the root template seeded with
 * the source root as LineViewer.evaluateStylesheet does.
 */
final class Page {
	/** The source schema, an XML instance; the one namespaced node is p:price. */
	static final String SOURCE = "<order xmlns:p=\"urn:p\"><item id=\"1\"><name/><p:price/></item><total/></order>";
	static final String DECL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	static final String STYLESHEET = "<xsl:stylesheet xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\" version=\"1.0\">";

	final Doc doc;
	final Document source = new Document();
	/** Events the documents' listeners got, as LineViewer gets them. */
	private int events;

	/** files: name, content pairs written next to the stylesheet t.xsl. */
	Page(final File dir, final String xsl, final String... files) throws Exception {
		Files.writeString(new File(dir, "source.xml").toPath(), SOURCE);
		for (int i = 0; i < files.length; i += 2) {
			Files.writeString(new File(dir, files[i]).toPath(), files[i + 1]);
		}
		final URL url = new File(dir, "t.xsl").toURI().toURL();
		doc = parse(url, xsl);
		if (doc.getTarget() != null) {
			doc.setSchemaLocator(doc.getTarget(), true);
		}
		source.setURL(url);
		if (doc.getSource() != null) {
			source.setSchemaLocator(doc.getSource(), true);
			doc.getRootTemplate().setCurrentNode(source.getRootElement());
		}
		final ModelChangeListener counter = new ModelChangeListener() {
			@Override
			public void xpathChanged(final EvaluableElement node) {
				events++;
			}

			@Override
			public void structureChanged(final Node node) {
				events++;
			}
		};
		doc.notification.addModelChangeListener(counter);
		source.notification.addModelChangeListener(counter);
	}

	/** A node of the stylesheet, by an XPath from its root element. */
	Node target(final String xpath) {
		return doc.getRootElement().selectSingleNode(xpath);
	}

	/** A node of the source tree, by an XPath from the document. */
	Node source(final String xpath) {
		return source.selectSingleNode(xpath);
	}

	String text() throws Exception {
		return written(doc);
	}

	/**
	 * Runs the operation as the history does (execute, undo, redo) and checks that undo gives the
	 * text before back and redo the text after, and that each step tells the view once.
	 * @return the text after, without the XML declaration
	 */
	String run(final IUndoableOperation op) throws Exception {
		final String before = text();
		op.execute(null, null);
		final String after = text();
		assertEquals("events of execute", 1, takeEvents());
		op.undo(null, null);
		assertEquals("undo", before, text());
		assertEquals("events of undo", 1, takeEvents());
		op.redo(null, null);
		assertEquals("redo", after, text());
		assertEquals("events of redo", 1, takeEvents());
		return after.substring(DECL.length());
	}

	private int takeEvents() {
		final int n = events;
		events = 0;
		return n;
	}
}
