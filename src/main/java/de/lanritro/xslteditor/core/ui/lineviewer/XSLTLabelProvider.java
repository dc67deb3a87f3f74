/*
 * Turns model nodes into the labels, icons, colours and tooltips shown in the line viewer. Icons
 * start from the node's Type and are swapped for typed, XSL-instruction or recursive variants.
 * Label text comes from a chain of instanceof checks in which the first matching branch wins, so
 * branch order decides a node's format. An optional decorator then appends a suffix. update writes
 * text, image and foreground into a cell, and the tooltip shows an evaluable element's error or
 * warning, or else the node's XSD type.
 */
package de.lanritro.xslteditor.core.ui.lineviewer;

import de.lanritro.common.IconProvider;
import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.img.XSLTEditorIcon;
import de.lanritro.xslteditor.core.model.Type;
import de.lanritro.xslteditor.core.model.xml.Comment;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Namespace;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xml.ProcessingInstruction;
import de.lanritro.xslteditor.core.model.xml.Text;
import de.lanritro.xslteditor.core.model.xslt.Attribute;
import de.lanritro.xslteditor.core.model.xslt.Choose;
import de.lanritro.xslteditor.core.model.xslt.EvaluableElement;
import de.lanritro.xslteditor.core.model.xslt.Otherwise;
import de.lanritro.xslteditor.core.model.xslt.Output;
import de.lanritro.xslteditor.core.model.xslt.Stylesheet;
import de.lanritro.xslteditor.core.model.xslt.Variable;
import de.lanritro.xslteditor.core.ui.Colors;

import javax.xml.namespace.QName;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

public class XSLTLabelProvider extends CellLabelProvider implements ILabelProvider, IColorProvider {

  /**
   * Optional; while null, labels get no suffix.
   */
  private LinePropertiesDecorator decorator;

  @Override
  public Image getImage(final Object element) {
    final Node node = (Node) element;
    IconProvider icon = Type.getInstance(node).getIcon();
    // Only the element, virtual element and attribute icons are refined; for elements, the typed
    // variant takes precedence over the XSL-namespace one.
    if (icon.equals(XSLTEditorIcon.ELEMENT)) {
      if (node.isTyped())
        icon = XSLTEditorIcon.TYPED_ELEMENT;
      else if ("http://www.w3.org/1999/XSL/Transform".equals(node.getName().getNamespaceURI()))
        icon = XSLTEditorIcon.XSL_INSTRUCTION;
    }
    else if (icon.equals(XSLTEditorIcon.VIRTUAL_ELEMENT) && ((Element) node).isRecursive())
      icon = XSLTEditorIcon.RECURSIVE_VIRTUAL_ELEMENT;
    else if (icon.equals(XSLTEditorIcon.ATTRIBUTE) && node.isTyped()) {
      // Typed attributes get their own icon; untyped ones keep the base attribute icon.
      icon = XSLTEditorIcon.TYPED_ATTRIBUTE;
    }

    return icon.getImage();
  }

  @Override
  public String getText(final Object element) {
    final Node node = (Node) element;
    final StringBuilder sb = new StringBuilder();
    // Variable is excluded here so that it falls through to printXSLVariable.
    if (node instanceof EvaluableElement && !(node instanceof Variable)) {
      printEvaluableElement((EvaluableElement) node, sb);
    }
    else if (node instanceof Stylesheet || node instanceof Output || node instanceof Choose || node instanceof Otherwise) {
      sb.append(node.getName().getLocalPart());
    }
    else if (node instanceof Attribute) {
      printXSLAttribute(node, sb);
    }
    else if (node instanceof de.lanritro.xslteditor.core.model.xslt.Element) {
      printXSLElement(node, sb);
    }
    else if (node instanceof Variable) {
      printXSLVariable(node, sb);
    }
    else if (node instanceof Text) {
      printText(node, sb);
    }
    else if (node instanceof ProcessingInstruction) {
      final ProcessingInstruction pi = (ProcessingInstruction) node;
      sb.append(pi.getTarget());
      sb.append(' ');
      printShortText(sb, pi.getData());
    }
    else if (node instanceof Comment) {
      printShortText(sb, ((Comment) node).getText());
    }
    else if (node instanceof Element) {
      // Plain XML elements show their qualified name as prefix:local.
      printQName(node, sb);
    }
    else if (node instanceof de.lanritro.xslteditor.core.model.xml.Attribute) {
      printAttribute((de.lanritro.xslteditor.core.model.xml.Attribute) node, sb);
    }
    else if (node instanceof Namespace) {
      sb.append(node.toString());
    }
    // The suffix is appended whichever branch ran; a node that matches no branch gets a label that
    // is just the suffix.
    if (decorator != null) {
      sb.append(decorator.linePropertiesPostfix(node));
    }
    return sb.toString();
  }

  /**
   * Prints the local name, then each attribute for which isInternal is true, each preceded by a
   * space.
   */
  private void printEvaluableElement(final EvaluableElement e, final StringBuilder sb) {
    sb.append(e.getName().getLocalPart());
    for (final de.lanritro.xslteditor.core.model.xml.Attribute a : e.getAttributes()) {
      if (!a.isInternal()) {
        continue;
      }
      sb.append(' ');
      printAttribute(a, sb);
    }
  }

  private void printText(final Node node, final StringBuilder sb) {
    sb.append('"');
    final String text = ((Text) node).getText();
    printShortText(sb, text);
    sb.append('"');
  }

  /**
   * Collapses whitespace and shortens long text: "  a\n  b " becomes "a b". Anything over 40
   * characters keeps its first 37 and gains "...", so it is exactly 40 long.
   */
  private void printShortText(final StringBuilder sb, final String s) {
    String copy = s;
    copy = copy.trim();
    copy = copy.replaceAll("\n", " ");
    copy = copy.replaceAll("\r", " ");
    copy = copy.replaceAll("\\s+", " ");

    if (copy.length() > 40) {
      sb.append(copy.substring(0, 37));
      sb.append("...");
    }
    else
      sb.append(copy);
  }

  private void printQName(final Node node, final StringBuilder sb) {
    final QName name = node.getName();
    if (name.getNamespaceURI().length() > 0) {
      final Element e = (Element) (node instanceof Element ? node : node.getParent());
      final Namespace namespace = e.getNamespace(name.getNamespaceURI());
      if (namespace != null) {
        final String prefix = namespace.getPrefix();
        if (prefix.length() > 0) {
          sb.append(prefix);
          sb.append(':');
        }
      }
    }
    sb.append(name.getLocalPart());
  }

  private void printAttribute(final de.lanritro.xslteditor.core.model.xml.Attribute a, final StringBuilder sb) {
    printQName(a, sb);
    // Virtual attributes show only their name, with no value.
    if (a.isVirtual())
      return;
    printValue(a.getValue(), sb);
  }

  /**
   * Shows the name of the attribute the instruction creates, plus its namespace when one is set.
   */
  private void printXSLAttribute(final Node node, final StringBuilder sb) {
    final Attribute a = (Attribute) node;
    sb.append(a.getAttName());
    if (a.getAttNamespace() != null) {
      sb.append(" namespace=\"");
      sb.append(a.getAttNamespace());
      sb.append("\"");
    }
  }

  /**
   * Same format as printXSLAttribute, applied to the element this instruction creates.
   */
  private void printXSLElement(final Node node, final StringBuilder sb) {
    final de.lanritro.xslteditor.core.model.xslt.Element e = (de.lanritro.xslteditor.core.model.xslt.Element) node;
    sb.append(e.getAttName());
    if (e.getAttNamespace() != null) {
      sb.append(" namespace=\"");
      sb.append(e.getAttNamespace());
      sb.append("\"");
    }
  }

  private void printXSLVariable(final Node node, final StringBuilder sb) {
    final Variable e = (Variable) node;
    sb.append(e.getAttName());
    // The select part is shown only for a non-empty XPath; getStringXPath must not return null.
    if (e.getStringXPath().length() > 0) {
      sb.append(" select=\"");
      sb.append(e.getStringXPath());
      sb.append("\"");
    }
  }

  private void printValue(final String value, final StringBuilder sb) {
    // A null value omits the whole ="..." part; the value is inserted without escaping.
    if (value == null) {
      return;
    }
    sb.append("=\"");
    sb.append(value);
    sb.append('"');
  }

  @Override
  public void addListener(final ILabelProviderListener listener) {
  }

  @Override
  public void dispose() {
  }

  @Override
  public boolean isLabelProperty(final Object element, final String property) {
    // Returning true means a change to any property causes the element to be relabelled.
    return true;
  }

  @Override
  public void removeListener(final ILabelProviderListener listener) {
  }

  @Override
  public Color getBackground(final Object element) {
    return null;
  }

  @Override
  public Color getForeground(final Object element) {
    if (!(element instanceof Node))
      return null;
    // Virtual nodes take the alias colour even when they are in the XSL namespace.
    if (((Node) element).isVirtual())
      return Colors.ALIAS_COLOR;
    else if (element instanceof Node && "http://www.w3.org/1999/XSL/Transform".equals(((Node) element).getName().getNamespaceURI())) {
      return Colors.BROWN;
    }
    else
      return null;
  }

  public void setDecorator(final LinePropertiesDecorator decorator) {
    this.decorator = decorator;
  }

  @Override
  public void update(final ViewerCell cell) {
    final Object element = cell.getElement();
    // The background is never set here; getBackground returns null in any case.
    cell.setText(getText(element));
    cell.setImage(getImage(element));
    cell.setForeground(getForeground(element));
  }

  @Override
  public String getToolTipText(final Object element) {
    final String type = ((Node) element).getType();

    // For evaluable elements the computed type is ignored and only messages are shown.
    if (element instanceof EvaluableElement) {
      final EvaluableElement e = (EvaluableElement) element;
      // An error takes precedence over a warning; with neither, no tooltip is shown.
      if (e.getErrorMessage() != null)
        return e.getErrorMessage();
      if (e.getWarningMessage() != null)
        return e.getWarningMessage();
      return null;
    }
    // Other nodes show the localized type prefix followed by their type, or no tooltip when the
    // type is null.
    return type == null ? null : CommonMessages.SourceTreeLabelProviderXSDType0 + type;
  }

  @Override
  public Point getToolTipShift(final Object object) {
    return LineViewer.SHIFT_TOOLTIP_POINT;
  }

  @Override
  public int getToolTipDisplayDelayTime(final Object object) {
    // The tooltip appears after 300 ms and stays up for 50000 ms.
    return 300;
  }

  @Override
  public int getToolTipTimeDisplayed(final Object object) {
    return 50000;
  }

}
