/*
 * Models an xsl:attribute instruction as a generic element whose name and namespace attributes are
 * kept in two fields, so callers can read and change them in place. Parsed instances use the QName
 * constructor, while new ones use the String constructor, which delegates to it and then sets both
 * values. asAttribute joins the current namespace and name into a plain attribute QName.
 */
package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.xslteditor.core.model.Constants;

import java.util.Iterator;

import javax.xml.namespace.QName;

/**
 * Konkrete Implementierung eines xsl:attribute Elements.
 * 
 *
 */
public class Attribute extends de.lanritro.xslteditor.core.model.xml.Element {

	/**
	 * Points at the element's own name attribute, so the setter updates that entry instead of
	 * appending a second one; attNamespace plays the same role for namespace.
	 */
	private de.lanritro.xslteditor.core.model.xml.Attribute attName = null;
	private de.lanritro.xslteditor.core.model.xml.Attribute attNamespace = null;

	/**
	 * Konstruktor, welcher vom Parsing genutzt wird
	 * 
	 */
	public Attribute(QName name, Iterator<?> namespaces) {
		super(name, namespaces);
		// Lists name and namespace as the attribute names this class tracks in its own fields.
		internalAtts = new QName[] { Constants.NAME, Constants.NAMESPACE };
	}

	/**
	 * Konstruktor um nachträglich Attribute zu erzeugen.
	 * 
	 * @param name
	 * @param namespace
	 */
	public Attribute(String name, String namespace) {
		// Each setter reuses its field when it is already set and appends a new attribute only
		// when it is null, so this order never adds a duplicate.
		this(Constants.XSL_ATTRIBUTE, EMPTY_ITERATOR);
		setAttName(name);
		setAttNamespace(namespace);
	}

	@Override
	protected void initInternalAttributes() {
		// Every matching attribute reassigns its field, so if name or namespace appears twice, the
		// last one wins.
		for (de.lanritro.xslteditor.core.model.xml.Attribute attribute : attributes) {
			if (attribute.getName().equals(Constants.NAME)) {
				attName = attribute;
			} else if (attribute.getName().equals(Constants.NAMESPACE)) {
				attNamespace = attribute;
			}
		}
		// A missing name is added with an empty value, which leaves attName non-null for
		// getAttName and asAttribute; a missing namespace stays null.
		if (attName == null) {
			attName = new de.lanritro.xslteditor.core.model.xml.Attribute(Constants.NAME, "");
			appendAttribute(attName);
		}

	}

	public de.lanritro.xslteditor.core.model.xml.Attribute asAttribute() {
		// No namespace attribute maps to the empty URI, so name "id" without namespace gives
		// QName("", "id").
		String ns = (attNamespace == null) ? "" : attNamespace.getValue();
		return new de.lanritro.xslteditor.core.model.xml.Attribute(new QName(ns, attName.getValue()), false);
	}

	public String getAttName() {
		return (this.attName != null) ? this.attName.getValue() : "";
	}

	public void setAttName(String name) {
		if (attName != null)
			this.attName.setValue(name);
		else {
			this.attName = new de.lanritro.xslteditor.core.model.xml.Attribute(Constants.NAME, name);
			appendAttribute(attName);
		}
	}

	public String getAttNamespace() {
		// Unlike getAttName, which falls back to "", this returns null when no namespace attribute
		// exists.
		return (this.attNamespace != null) ? this.attNamespace.getValue() : null;
	}

	public void setAttNamespace(String namespace) {
		if (attNamespace != null)
			this.attNamespace.setValue(namespace);
		else {
			this.attNamespace = new de.lanritro.xslteditor.core.model.xml.Attribute(Constants.NAMESPACE, namespace);
			appendAttribute(attNamespace);
		}
	}

}
