/*
 * Inserts a new xsl:copy-of at the given location relative to the target node and sets its XPath
 * to the location path of the source node. The location path is computed with the target's parent
 * as anchor, and the work is done as two steps in one operation.
 */
package de.lanritro.xslteditor.core.operations;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.event.NotificationBuffer;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xslt.CopyOf;

/**
 * Inserts a new <code>&lt;xsl:copy-of/&gt;</code> element with an XPath set to the location path of the source node.
 */
public class CreateCopyOf extends LocationPathOperation {

    public CreateCopyOf(final Node target, final Node source, final Location location, final CopyOf copyOf) {
        // Takes the notification buffer from the target's owner document, so both steps report to
        // that document.
        this(target, source, location, getNotificationBuffer(target), copyOf);
    }

    private CreateCopyOf(final Node target, final Node source, final Location location, final NotificationBuffer notification, final CopyOf copyOf) {
        super(target.getParent(), source, CommonMessages.CreateCopyOf_CopyNode, notification, copyOf);

        // The element is inserted before its XPath is set, so the edit applies to a node that is
        // already in the document.
        addOperation(new InsertNode(target, copyOf, location, notification));
        addOperation(new EditXPath(copyOf, locationPath, notification));
    }
}
