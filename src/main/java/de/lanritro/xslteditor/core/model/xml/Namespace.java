/*
 * Models one prefix-to-URI binding in an Element's namespace scope. The element emits its bindings
 * itself when it writes its start tag, so this node writes nothing. A null prefix or URI is stored
 * as an empty string, and the empty prefix stands for the default namespace.
 */
package de.lanritro.xslteditor.core.model.xml;

import java.util.List;

import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

public class Namespace extends Node implements LeafNode
{
   private final String              uri;

   private final String              prefix;


   /**
    * Get the URI of the namespace
    */
   public String getUri()
   {
      return uri;
   }

   /**
    * Get the prefix of the namespace
    */
   public String getPrefix()
   {
      return prefix;
   }


   /**
    * Create a namespace without parent
    */
   public Namespace(final String prefix, final String uri)
   {
      this.uri = (uri != null) ? uri : "";
      this.prefix = (prefix != null) ? prefix : ""; // Can be null or empty for
      // default namespace
   }


   public Namespace(final Node parent, final String prefix, final String uri)
   {
      this(prefix, uri);
      setParent(parent);
   }


   @Override
   public Node nextSibling()
   {
      // Siblings come from the parent element's namespace list, in declaration order, so the
      // parent must be an Element.
      final List<Namespace> namespaces = ((Element) getParent()).getNamespaces();
      final int nextIndex = namespaces.indexOf(this) + 1;
      return nextIndex < namespaces.size() ? namespaces.get(nextIndex) : null;
   }


   @Override
   public Node previousSibling()
   {
      final List<Namespace> namespaces = ((Element) getParent()).getNamespaces();
      final int previousIndex = namespaces.indexOf(this) - 1;
      return previousIndex >= 0 ? namespaces.get(previousIndex) : null;
   }


   @Override
   public void write(final XMLEventWriter writer) throws XMLStreamException
   {
      // Handled by element
   }


   public XMLEvent asEvent()
   {
      return FACTORY.createNamespace(getPrefix(), getUri());
   }


   public Namespace createCopy()
   {
      // Unlike copy(), the result keeps the same parent reference but is not added to that
      // parent's namespace list.
      return new Namespace(getParent(), prefix, uri);
   }


   @Override
   public String toString()
   {
      final StringBuilder sb = new StringBuilder();
      // For example, prefix "xsl" with URI "u" gives xmlns:xsl="u", and an empty prefix gives
      // xmlns="u".
      sb.append("xmlns");
      if (prefix.length() > 0)
      {
         sb.append(':');
         sb.append(prefix);
      }
      sb.append('=');
      sb.append('\"');
      sb.append(uri);
      sb.append('\"');
      return sb.toString();
   }


   @Override
   public Node copy()
   {
      return new Namespace(prefix, uri);
   }
}
