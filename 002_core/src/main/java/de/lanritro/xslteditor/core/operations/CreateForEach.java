package de.lanritro.xslteditor.core.operations;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.event.NotificationBuffer;
import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.EvaluableNode;
import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xpath.XEXPath;
import de.lanritro.xslteditor.core.model.xpath.XPathFactory;
import de.lanritro.xslteditor.core.model.xslt.EvaluationContext;
import de.lanritro.xslteditor.core.model.xslt.ForEach;
import de.lanritro.xslteditor.core.model.xslt.XslElement;
import de.lanritro.xslteditor.core.ui.lineviewer.XPathContentProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.jaxen.JaxenException;
import org.jaxen.expr.LocationPath;
import org.jaxen.expr.Step;

/**
 * <ul>
 * <li>wraps the target node in a {@link ForEach} element</li>
 * <li>rewrites the XPaths contained in that {@link Node} and its context children
 * that are relative to the context node</li>
 * </ul>
 */
@SuppressWarnings("rawtypes")
public class CreateForEach extends LocationPathOperation {

   public CreateForEach(Node target, Node source) {
      this(target, source, getNotificationBuffer(target));
   }

   private CreateForEach(Node target, Node source, NotificationBuffer notification) {
      // The parent is the operation target because wrapping changes its children.
      super(target.getParent(), source, CommonMessages.CreateForEach_CreateForEach, notification, target);
      ForEach forEach = new ForEach();
      // Wrap first, then give the new for-each the dragged path as its select.
      addOperation(new WrapNode(target, forEach, notification));
      addOperation(new EditXPath(forEach, Constants.SELECT, locationPath, notification));
      // Paths that cannot be made relative are resolved upward from this node.
      Node anchorNode = target.getParent();
      // The wrapped element's own XPaths are rewritten as well as those of its context children.
      if (target instanceof EvaluableNode) {
         adjustXPaths((XslElement) target, notification, anchorNode);
      }

      for (EvaluableNode e : XPathContentProvider.getContextChildren(target)) {
         if (e instanceof XslElement) {
            adjustXPaths((XslElement) e, notification, anchorNode);
         }

         // Attribute value templates are rewritten inside their braces. Under a for-each on "a/b",
         // "{a/b/c}" becomes "{c}". The old attribute is then swapped for a new one.
         if (e instanceof Attribute && e.isEvaluable()) {
            Attribute oldAttr = (Attribute) e;
            Attribute newAttr = new Attribute(oldAttr.getName(), false);
            newAttr.setValue(oldAttr.getValue());
            oldAttr.getXPaths().stream()
                  .collect(Collectors.toMap(x -> x.toString(), x -> rewriteXPaths(x, anchorNode, locationPath)))
                  .forEach((o,
                        n) -> newAttr.setValue(
                              newAttr.getValue().replace("{" + o + "}", "{" + n + "}")));
            addOperation(new ReplaceNode(oldAttr, newAttr, notification));
         }
      }

   }

   @SuppressWarnings({ "unchecked" })
   private void adjustXPaths(XslElement target, NotificationBuffer n, Node anchorNode) {
      // An attribute without a parsed XPath gets "" from rewriteXPaths.
      for (QName name : target.getAttributeNamesForXPaths()) {
         addOperation(new EditXPath(target, name, rewriteXPaths(target.getXPath(name), anchorNode, locationPath), n));
      }
   }

   /**
    * Rewrites the relative location paths of a child XPath against the path of the
    * created {@link ForEach}: paths sharing the anchor path's steps lose that prefix
    * (or become "."), all other relative paths are made absolute. Absolute paths are
    * left untouched.
    *
    * @param childsXPath the XPath of a child element or attribute
    * @param anchorNode the node the absolute paths are resolved from
    * @param anchorPath XPath of the created {@link ForEach}
    * @return the rewritten XPath in abbreviated syntax
    */
   private String rewriteXPaths(XEXPath childsXPath, Node anchorNode, String anchorPath) {
      if (childsXPath == null) {
         return "";
      } else if (".".equals(anchorPath) || "self::node()".equals(anchorPath)) {
         return childsXPath.toString();
      }
      // anchorPath should always be only one path!
      List<?> steps = ((LocationPath) asXPath(anchorPath).getLocations().get(0)).getSteps();
      Map<String, String> replacementMap = new HashMap<>();

      for (LocationPath path : childsXPath.getLocations()) {
         /*
          * don't touch absolute paths!
          */
         if (!path.isAbsolute()) {
            List<?> pathSteps = new ArrayList<>(path.getSteps());
            boolean doRelativization = true;
            // compare the common leading steps
            int size = path.getSteps().size() >= steps.size() ? steps.size() : pathSteps.size();
            for (int i = 0; i < size; i++) {
               Step feStep = (Step) steps.get(i);
               Step pathStep = (Step) pathSteps.get(i);
               // Steps are compared by text, predicates included. The first mismatch makes the
               // path absolute.
               if (!feStep.getText().equals(pathStep.getText())) {
                  replacementMap.put(path.getText(), getAbsoluteLocationPath(path, anchorNode));
                  doRelativization = false;
                  break;
               }
            }
            if (doRelativization) {
               // With anchor "a/b": "a/b" becomes ".", "a" and "x/y" become absolute, and "a/b/c"
               // becomes "c".
               if (pathSteps.size() == steps.size()) {
                  replacementMap.put(path.getText(), ".");
               } else if (pathSteps.size() < steps.size()) {
                  replacementMap.put(path.getText(), getAbsoluteLocationPath(path, anchorNode));
               } else {
                  // drop the shared prefix directly in the parsed path
                  for (int i = 0; i < size; i++) {
                     // Removes the prefix from the parsed tree itself. The getRootExpr text read
                     // below shows this change; the other cases go through the map.
                     path.getSteps().remove(0);
                  }
               }
            }
         }
      }
      // Replacement is textual, so every occurrence of a key in the expression changes.
      String xpath = childsXPath.getRootExpr().getText();
      for (Map.Entry<String, String> entry : replacementMap.entrySet()) {
         // Quoting keeps characters such as "[", "$" and "\" literal on both sides.
         xpath = xpath.replaceAll(Pattern.quote(entry.getKey()), Matcher.quoteReplacement(entry.getValue()));
      }
      return convertToAbbreviatedSyntax(xpath);
   }

   /**
    * A parse failure of the anchor path surfaces as an unchecked exception.
    */
   private XEXPath asXPath(String xpath) {
      try {
         return new XEXPath(xpath);
      } catch (JaxenException e) {
         throw new RuntimeException(e);
      }
   }

   private String getAbsoluteLocationPath(LocationPath path, Node anchorNode) {
      try {
         LocationPath newPath = new XPathFactory().createRelativeLocationPath();
         // Starts at the anchor if it is evaluable, otherwise at its nearest evaluable parent.
         EvaluableNode parent = anchorNode instanceof EvaluableNode && ((EvaluableNode) anchorNode).isEvaluable()
               ? (EvaluableNode) anchorNode : XPathContentProvider.getParent(anchorNode);
         newPath.getSteps().addAll(path.getSteps());
         // Each enclosing context's steps are prepended while walking up, so outer steps end up
         // first. A for-each "a" around a for-each "b" turns "c" into "/a/b/c".
         while (parent != null) {
            if (parent instanceof EvaluationContext) {
               EvaluationContext context = (EvaluationContext) parent;
               for (XEXPath xpath : context.getXPaths()) {
                  List<?> contextSteps = ((LocationPath) xpath.getLocations().get(0)).getSteps();
                  List<Step> steps = new ArrayList<>(newPath.getSteps());
                  newPath.getSteps().clear();
                  newPath.getSteps().addAll(contextSteps);
                  newPath.getSteps().addAll(steps);
               }
            }
            parent = XPathContentProvider.getParent((Node) parent);
         }
         return "/" + newPath.getText();
      } catch (JaxenException e) {
         return null;
      }
   }

   private String convertToAbbreviatedSyntax(String xpath) {
      String copy = xpath;
      // The parsed text uses the long forms. This restores "//" and "..", e.g.
      // "a/descendant-or-self::node()/b" becomes "a//b".
      if (copy.contains("/descendant-or-self::node()/")) {
         copy = copy.replaceAll("/descendant-or-self::node\\(\\)/", "//");
      }
      if (copy.contains("parent::node()")) {
         copy = copy.replaceAll("parent::node\\(\\)", "..");
      }
      return copy;
   }

}
