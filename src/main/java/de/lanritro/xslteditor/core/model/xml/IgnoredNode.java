/*
 * Keeps a fixed sequence of raw StAX events as one leaf node and writes them back to the writer
 * unchanged, in their stored order.
 */
package de.lanritro.xslteditor.core.model.xml;

import de.lanritro.common.lang.CommonMessages;

import java.util.Arrays;
import java.util.List;

import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

public class IgnoredNode extends Node implements LeafNode
{
   private static final XMLEvent[] XMLEVENT_ARRAY_TYPE = new XMLEvent[0];

   private final XMLEvent[] events;

   public IgnoredNode(final List<XMLEvent> events)
   {
      // The list is copied into a new array, so later changes to the caller's list leave this node
      // unchanged. A copy shares the event objects but not the array.
      this.events = events.toArray(XMLEVENT_ARRAY_TYPE);
   }

   @Override
   public void write(final XMLEventWriter writer) throws XMLStreamException
   {
      for (XMLEvent e : events)
      {
         writer.add(e);
      }
   }
   
   @Override
   public String toString()
   {
      return CommonMessages.IgnoredNode_IgnoredNode + Arrays.toString(events);
   }

   @Override
   public Node copy()
   {
      return new IgnoredNode(Arrays.asList(events));
   }
}
