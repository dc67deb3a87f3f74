/*
 * Holds the text of an XML comment as a leaf node and writes it back as a StAX comment event.
 */
package de.lanritro.xslteditor.core.model.xml;

import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

public class Comment extends Node implements LeafNode {

	private final String text;

	public Comment(String text) {
		this.text = text;
	}

	@Override
	public void write(XMLEventWriter writer) throws XMLStreamException {
		writer.add(FACTORY.createComment(text));
	}

	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		// Only the first 20 characters appear, so a 50-character comment shows its first 20
		// between the markers.
		return new StringBuilder("<!-- ").append(text.substring(0, Math.min(text.length(), 20))).append(" -->").toString();
	}

	@Override
	public Node copy() {
		return new Comment(text);
	}
}
