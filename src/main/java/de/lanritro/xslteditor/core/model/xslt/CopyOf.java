/*
 * Models xsl:copy-of as an evaluable leaf element whose XPath lives in its select attribute.
 * initInternalAttributes takes the select value and hands it to setXPath, and assignXPath writes a
 * new XPath back by creating, updating or removing that attribute. getSelect and getStringXPath
 * both return "" while no select attribute exists.
 */
package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.xml.LeafNode;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.namespace.QName;

/**
 * Konkrete Implementierung eines xsl:copy-of Elements.
 * 
 *
 */
public class CopyOf extends EvaluableElement implements LeafNode{

	private de.lanritro.xslteditor.core.model.xml.Attribute select;

	/**
	 * Konstruktor um nachträglich xsl:copy-of zu erzeugen.
	 */
	public CopyOf() {
		// An empty iterator means the new element gets no namespace mappings.
		this(Constants.XSL_COPYOF, Collections.EMPTY_LIST.iterator());
	}

	public CopyOf(QName name, Iterator<?> namespaces) {
		super(name, namespaces);
		internalAtts = new QName[] { Constants.SELECT };
	}

	@Override
	protected void initInternalAttributes() {
		// If select appears more than once, each one is passed to setXPath, so the last one ends
		// up in the field.
		for (int i = 0; i < attributes.size(); i++) {
			de.lanritro.xslteditor.core.model.xml.Attribute attribute = attributes.get(i);
			if (attribute.getName().equals(Constants.SELECT)) {
				select = attribute;
				setXPath(select.getValue(), false);
			}
		}

	}

	@Override
	protected void assignXPath(String newXpath) {
		// A null or empty XPath still goes through this create-or-update step and is then removed
		// just below, so such a value leaves no select attribute behind.
		if (select == null) {
			select = new de.lanritro.xslteditor.core.model.xml.Attribute(Constants.SELECT, newXpath);
			appendAttribute(select);
		} else {
			select.setValue(newXpath);
		}
		// falls zugewiesener XPath 'null' oder leer ist, das Attribut entfernen
		if (newXpath == null || newXpath.isEmpty()) {
			removeAttribute(select);
			// Clearing the field makes the next non-empty assignment append a fresh attribute, and
			// it makes both getters return "".
			select = null;
		}
	}

	public Object getSelect() {
		return (select != null) ? select.getValue() : "";
	}

	@Override
	public String getStringXPath() {
		return (select != null) ? select.getValue() : "";
	}

}
