/*
 * Checks the text typed for an attribute of one element. Empty text gets its own message.
 * Otherwise the text is parsed by StringProcessor.parseAttribute against the element, and
 * attributes that the element reports as internal are rejected. A name already on the element is
 * also rejected, unless an existing attribute is being edited and keeps its name. The result is
 * null when valid, otherwise a message, as IInputValidator expects. The element's attributes are
 * read once in the constructor.
 */
package de.lanritro.xslteditor.core.validators;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.model.StringProcessor;
import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Element;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

/**
 * This class check an attribute for valid entry and the element for another existing attribute with the same name
 *
 */
public class AttributeValidator extends AbstractValidator {

   private Element node = null;
   /**
    * Keyed by attribute name and filled once in the constructor, so attributes added to the
    * element later are not seen here.
    */
   private final Map<QName, Attribute> attributes = new HashMap<QName, Attribute>();
   private final Attribute attr;
   private final boolean edit;

   /**
    * @param contextNode
    *           Node to check
    */
   public AttributeValidator(final Element contextNode, final Attribute attr, final boolean edit) {
      this.node = contextNode;
      this.attr = attr;
      this.edit = edit;

      for (final Attribute attribute : this.node.getAttributes()) {
         this.attributes.put(attribute.getName(), attribute);
      }
   }

   @Override
   public String isValid(final String newText) {
      try {
         if (newText.isEmpty())
            return CommonMessages.AttributeValidator_EmptyAttribute;

         final Attribute a = StringProcessor.parseAttribute(this.node, newText);
         if (this.node.isInternalAttribute(a)) {
            return MessageFormat.format(CommonMessages.AttributeValidator_IntAttrErrorMessage,
                     a.getName().getLocalPart(), this.node.getName().getLocalPart());
         }
         // The duplicate check is skipped only when editing an existing attribute whose parsed
         // name is unchanged; e.g. editing a="1" to a="2" passes, but renaming it to b fails if b
         // exists.
         if (this.attr == null || (this.edit && !this.attr.getName().equals(a.getName())) || !this.edit) {
            if (this.attributes.containsKey(a.getName())) {
               return MessageFormat.format(
                        CommonMessages.AttributeValidator_ElementContainsAttributeErrorMessage, this.node
                                 .getName().getLocalPart(), a.getName());
            }
         }

      } catch (final XMLStreamException e) {
         // The parser message becomes the returned error text.
         return handleException(e);
      }
      return null;
   }
}
