package de.lanritro.xslteditor.core.ui.lineviewer;

import static de.lanritro.xslteditor.core.Workbench.createFile;
import static de.lanritro.xslteditor.core.Workbench.design;
import static de.lanritro.xslteditor.core.Workbench.dispatch;
import static de.lanritro.xslteditor.core.Workbench.dragAndDrop;
import static de.lanritro.xslteditor.core.Workbench.open;
import static de.lanritro.xslteditor.core.Workbench.written;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.widgets.TreeItem;

import de.lanritro.xslteditor.core.model.xml.Node;

/**
 * The Design page of a stylesheet opened in the XSL Editor, with its source schema source.xml (and
 * target.xml for an xe.target), both trees expanded.
 */
final class DesignPage {
	static final String SOURCE = "<order xmlns:p=\"urn:p\"><item id=\"1\"><name/><p:price/></item><total/></order>";
	static final String XSL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<?xe.source source.xml#order?>\n"
			+ "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
			+ "<xsl:template match=\"/\"><out no=\"\"><line/><xsl:value-of select=\"order/total\"/></out></xsl:template>"
			+ "</xsl:stylesheet>";

	final IFile file;
	final LineViewer viewer;

	DesignPage(final String name, final String xsl) throws Exception {
		if (!ResourcesPlugin.getWorkspace().getRoot().getProject("p").getFile("source.xml").exists()) {
			createFile("source.xml", SOURCE);
			createFile("target.xml", "<out><line no=\"\"><text/></line><sum/></out>");
		}
		file = createFile(name, xsl);
		viewer = design(open(file)).lineViewer;
		expand();
	}

	void expand() {
		viewer.sourceViewer.expandAll();
		viewer.targetViewer.expandAll();
		dispatch();
	}

	Node source(final String xpath) {
		return viewer.sourceDoc.selectSingleNode(xpath);
	}

	Node target(final String xpath) {
		return viewer.xsltDoc.getRootElement().selectSingleNode(xpath);
	}

	TreeItem item(final Node node) {
		return (node.getOwnerDocument() == viewer.xsltDoc ? viewer.targetViewer : viewer.sourceViewer).find(node);
	}

	/** Drags the node onto the other with the modifiers' operation; the operation done. */
	int drop(final Node dragged, final Node onto, final int operation) throws Exception {
		final int done = dragAndDrop(new TreeItem[] { item(dragged) }, item(onto), operation);
		expand();
		return done;
	}

	String text() throws Exception {
		return written(viewer.xsltDoc);
	}

	/** True when the canvas shows a line of a mapping from the source node to the instruction. */
	boolean line(final Node from, final Node to) {
		if (viewer.connectionMap.containsKey(to)) {
			for (final LineViewer.Connection c : viewer.connectionMap.get(to)) {
				if (c.source == from && viewer.figure.getChildren().contains(viewer.lines.get(c.line))) {
					return true;
				}
			}
		}
		return false;
	}
}
