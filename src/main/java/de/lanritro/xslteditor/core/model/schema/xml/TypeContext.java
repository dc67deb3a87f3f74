/*
 * Supplies AbstractTypeContext with an instance tree as the schema: an Element's parsed children
 * and attributes are the allowed ones, and each nested context shares the same XMLInstance.
 */
package de.lanritro.xslteditor.core.model.schema.xml;

import de.lanritro.xslteditor.core.model.schema.AbstractTypeContext;
import de.lanritro.xslteditor.core.model.schema.ITypeContext;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class TypeContext extends AbstractTypeContext<XMLInstance, Node> {
	private final XMLInstance xml;

	public TypeContext(final XMLInstance xml, final Node from) {
		super(xml, from);
		this.xml = xml;
	}

	@Override
	protected QName asQname(final Node type) {
		return type.getName();
	}

	@Override
	protected de.lanritro.xslteditor.core.model.xml.Node asVirtualNode(final Node type, final de.lanritro.xslteditor.core.model.xml.Node parent) {
		// Element types become virtual elements and Attribute types virtual attributes; anything
		// else trips the assertion or, with assertions off, yields null.
		if(type instanceof Element) {
			return new de.lanritro.xslteditor.core.model.xml.Element(type.getName(), parent, true, false);
		} else if(type instanceof Attribute) {
			return new de.lanritro.xslteditor.core.model.xml.Attribute(type.getName(), parent, true);
		} else {
			assert false : type;
		}
		return null;
	}

	@Override
	protected ITypeContext newContext(final Node type) {
		return new TypeContext(this.xml, type);
	}

	@Override
	protected List<Node> getAttributes(final XMLInstance schema, final Node node) {
		final List<Node> types = new ArrayList<Node>();
		// The root context has no Element, so it offers no attributes.
		if (node instanceof Element) {
			types.addAll(((Element) node).getAttributes());
		}
		return types;
		}

	@Override
	protected List<Node> getChildren(final XMLInstance schema, final Node node) {
		final List<Node> types = new ArrayList<Node>();
		if (node instanceof Element) {
			types.addAll(((Element) node).getChildren());
		} else {
			// With no Element (the root context), only the first top-level element is offered; an
			// instance with none makes get(0) throw.
			types.add(schema.getChildren().get(0));
		}
		return types;
	}
}
