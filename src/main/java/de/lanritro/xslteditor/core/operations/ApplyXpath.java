/*
 * Builds an operation that writes the inherited location path into one XPath-bearing attribute of
 * a target XSL element. The superclass gets the target's parent, the source node and the target.
 * The constructor then picks the attribute and queues an EditXPath that either replaces its value
 * or appends the path to it.
 */
package de.lanritro.xslteditor.core.operations;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.event.NotificationBuffer;
import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.InternalAttribute;
import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xslt.XslElement;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import javax.xml.namespace.QName;

public class ApplyXpath extends LocationPathOperation{

   public ApplyXpath(XslElement target, Node source, boolean appendXPath){
      this(target, source, getNotificationBuffer(target), appendXPath);
   }

   private ApplyXpath(XslElement target, Node source, NotificationBuffer notification, boolean appendXPath){
      super(target.getParent(), source, CommonMessages.CreateValueOf_MapValue, notification, target);

      // If the target declares no attribute whose type contains an XPath, no edit is queued.
      Optional<QName> attributeToChange = attributeToChange(target);
      if(attributeToChange.isPresent()){
         if(appendXPath){
            Attribute attribute = target.getAttribute(attributeToChange.get());
            // Appending joins with a space, so an existing "a" and a path "b" give "a b". A
            // missing or empty value gives just the path.
            String xpath = Optional.ofNullable(attribute).map(Attribute::getValue).filter(s -> !s.isEmpty()).map(s -> s + " " + locationPath).orElse(locationPath);
            addOperation(new EditXPath(target, attributeToChange.get(), xpath, notification));
         }
         else{
            addOperation(new EditXPath(target, attributeToChange.get(), locationPath, notification));
         }
      }
   }

   private Optional<QName> attributeToChange(XslElement target){
      // Pairwise reduction keeps the highest-ranked name seen so far, so select wins over test,
      // and test wins over match. With none of these, the first declared attribute is used.
      return target.getInternalAtts().stream().filter(a -> a.getType().containsXpath()).map(InternalAttribute::getName).reduce(ApplyXpath::preferred);
   }

   private static QName preferred(QName first, QName second){
      Set<QName> names = new HashSet<>();
      names.add(first);
      names.add(second);
      // If neither name is one of the three, the earlier one is kept, so (x, y) gives x.
      return Stream.of(Constants.SELECT, Constants.TEST, Constants.MATCH).filter(names::contains).findFirst().orElse(first);
   }

}
