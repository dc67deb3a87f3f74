package de.lanritro.xslteditor.core.operations;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.event.NotificationBuffer;
import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.StringProcessor;
import de.lanritro.xslteditor.core.model.Type;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xslt.Attribute;
import de.lanritro.xslteditor.core.model.xslt.CopyOf;
import de.lanritro.xslteditor.core.model.xslt.EvaluableElement;
import de.lanritro.xslteditor.core.model.xslt.ForEach;
import de.lanritro.xslteditor.core.model.xslt.If;
import de.lanritro.xslteditor.core.model.xslt.ValueOf;
import de.lanritro.xslteditor.core.model.xslt.When;

import javax.xml.stream.XMLStreamException;

/**
 * Maps the location path of the source node onto the target node. <br/>
 * Attributes get the location path as attribute value template, elements get a new <code>&lt;xsl:value-of/&gt;</code> element with
 * that XPath, an <code>&lt;xsl:attribute&gt;</code> is replaced by a plain attribute, and XPath-bearing XSLT elements get the location
 * path appended to their current XPath (using a whitespace).
 */
public class CreateValueOf extends LocationPathOperation {

    public CreateValueOf(final Node target, final Node source) {
        this(target, source, getNotificationBuffer(target));
    }

    private CreateValueOf(final Node target, final Node source, final NotificationBuffer notification) {
        // Unlike CreateCopyOf and CreateForEach, the target itself, not its parent, goes to
        // LocationPathOperation.
        super(target, source, CommonMessages.CreateValueOf_MapValue, notification, target);

        final Type targetType = Type.getInstance(target, ValueOf.class, If.class, CopyOf.class, ForEach.class, When.class, Attribute.class);
        switch (targetType) {
            case ATTRIBUTE:
            case VIRTUAL_ATTRIBUTE: {
                final de.lanritro.xslteditor.core.model.xml.Attribute newAttr = new de.lanritro.xslteditor.core.model.xml.Attribute(target.getName(), false);
                // The braces make an attribute value template, so the path is evaluated: /a/b
                // becomes {/a/b}.
                newAttr.setValue("{" + locationPath + "}");
                // Replacing keeps the attribute's position, and undo restores the original node.
                addOperation(new ReplaceNode(target, newAttr, notification));
                break;
            }
            case ELEMENT:
            case VIRTUAL_ELEMENT: {
                // insert a new xsl:value-of with XPath set to the given location path
                final ValueOf valueOf = new ValueOf(Constants.XSL_VALUEOF, EMPTY_ITERATOR);
                // Location.ON places the value-of on the target element.
                addOperation(new InsertNode(target, valueOf, Location.ON, notification));
                addOperation(new EditXPath(valueOf, locationPath, notification));
                break;
            }
            case XSL_ATTRIBUTE:
                try {
                    final de.lanritro.xslteditor.core.model.xml.Attribute newAttr =
                            StringProcessor.parseAttribute(target, getAttr(((Attribute)target).getAttName(),"{" + locationPath + "}"));
                    // The literal attribute is inserted on the parent before the xsl:attribute is
                    // deleted; undo restores the xsl:attribute first, then removes the literal
                    // one.
                    addOperation(new InsertNode(target.getParent(), newAttr, Location.ON, notification));
                    addOperation(new DeleteNode(target, notification));
                    break;
                } catch (XMLStreamException e) {
                    e.printStackTrace();
                    break;
                }
            case XSL_COPYOF:
            case XSL_FOREACH:
            case XSL_IF:
            case XSL_VALUEOF:
            case XSL_WHEN: {
                final EvaluableElement eval = (EvaluableElement)target;
                String locPath = null;
                // If the target is already a ValueOf, CopyOf, ... and already has an xpath set, append the new locPath 
                if (eval.getStringXPath().length() > 0) {
                    locPath = eval.getStringXPath() + ' ' + locationPath;
                } else {
                    locPath = locationPath;
                }
                addOperation(new EditXPath(eval, locPath, notification));
                break;
            }
            default:
                // Any other target type fails at construction, before anything is added.
                throw new RuntimeException(CommonMessages.CreateValueOf_RuntimeException + target.getClass());
        }
    }

    private String getAttr(final String attName, final String value) {
        try {
            // Any failure while escaping falls back to the unescaped value.
            return attName + "=\"" + StringProcessor.escapeAttributeValue(value) + "\"";
        } catch (Exception e) {
            return attName + "=\"" + value + '"';
        }
    }
}
