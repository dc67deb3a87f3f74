package de.lanritro.xslteditor.core.model.xpath;

import de.lanritro.xslteditor.core.model.xml.Element;

import java.util.HashMap;
import java.util.Map;

/**
 * Resolves XPath prefixes against one element's in-scope namespaces and caches each answer per
 * prefix.
 */
public class NamespaceContext implements org.jaxen.NamespaceContext {
	private final Element element;
	private final Map<String, String> namespaces = new HashMap<>();

	public NamespaceContext(Element element) {
		this.element = element;
	}

	@Override
	public String translateNamespacePrefixToUri(String prefix) {
		String nsURI = namespaces.get(prefix);
		// A null result is stored as well but still reads back as null, so an unresolved prefix is
		// looked up on the element again each time.
		if (nsURI == null) {
			nsURI = element.getNamespaceURI(prefix);
			namespaces.put(prefix, nsURI);
		}
		return nsURI;
	}

}
