package de.lanritro.xslteditor.core.operations;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.event.NotificationBuffer;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xpath.XEXPath;
import de.lanritro.xslteditor.core.model.xpath.XPathFactory;
import de.lanritro.xslteditor.core.model.xslt.EvaluableElement;
import de.lanritro.xslteditor.core.model.xslt.EvaluationContext;
import de.lanritro.xslteditor.core.model.xslt.ForEach;
import de.lanritro.xslteditor.core.ui.lineviewer.XPathContentProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jaxen.JaxenException;
import org.jaxen.expr.LocationPath;
import org.jaxen.expr.Step;

/**
 * Wraps the target node in a <code>&lt;xsl:for-each&gt;</code> element and sets its XPath expression to the location
 * path of the source node.<br/>
 * If the target node is not an {@link EvaluationContext} node then the XPaths of its context children are rewritten relative to the new
 * location path; otherwise the target's own XPath is.
 */
public class CreateForEach extends LocationPathOperation {

    public CreateForEach(final Node target, final Node source) {
        this(target, source, getNotificationBuffer(target));
    }

    private CreateForEach(final Node target, final Node source, final NotificationBuffer notification) {
        // The target's parent goes to LocationPathOperation; the target itself becomes the new
        // selection.
        super(target.getParent(), source, CommonMessages.CreateForEach_CreateForEach, notification, target);

        final ForEach forEach = new ForEach();
        // The wrap comes before the XPath edit, so undo resets the XPath before unwrapping.
        addOperation(new WrapNode(target,forEach,notification));
        addOperation(new EditXPath(forEach, locationPath, notification));

        // make the XPaths relative to the new location path
        final Node anchorNode = target.getParent();
        if (!(target instanceof EvaluationContext)) {
            for (EvaluableElement e : XPathContentProvider.getContextChildren(target)) {
                // The rewritten XPath is computed once, here, from the XPaths as they are now;
                // redo applies that fixed string.
                addOperation(new EditXPath(e, rewriteXPaths(e, anchorNode, locationPath),notification));
            }
        } else {
            addOperation(new EditXPath((EvaluableElement)target, rewriteXPaths((EvaluableElement)target, anchorNode, locationPath),notification));
        }
    }
    /**
     * Returns a new XPath expression in which all paths which can be relativized to the given one will be.
     */
    private String rewriteXPaths(EvaluableElement child, Node anchorNode, String anchorPath) {
        // An element without a parsed XPath gets an empty expression.
        if (child.getXPath() == null) {
            return ""; //$NON-NLS-1$
        }
        // check special case
        if (anchorPath.equals(".") || anchorPath.equals("self::node()")) { //$NON-NLS-1$ //$NON-NLS-2$
            return child.getStringXPath();
        }

        // Only the first location path of the anchor is used. An anchor that fails to parse throws
        // a RuntimeException here.
        final List<?> steps = asXPath(anchorPath).getLocations().get(0).getSteps();
        final Map<String,String> replacementMap = new HashMap<String,String>();
        // The steps are cut from a copy, so the child's own parsed XPath stays as its attribute
        // says until the operation runs.
        final XEXPath childXPath = asXPath(child.getStringXPath());
        for (LocationPath path : childXPath.getLocations()) {
            // Absolute paths do not depend on the context node and are left as they are.
            if (!path.isAbsolute()) {
                final List<?> pathSteps = new ArrayList<Step>(path.getSteps());
                boolean doRelativization = true;
                // Only the common prefix is compared: anchor a/b/c against path a/b compares 2
                // steps.
                final int size = path.getSteps().size() >= steps.size() ? steps.size() : pathSteps.size();
                for (int i = 0; i < size; i++) {
                    final Step feStep = (Step)steps.get(i);
                    final Step pathStep = (Step)pathSteps.get(i);
                    // steps are compared by their exact text, abbreviated syntax is not taken into account
                    if (!feStep.getText().equals(pathStep.getText())) {
                        // On the first mismatch the whole path is replaced by an absolute one
                        // built from the enclosing contexts.
                        replacementMap.put(path.getText(), getAbsoluteLocationPath(path, anchorNode));
                        doRelativization = false;
                        break;
                    }
                }
                if (doRelativization) {
                    // Identical steps mean the path selects the for-each node itself; for example,
                    // anchor a/b and path a/b become ".".
                    if (pathSteps.size() == steps.size()) {
                        replacementMap.put(path.getText(), "."); //$NON-NLS-1$
                    } else if (pathSteps.size() < steps.size()) {
                        // A shorter path selects an ancestor of the for-each node: a/b against
                        // the anchor a/b/c becomes "..".
                        replacementMap.put(path.getText(),
                                String.join("/", Collections.nCopies(steps.size() - pathSteps.size(), ".."))); //$NON-NLS-1$
                    } else {
                        // remove all redundant steps
                        for (int i = 0; i < size; i++) {
                            path.getSteps().remove(0);
                        }
                    }
                }
            }
        }
        
        // The root expression's text already reflects the steps removed above; only the collected
        // replacements are applied below.
        String ret = childXPath.getRootExpr().getText();
        for (Map.Entry<String,String> entry : replacementMap.entrySet()) {
            // The key is quoted and so is the replacement, so regex characters in the XPath and
            // '$' in the new path are taken literally. Every occurrence of the key text is
            // replaced.
            ret = ret.replaceAll(Pattern.quote(entry.getKey()), Matcher.quoteReplacement(entry.getValue()));
        }

        return convertToAbbreviatedSyntax(ret);
    }
    
    private XEXPath asXPath(String xpath) {
        try {
            return new XEXPath(xpath);
        } catch (JaxenException e) {
            throw new RuntimeException(e);
        }
    }

    private String getAbsoluteLocationPath(LocationPath path, Node anchorNode) {
        try {
            final LocationPath newPath = new XPathFactory().createRelativeLocationPath();
            List<Step> steps;
            // This starts at the anchor if it is evaluable, otherwise at the parent
            // XPathContentProvider reports for it.
            EvaluableElement parent = anchorNode instanceof EvaluableElement ? (EvaluableElement)anchorNode : XPathContentProvider.getParent(anchorNode);
            newPath.getSteps().addAll(path.getSteps());
            // prepend the steps of every enclosing evaluation context
            while (parent != null) {
                if (parent instanceof EvaluationContext) {
                    // Only the first location path of each context contributes.
                    List<?> contextSteps = parent.getXPath().getLocations().get(0).getSteps();
                    steps = new ArrayList<Step>(newPath.getSteps());
                    newPath.getSteps().clear();
                    newPath.getSteps().addAll(contextSteps);
                    newPath.getSteps().addAll(steps);
                }
                parent = XPathContentProvider.getParent(parent);
            }
            return "/" + newPath.getText(); //$NON-NLS-1$
        } catch (JaxenException ignored) {
            // A null result is returned when the relative path cannot be created.
            return null;
        }
    }

    /**
     * Only // and .. are restored; all other axes keep their full form.
     */
    private String convertToAbbreviatedSyntax(final String xpath) {
        String ret = xpath;
        if (ret.contains("/descendant-or-self::node()/")) { //$NON-NLS-1$
            // For example, a/descendant-or-self::node()/b becomes a//b.
            ret = ret.replaceAll("/descendant-or-self::node\\(\\)/", "//"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        if (ret.contains("parent::node()")) { //$NON-NLS-1$
            ret = ret.replaceAll("parent::node\\(\\)", ".."); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return ret;
    }
}
