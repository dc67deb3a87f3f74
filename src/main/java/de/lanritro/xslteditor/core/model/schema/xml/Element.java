/*
 * Builds a tree of element and attribute names from a StAX event stream, merging repeated
 * same-named siblings into one definition. parse reads an element recursively, and appendChild
 * folds duplicates together because equality uses only the qualified name.
 */
package de.lanritro.xslteditor.core.model.schema.xml;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class Element implements Node {
	private final QName name;
	private Node parent;
	/**
	 * Lookups with any same-named Element return the stored one, and insertion order is kept.
	 */
	private final Map<Element, Element> children = new LinkedHashMap<Element, Element>();
	private final Map<Attribute, Attribute> attributes = new LinkedHashMap<Attribute, Attribute>();

	public Element(final QName name) {
		this.name = name;
	}

	/**
	 * The next event must be a start element; the method returns after consuming its matching end
	 * element and skips text and other events in between.
	 */
	public static Element parse(final XMLEventReader reader) throws XMLStreamException {
		final StartElement se = reader.nextEvent().asStartElement();

		final Element e = new Element(se.getName());
		appendAttributes(e, se.getAttributes());
		while (reader.hasNext()) {
			final XMLEvent nextEvent = reader.peek();
			if (nextEvent.isStartElement()) {
				e.appendChild(parse(reader));
			} else if (nextEvent.isEndElement()) {
				assert se.getName().equals(nextEvent.asEndElement().getName());
				reader.nextEvent();
				break;
			} else {
				reader.nextEvent();
			}
		}

		return e;
	}

	protected static void appendAttributes(final Element e, final Iterator<?> attributes) {
		while (attributes.hasNext()) {
			final javax.xml.stream.events.Attribute att = (javax.xml.stream.events.Attribute) attributes.next();
			// Only the name is kept; the attribute value is dropped.
			e.appendAttribute(new Attribute(att.getName()));
		}
	}

	@Override
	public QName getName() {
		return this.name;
	}

	@Override
	public Node getParent() {
		return this.parent;
	}

	@Override
	public void setParent(final Node parent) {
		this.parent = parent;
	}

	public void appendChild(final Element node) {
		node.setParent(this);
		// A stored twin absorbs the new child's attributes and children, so two item siblings with
		// attributes a and b become one item with both.
		final Element e = this.children.get(node);
		if (e != null) {
			e.extendDefinition(node);
		} else{
			this.children.put(node, node);
		}
	}

	private void extendDefinition(final Element newMyself) {
		for(final Attribute attribute : newMyself.getAttributes()) {
			this.appendAttribute(attribute);
		}
		for(final Element child : newMyself.getChildren()) {
			this.appendChild(child);
		}
	}

	public Collection<Element> getChildren() {
		return this.children.values();
	}

	public void appendAttribute(final Attribute a) {
		a.setParent(this);
		// A duplicate is not stored, though its parent is still set to this element.
		if(this.attributes.get(a) == null) {
			this.attributes.put(a, a);
		}
	}

	public Collection<Attribute> getAttributes() {
		return this.attributes.values();
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof Element) {
			return this.name.equals(((Element) obj).name);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return this.name.hashCode();
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		Node n = this;

		// Prepends each local name plus a slash up to a parentless node; leaf under child under
		// root gives root/child/leaf/, then the final slash is cut.
		while (n != null) {
			sb.insert(0, '/');
			sb.insert(0, n.getName().getLocalPart());
			n = n.getParent();
		}

		return sb.substring(0, sb.length() - 1);
	}
}
