/*
 * Keeps a processing instruction's target and data in final fields, writes it as one StAX event
 * built by FACTORY, and copies it as a new node with the same strings.
 */
package de.lanritro.xslteditor.core.model.xml;

import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

public class ProcessingInstruction extends Node implements LeafNode {

	private final String target;
	private final String data;

	public ProcessingInstruction(String target, String data) {
		this.target = target;
		this.data = data;
	}

	@Override
	public void write(XMLEventWriter writer) throws XMLStreamException {
		writer.add(FACTORY.createProcessingInstruction(target, data));
	}

	public String getTarget() {
		return target;
	}

	public String getData() {
		return data;
	}

	@Override
	public String toString() {
		// Shows at most the first 20 characters of the data, like Comment.
		return new StringBuilder("<?").append(target).append(' ').append(data.substring(0, Math.min(data.length(), 20))).append("?>").toString();
	}

	@Override
	public Node copy() {
		// Sharing the strings is enough, since String values cannot change and both fields are
		// final.
		return new ProcessingInstruction(target, data);
	}
}
