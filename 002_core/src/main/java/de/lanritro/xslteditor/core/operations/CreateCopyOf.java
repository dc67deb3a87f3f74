package de.lanritro.xslteditor.core.operations;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.event.NotificationBuffer;
import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xslt.CopyOf;

public class CreateCopyOf extends LocationPathOperation{

   public CreateCopyOf(Node target, Node source, Location location, CopyOf copyOf){
      this(target, source, location, getNotificationBuffer(target), copyOf);
   }

   private CreateCopyOf(Node target, Node source, Location location, NotificationBuffer notification, CopyOf copyOf){
      super(target, source, CommonMessages.CreateCopyOf_CopyNode, notification, copyOf);
      // The insert is queued before the select edit, so the XPath is set on a copy-of already
      // placed at the location.
      addOperation(new InsertNode(target, copyOf, location, notification));
      addOperation(new EditXPath(copyOf, Constants.SELECT, locationPath, notification));
   }

}
