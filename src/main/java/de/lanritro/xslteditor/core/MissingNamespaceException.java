/*
 * Reports a missing namespace as an XMLStreamException. It keeps the model node where the problem
 * arose, and its message is a fixed title from CommonMessages.
 */
package de.lanritro.xslteditor.core;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.model.xml.Node;

import javax.xml.stream.XMLStreamException;

public class MissingNamespaceException extends XMLStreamException{
	private static final long serialVersionUID = 1L;
	private final Node sourceNode;

	public MissingNamespaceException(Node sourceNode) {
		super(CommonMessages.MissinNamespaceTitle);
		this.sourceNode=sourceNode;
	}

	public Node getSourceNode() {
		return sourceNode;
	}
	
}
