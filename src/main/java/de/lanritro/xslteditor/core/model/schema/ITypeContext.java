package de.lanritro.xslteditor.core.model.schema;

import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Node;

import java.util.List;

/**
 * Interface for all those things that link logical- to schema-nodes and -elements.
 *
 */
public interface ITypeContext {

    /**
     * Received all children of the current context and creates virtual duplicates if needed.
     *
     * @param parent the <code>Node</code> for which context the children should be received
     * @param childList a list of children for the given parent
     * @param createVirtual <code>true</code> if and only if gaps should be filled with virtualNodes.
     *
     * @return the real children and if indicated virtualNodes where scheme allows but the current does not yet contain
     *         one.
     */
    List<Node> getAllChildren(Node parent, List<Node> childList, boolean createVirtual);

    /**
     * Received all attributes of the current context and creates virtual duplicates if needed.
     *
     * @param parent the <code>Node</code> for which context the children should be received
     * @param attributeList the <code>Node</code>s given in the xslt
     * @param createVirtual <code>true</code> if and only if gaps should be filled with virtualNodes.
     *
     * @return the real children and if indicated virtualNodes where scheme allows but the xslt does not yet contain one
     */
    List<Attribute> getAllAttributes(Element parent, List<Attribute> attributeList, boolean createVirtual);
}
