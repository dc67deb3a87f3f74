/*
 * Models an xsl:element instruction as a generic element whose name and namespace attributes are
 * kept in two fields. The QName constructor serves parsing, and the String constructor builds new
 * instances and then sets both values through the setters. asElement joins the current namespace
 * and name into the QName of a plain element; a missing namespace counts as the empty URI.
 */
package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.xslteditor.core.model.Constants;

import java.util.Iterator;

import javax.xml.namespace.QName;

/**
 * Konkrete Implementierung eines xsl:element Elements.
 * 
 *
 */
public class Element extends de.lanritro.xslteditor.core.model.xml.Element {

	/**
	 * Points at the element's own name attribute, so setAttName updates it in place; attNamespace
	 * does the same for namespace.
	 */
	private de.lanritro.xslteditor.core.model.xml.Attribute attName = null;
	private de.lanritro.xslteditor.core.model.xml.Attribute attNamespace = null;

	/**
	 * Konstruktor, welcher vom Parsing genutzt wird
	 * 
	 */
	public Element(QName name, Iterator<?> namespaces) {
		super(name, namespaces);
		// Lists name and namespace as the attribute names this class tracks in its own fields.
		internalAtts = new QName[] { Constants.NAME, Constants.NAMESPACE };
	}

	/**
	 * Konstruktor um nachträglich xsl:element zu erzeugen.
	 * 
	 * @param name
	 * @param namespace
	 */
	public Element(String name, String namespace) {
		// Each setter reuses its field when it is already set and appends a new attribute only
		// when it is null, so this order adds no duplicate.
		this(Constants.XSL_ELEMENT, EMPTY_ITERATOR);
		setAttName(name);
		setAttNamespace(namespace);
	}

	@Override
	protected void initInternalAttributes() {
		// Each match reassigns its field, so with duplicate name or namespace attributes the last
		// one wins.
		for (de.lanritro.xslteditor.core.model.xml.Attribute attribute : attributes) {
			if (attribute.getName().equals(Constants.NAME)) {
				attName = attribute;
			} else if (attribute.getName().equals(Constants.NAMESPACE)) {
				attNamespace = attribute;
			}
		}
		// A missing name is added with an empty value, so attName is non-null afterwards; a
		// missing namespace stays null.
		if (attName == null) {
			attName = new de.lanritro.xslteditor.core.model.xml.Attribute(Constants.NAME, "");
			appendAttribute(attName);
		}

	}

	public de.lanritro.xslteditor.core.model.xml.Element asElement() {
		// For name "row" and no namespace attribute, the result is an element named QName("",
		// "row").
		String ns = (attNamespace == null) ? "" : attNamespace.getValue();
		return new de.lanritro.xslteditor.core.model.xml.Element(new QName(ns, attName.getValue()), false);
	}

	public String getAttName() {
		// Unlike the xsl:attribute class, there is no fallback to "" here; this reads attName
		// directly.
		return this.attName.getValue();
	}

	public String getAttNamespace() {
		// Returns null, not "", when no namespace attribute exists.
		return (this.attNamespace != null) ? this.attNamespace.getValue() : null;
	}

	public void setAttName(String name) {
		if (attName != null)
			this.attName.setValue(name);
		else {
			this.attName = new de.lanritro.xslteditor.core.model.xml.Attribute(Constants.NAME, name);
			appendAttribute(attName);
		}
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
