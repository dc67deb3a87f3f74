/*
 * Parent link and qualified name shared by instance-tree elements and attributes.
 */
package de.lanritro.xslteditor.core.model.schema.xml;

import javax.xml.namespace.QName;

public interface Node {
	public Node getParent();
	public void setParent(final Node parent);
	public QName getName();
}
