package de.lanritro.xslteditor.core.operations;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.event.NotificationBuffer;
import de.lanritro.xslteditor.core.model.ViewAs;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xslt.Stylesheet;

import java.util.List;

/**
 * Deletes several nodes as one undoable step, deleting only the roots that
 * ViewAs.independentBranchRoots returns for them.
 */
public class DeleteNodes extends CompositeOperation {

    /**
     * Builds a top-level DeleteNodes operation for the given nodes.
     * There must not be any <code>xsl:stylesheet</code> node among the <code>nodes</code>.<br/>
     * Afterwards the next sibling of the first node becomes the new selection, else its previous sibling, else its parent;
     * virtual siblings and siblings that are deleted as well are skipped.
     * @param nodes to be deleted in one step. Each node should be the sibling of all the others. This method doesn't check for that.
     */
    public DeleteNodes(final Node[] nodes) {
        // The nodes array must not be empty: its first node supplies both the buffer and the basis
        // for the new selection.
        this(nodes, getNotificationBuffer(nodes[0]), true, getNewSelection(nodes));
    }
    
    /**
     * Builds a DeleteNodes operation to be used as part of another composite operation.
     */
    DeleteNodes(final Node[] nodes, final NotificationBuffer notification) {
        // When nested, this neither fires events nor changes the selection; the enclosing
        // top-level operation does.
        this(nodes, notification, false);
    }
    
    /**
     * Builds a DeleteNodes operation deleting the independent branch roots among the given nodes.
     */
    private DeleteNodes(final Node[] nodes, final NotificationBuffer notification, final boolean isTopLevelOperation, final Node ... newSelection) {
        super(CommonMessages.DeleteNodes_DeleteSelectedNodes, notification, isTopLevelOperation, newSelection);
        // Each returned root gets one DeleteNode, in list order, so undo restores them in reverse.
        final List<Node> branchRoots = ViewAs.independentBranchRoots(nodes);
        for (final Node node : branchRoots) {
            // These asserts only run with -ea; otherwise virtual nodes or a stylesheet reach
            // DeleteNode unchecked.
            assert !node.isVirtual();
            assert !(node instanceof Stylesheet);
            addOperation(new DeleteNode(node, notification));
        }
    }

    private static Node getNewSelection(final Node[] nodes) {
        Node selection;
        // The selection is chosen before anything is deleted, from the first node's neighbours
        // only.
        final Node nextSibling = nodes[0].nextSibling();
        final Node prevSibling = nodes[0].previousSibling();
        final Node parent = nodes[0].getParent();
        final List<Node> roots = ViewAs.independentBranchRoots(nodes);
        if (nextSibling != null && !nextSibling.isVirtual() && !willBeDeleted(roots, nextSibling)) { // prefer a sibling that remains
            selection = nextSibling;
        } else if (prevSibling != null && !prevSibling.isVirtual() && !willBeDeleted(roots, prevSibling)) {
            selection = prevSibling;
        } else {
            selection = parent;
        }
        return selection;
    }

    /**
     * A node counts as deleted when isAncestorOf holds for one of the roots and that node.
     */
    private static boolean willBeDeleted(final List<Node> roots, final Node node) {
        for (Node n : roots) {
            if (n.isAncestorOf(node)) {
                return true;
            }
        }
        return false;
    }
}
