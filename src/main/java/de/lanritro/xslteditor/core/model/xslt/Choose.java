package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.xslteditor.core.model.Constants;

import java.util.Iterator;

import javax.xml.namespace.QName;

/**
 * Konkrete Implementierung eines xsl:choose Element.
 * 
 *
 */
public class Choose extends de.lanritro.xslteditor.core.model.xml.Element {

	/**
	 * Konstruktor, welcher vom Parsing genutzt wird
	 * 
	 */
	public Choose(QName name, Iterator<?> namespaces) {
		super(name, namespaces);

	}

	/**
	 * Konstruktor um nachträglich xsl:choose Elemente zu erzeugen.
	 */
	public Choose() {
		// Uses the xsl:choose name with no namespace declarations, as a new element has none.
		this(Constants.XSL_CHOOSE, EMPTY_ITERATOR);
	}

}
