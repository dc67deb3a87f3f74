/*
 * Models an XML attribute as a leaf node of the editor tree. An attribute is either real, meaning
 * it was parsed or edited and is written back on output, or virtual, meaning the schema proposed
 * it, so it is empty and never written. The parent Element's attribute list answers sibling
 * lookups and the internal flag.
 */
package de.lanritro.xslteditor.core.model.xml;

import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

public class Attribute extends Node implements LeafNode {

	protected final QName  name;
	protected String value;
	protected boolean isVirtual;

	public Attribute(QName name, String value) {
		this.name = name;
		this.value = value;
	}

	public Attribute(QName name, Node parent, boolean isVirtual) {
		// Virtual attributes start with an empty value.
		this(name, "");
		this.isVirtual = isVirtual;
		setParent(parent);
	}

	public Attribute(QName name, boolean isVirtual) {
		this(name, "");
		this.isVirtual = isVirtual;
	}

	@Override
	public QName getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	@Override
	public boolean isVirtual() {
		return isVirtual;
	}

	public void setVirtual(boolean isVirtual) {
		this.isVirtual = isVirtual;
		// Making an attribute virtual discards any value it held.
		if(this.isVirtual) this.value = "";
	}

	public boolean isInternal() {
		if(getParent()==null)
			return false;
		// The parent is cast to Element, which decides whether this attribute is internal.
		if(((Element) getParent()).isInternalAttribute(this))
			return true;
		return false;
	}

	@Override
	public Node nextSibling() {
		List<Attribute> attributes = ((Element)getParent()).getAttributes();
		// Sibling order is the position in the parent's attribute list, found by indexOf.
		int nextIndex = attributes.indexOf(this) + 1;
		return nextIndex < attributes.size() ? attributes.get(nextIndex) : null;
	}

	@Override
	public Node previousSibling() {
		List<Attribute> attributes = ((Element)getParent()).getAttributes();
		int previousIndex = attributes.indexOf(this) - 1;
		return previousIndex >= 0 ? attributes.get(previousIndex) : null;
	}


	@Override
	public void write(XMLEventWriter writer) throws XMLStreamException {
		// Virtual attributes are skipped, so only real attributes reach the output.
		if(!isVirtual)
			writer.add(FACTORY.createAttribute(name, value));
	}

	public void setValue(String value) {
		this.value = value;
	}
	@Override
	public String toString() {
		// For example, a virtual attribute named "x" prints as @x="" V*; a namespaced name prints
		// in the QName {uri}local form.
		return new StringBuilder("@").append(name).append("=\"").append(value).append('"').append(isVirtual?" V*":"").append(isInternal()?" I*":"").toString();
	}

	@Override
	public Node copy() {
		// The copy has no parent; setVirtual clears the value again if the source was virtual.
		Attribute attr = new Attribute(getName(), value);
		attr.setVirtual(isVirtual);
		return attr;
	}


	public String getFullFace() {

		String prefix = name.getPrefix();
		// Uses the prefix rather than the namespace URI; for example, prefix xsl, local part
		// version and value 1.0 give xsl:version="1.0".
		String nameValue = name.getLocalPart()+"="+"\""+value+"\"";

		if(!prefix.isEmpty()){
			return prefix+":"+nameValue;
		}else{
			return nameValue;
		}
	}

}
