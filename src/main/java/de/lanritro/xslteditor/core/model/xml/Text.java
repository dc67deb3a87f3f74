/*
 * Holds one piece of character data in the model tree, fixed once built, with flags for
 * whitespace, ignorable whitespace and CDATA. write emits it as a single StAX event, CDATA or
 * plain characters depending on the flag, and copy rebuilds it with every flag kept.
 */
package de.lanritro.xslteditor.core.model.xml;

import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

/**
 * Textknoten in einer Element-Node
 */
public class Text extends Node implements LeafNode {
	private final String text;
	private final boolean isWhiteSpace;
	private final boolean isWhiteSpaceIgnorable;
	private final boolean isCData;
	
	/**
	 * The one-argument form marks the text as ordinary character data: not whitespace, not
	 * ignorable, not CDATA.
	 */
	public Text(final String text) {
		this.text = text;
		this.isWhiteSpace = false;
		this.isWhiteSpaceIgnorable = false;
		this.isCData = false;
	}
	
	public Text(final String text, boolean isWhiteSpace, boolean isWhiteSpaceIgnorable, boolean isCData) {
		this.text = text;
		this.isWhiteSpace = isWhiteSpace;
		this.isWhiteSpaceIgnorable = isWhiteSpaceIgnorable;
		this.isCData = isCData;
	}
	
	public String getText() {
		return text;
	}
	
	public boolean isWhiteSpaceIgnorable() {
		return isWhiteSpaceIgnorable;
	}
	
	public boolean isWhiteSpace() {
		return isWhiteSpace;
	}

	public boolean isCData() {
		return isCData;
	}
	
	@Override
	public void write(final XMLEventWriter xmlw) throws XMLStreamException{
		xmlw.add(isCData() ? FACTORY.createCData(text) : FACTORY.createCharacters(text));
	}
	
	@Override
	public String toString() {
		// The whitespace check runs first, so a node flagged both whitespace and CDATA prints
		// WHITESPACE. Otherwise at most 20 characters are shown: a 50-character CDATA text prints
		// as CDATA followed by its first 20 characters.
		if(isWhiteSpace){
			return "WHITESPACE";
		}else if(isCData){
			return new StringBuilder("CDATA ").append(text.substring(0, Math.min(text.length(), 20))).toString();
		}else{
			return new StringBuilder("TEXT ").append(text.substring(0, Math.min(text.length(), 20))).toString();
		}
	}
	
	@Override
	public Node copy() {
		return new Text(text, isWhiteSpace, isWhiteSpaceIgnorable, isCData);
	}
}
