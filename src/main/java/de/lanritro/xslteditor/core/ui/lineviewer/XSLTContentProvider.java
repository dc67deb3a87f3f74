/*
 * Supplies the tree structure of an XML/XSLT node model to a JFace tree viewer and keeps that
 * viewer in step with model changes. A node's visible children are its namespaces first, then its
 * non-internal attributes, then its child nodes minus ignored nodes and whitespace-only text.
 * Setting a new input moves the provider's model change listener from the old document to the new
 * one. Structure and XPath changes then refresh the viewer and are relayed through the public
 * notification support. inputChanged has to run before any change event arrives, because the
 * handlers use the viewer it stores.
 */
package de.lanritro.xslteditor.core.ui.lineviewer;

import de.lanritro.xslteditor.core.event.ModelChangeListener;
import de.lanritro.xslteditor.core.event.ViewerNotificationSupport;
import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Document;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.IgnoredNode;
import de.lanritro.xslteditor.core.model.xml.Namespace;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xml.Text;
import de.lanritro.xslteditor.core.model.xslt.EvaluableElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.TreeItem;

public class XSLTContentProvider implements ITreeContentProvider, ModelChangeListener {

  /**
   * Shared result for a null element, so that case allocates nothing.
   */
  private static final Object[] EMPTY_ARRAY = new Object[0];
  /**
   * Assigned in inputChanged and dereferenced by both change handlers.
   */
  private TreeViewer viewer;

  /**
   * Relays structure and XPath events to other listeners only after this provider has updated the
   * viewer.
   */
  public final ViewerNotificationSupport notification = new ViewerNotificationSupport();

  @Override
  public Object[] getChildren(final Object element) {
    // A null element yields no children instead of an exception.
    if (element == null)
      return EMPTY_ARRAY;
    final List<Node> children = new ArrayList<Node>();
    if (element instanceof Element) {
      final Element e = (Element) element;
      if (!e.getNamespaces().isEmpty())
        for (final Namespace n : e.getNamespaces()) {
          children.add(n);
        }
      if (!e.getAttributes().isEmpty())
        for (final Attribute a : e.getAttributes()) {
          if (a.isInternal()) {
            continue;
          }
          children.add(a);
        }
    }
    // Any non-null element must be a Node, or this cast throws ClassCastException.
    for (final Node node : ((Node) element).getChildren()) {
      if (node instanceof IgnoredNode) {
        continue;
      }
      // Whitespace-only text nodes, such as indentation between tags, are left out of the tree.
      if (node instanceof Text && ((Text) node).isWhiteSpace()) {
        continue;
      }
      children.add(node);
    }

    return children.toArray();
  }

  @Override
  public Object getParent(final Object element) {
    return ((Node) element).getParent();
  }

  /**
   * True when getChildren lists at least one node after its filtering.
   */
  @Override
  public boolean hasChildren(final Object element) {
    final Object[] children = getChildren(element);
    if (children != null && children.length > 0)
      return true;
    return false;
  }

  /**
   * Answers the same question for a Node without building an array, using different rules per
   * kind: a Document counts all children unfiltered, any node that is neither an Element nor a
   * Document returns false, and an Element applies the getChildren filtering.
   */
  public static boolean hasChildren(final Node n) {
    if (n instanceof Element) {
      final Element e = (Element) n;
      if (!e.getNamespaces().isEmpty()) {
        return true;
      }
      for (final Attribute a : e.getAttributes()) {
        if (a.isInternal()) {
          continue;
        }
        return true;
      }
    }
    else if (n instanceof Document) {
      return !n.getChildren().isEmpty();
    }
    else {
      return false;
    }
    // Reached only for an Element with no namespaces and no non-internal attributes.
    for (final Node child : n.getChildren()) {
      if (child instanceof IgnoredNode || child instanceof Text && ((Text) child).isWhiteSpace()) {
        continue;
      }
      return true;
    }
    return false;
  }

  @Override
  public Object[] getElements(final Object inputElement) {
    return getChildren(inputElement);
  }

  @Override
  public void dispose() {
  }

  @Override
  public void inputChanged(final Viewer treeviewer, final Object oldInput, final Object newInput) {
    // The viewer must be a TreeViewer and both inputs Documents, or these casts throw.
    this.viewer = (TreeViewer) treeviewer;
    if (oldInput != null) {
      ((Document) oldInput).notification.removeModelChangeListener(this);
    }
    if (newInput != null) {
      ((Document) newInput).notification.addModelChangeListener(this);
    }
  }

  @Override
  public void structureChanged(final Node parent) {
    // Listeners hear the pre-event before the tree is rebuilt.
    notification.firePreStructureChanged();
    // Expansion state is captured before the refresh so it can be reapplied afterwards.
    final ArrayList<Object> expanded = new ArrayList<Object>(Arrays.asList(viewer.getExpandedElements()));
    viewer.refresh(parent);
    // keep the ancestors of selected items expanded after the refresh
    for (final TreeItem item : viewer.getTree().getSelection()) {
      final Node selected = (Node) item.getData();
      expanded.addAll(getAncestors(selected));
    }

    viewer.setExpandedElements(expanded.toArray());
    notification.fireStructureChanged(parent);
  }

  /**
   * Follows parent links upward, stopping below the Document; for text under b under a under the
   * document it returns [b, a].
   */
  private List<Node> getAncestors(final Node n) {
    Node copy = n;
    final List<Node> ancestors = new ArrayList<Node>();
    while (copy.getParent() != null && !(copy.getParent() instanceof Document)) {
      copy = copy.getParent();
      ancestors.add(copy);
    }
    return ancestors;
  }

  @Override
  public void xpathChanged(final EvaluableElement node) {
    // A null property array asks for a full label update of this one node only.
    viewer.update(node, null);
    notification.fireXPathChanged(node);
  }
}
