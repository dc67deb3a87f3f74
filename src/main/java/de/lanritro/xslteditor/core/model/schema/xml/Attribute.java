package de.lanritro.xslteditor.core.model.schema.xml;

import javax.xml.namespace.QName;

/**
 * Schema attribute inferred from an instance document. Equality is by QName only, so an element
 * stores one attribute of each name.
 */
public class Attribute implements Node {
	private final QName name;
	private Node parent;

	public Attribute(final QName name) {
		this.name = name;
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

	@Override
	public boolean equals(final Object obj) {
		if (obj instanceof Attribute) {
			return this.name.equals(((Attribute) obj).name);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return this.name.hashCode();
	}
}
