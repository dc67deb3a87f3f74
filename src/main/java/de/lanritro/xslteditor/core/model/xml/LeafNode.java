package de.lanritro.xslteditor.core.model.xml;

/**
 * Model for a leaf node that does not have any children nodes.
 */
public interface LeafNode
{
   // Marker interface
}
