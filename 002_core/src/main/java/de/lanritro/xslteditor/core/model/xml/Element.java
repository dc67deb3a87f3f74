package de.lanritro.xslteditor.core.model.xml;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.MissingNamespaceException;
import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.InternalAttribute;
import de.lanritro.xslteditor.core.model.ViewAs;
import de.lanritro.xslteditor.core.model.xslt.AnalyzeString;
import de.lanritro.xslteditor.core.model.xslt.ApplyImports;
import de.lanritro.xslteditor.core.model.xslt.ApplyTemplates;
import de.lanritro.xslteditor.core.model.xslt.AttributeSet;
import de.lanritro.xslteditor.core.model.xslt.CallTemplate;
import de.lanritro.xslteditor.core.model.xslt.CharacterMap;
import de.lanritro.xslteditor.core.model.xslt.Choose;
import de.lanritro.xslteditor.core.model.xslt.Copy;
import de.lanritro.xslteditor.core.model.xslt.CopyOf;
import de.lanritro.xslteditor.core.model.xslt.DecimalFormat;
import de.lanritro.xslteditor.core.model.xslt.Fallback;
import de.lanritro.xslteditor.core.model.xslt.ForEach;
import de.lanritro.xslteditor.core.model.xslt.ForEachGroup;
import de.lanritro.xslteditor.core.model.xslt.Function;
import de.lanritro.xslteditor.core.model.xslt.If;
import de.lanritro.xslteditor.core.model.xslt.Import;
import de.lanritro.xslteditor.core.model.xslt.ImportSchema;
import de.lanritro.xslteditor.core.model.xslt.Include;
import de.lanritro.xslteditor.core.model.xslt.Key;
import de.lanritro.xslteditor.core.model.xslt.MatchingSubstring;
import de.lanritro.xslteditor.core.model.xslt.Message;
import de.lanritro.xslteditor.core.model.xslt.NamespaceAlias;
import de.lanritro.xslteditor.core.model.xslt.NextMatch;
import de.lanritro.xslteditor.core.model.xslt.NonMatchingSubstring;
import de.lanritro.xslteditor.core.model.xslt.Otherwise;
import de.lanritro.xslteditor.core.model.xslt.Output;
import de.lanritro.xslteditor.core.model.xslt.OutputCharacter;
import de.lanritro.xslteditor.core.model.xslt.Param;
import de.lanritro.xslteditor.core.model.xslt.PerformSort;
import de.lanritro.xslteditor.core.model.xslt.PreserveSpace;
import de.lanritro.xslteditor.core.model.xslt.ResultDocument;
import de.lanritro.xslteditor.core.model.xslt.Sequence;
import de.lanritro.xslteditor.core.model.xslt.Sort;
import de.lanritro.xslteditor.core.model.xslt.StripSpace;
import de.lanritro.xslteditor.core.model.xslt.Stylesheet;
import de.lanritro.xslteditor.core.model.xslt.Template;
import de.lanritro.xslteditor.core.model.xslt.Transform;
import de.lanritro.xslteditor.core.model.xslt.ValueOf;
import de.lanritro.xslteditor.core.model.xslt.Variable;
import de.lanritro.xslteditor.core.model.xslt.When;
import de.lanritro.xslteditor.core.model.xslt.WithParam;

import java.lang.reflect.Constructor;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class Element extends Node
{
  /**
   * Shared empty iterator passed to the reflective constructor in copy().
   */
  protected static final Iterator<?> EMPTY_ITERATOR = Collections.emptyList().iterator();

  private final QName name;
  private boolean isVirtual;
  private boolean isRecursive;
  private final List<Namespace> namespaces = new ArrayList<Namespace>();;
  protected List<Attribute> attributes = new ArrayList<Attribute>();
  protected List<Node> children = new ArrayList<Node>();
  protected List<InternalAttribute> internalAtts = new ArrayList<InternalAttribute>();

  /**
   * A null or empty iterator gives no declarations. Each entry must be a StAX Namespace event and
   * is copied into a model Namespace owned by this element.
   */
  public Element(QName name, Iterator<?> namespaces)
  {
    this.name = name;

    if (namespaces != null && namespaces.hasNext())
    {
      while (namespaces.hasNext())
      {
        javax.xml.stream.events.Namespace namespace = (javax.xml.stream.events.Namespace) namespaces.next();
        Namespace ns = new Namespace(namespace.getPrefix(), namespace.getNamespaceURI());
        ns.setParent(this);
        this.namespaces.add(ns);
      }
    }
  }

  public Element(QName name)
  {
    this(name, Collections.EMPTY_LIST.iterator());
  }

  public Element(QName name, boolean isVirtual)
  {
    this(name);
    this.isVirtual = isVirtual;
  }

  /**
   * Sets the parent link only; the element is not added to the parent's children.
   */
  public Element(QName name, Node parent, boolean isVirtual, boolean isRecursive)
  {
    this(name, isVirtual);
    this.isRecursive = isRecursive;
    setParent(parent);
  }

  @Override
  public List<Node> getChildren()
  {
    // Children are rebuilt lazily. The flag is cleared only after a rebuild, so the next call
    // reuses the list.
    if (rebuildChildren)
    {
      rebuildChildren();
      rebuildChildren = false;
    }
    return Collections.unmodifiableList(children);
  }

  @Override
  public QName getName()
  {
    return name;
  }

  @Override
  public boolean isVirtual()
  {
    return isVirtual;
  }

  /**
   * Making the element non-virtual also clears the recursive flag, which rebuilds the children.
   */
  public void setVirtual(boolean isVirtual)
  {
    this.isVirtual = isVirtual;
    if (!isVirtual && isRecursive)
    {
      setRecursive(false);
    }
  }

  public boolean isRecursive()
  {
    return isRecursive;
  }

  /**
   * While recursive, the children are cleared and rebuildChildren leaves them empty. Clearing the
   * flag merges them back from the context.
   */
  public void setRecursive(boolean isRecursive)
  {
    this.isRecursive = isRecursive;
    if (this.isRecursive)
    {
      children.clear();
    }
    else
    {
      rebuildAllChildren(this);
    }
  }

  public List<Namespace> getNamespaces()
  {
    return Collections.unmodifiableList(namespaces);
  }

  public void appendNamespace(Namespace ns)
  {
    ns.setParent(this);
    namespaces.add(ns);
  }

  /**
   * The new declaration takes the sibling's index, shifting the sibling after it. An absent
   * sibling throws.
   */
  public void insertBefore(Namespace sibling, Namespace ns)
  {
    if (namespaces.indexOf(sibling) == -1)
    {
      throw new RuntimeException(CommonMessages.Element_NoSuchNamespace + sibling);
    }
    ns.setParent(this);
    namespaces.add(namespaces.indexOf(sibling), ns);
  }

  public void removeNamespace(Namespace ns)
  {
    namespaces.remove(ns);
    ns.setParent(null);
  }

  /**
   * Searches this element's declarations in order, then the ancestor elements. The first match
   * wins, and null is returned when no element in the chain declares the URI.
   */
  public Namespace getNamespace(String namespaceURI)
  {
    for (Namespace namespace : namespaces)
    {
      if (namespace.getUri().equals(namespaceURI))
      {
        return namespace;
      }
    }
    if (getParent() != null && getParent() instanceof Element)
    {
      return ((Element) getParent()).getNamespace(namespaceURI);
    }
    return null;
  }

  /**
   * Prefix lookup with the same search order as getNamespace.
   */
  public String getNamespaceURI(String prefix)
  {
    for (Namespace namespace : namespaces)
    {
      if (namespace.getPrefix().equals(prefix))
      {
        return namespace.getUri();
      }
    }
    if (getParent() != null && getParent() instanceof Element)
    {
      return ((Element) getParent()).getNamespaceURI(prefix);
    }
    return null;
  }

  /**
   * Adding an internal attribute runs the initInternalAttributes hook before the attribute view is
   * rebuilt.
   */
  public void appendAttribute(Attribute attr)
  {
    attr.setParent(this);
    attributes.add(attr);
    if (attr.isInternal())
    {
      initInternalAttributes();
    }
    rebuildAllAttributes();
  }

  public void insertBefore(Attribute sibling, Attribute attr)
  {
    Attribute sblg = sibling;
    if (sblg.isVirtual())
    {
      sblg = (Attribute) findCurrent(sblg, attributes);
    }

    if (attributes.indexOf(sblg) == -1)
    {
      throw new RuntimeException(CommonMessages.Element_NoSuchAttribute + sblg);
    }
    attr.setParent(this);
    attributes.add(attributes.indexOf(sblg), attr);
    if (attr.isInternal())
    {
      initInternalAttributes();
    }
    rebuildAllAttributes();
  }

  /**
   * The attribute's parent is cleared even if it was not in the list.
   */
  public void removeAttribute(Attribute attr)
  {
    attributes.remove(attr);
    attr.setParent(null);
    rebuildAllAttributes();
  }

  /**
   * Reads the raw list without a lazy rebuild. The first attribute with an equal QName wins.
   */
  public Attribute getAttribute(QName attributeName)
  {
    for (Attribute attribute : attributes)
    {
      if (attributeName.equals(attribute.getName()))
      {
        return attribute;
      }
    }
    return null;
  }

  public void removeAttribute(QName attName)
  {
    Attribute attribute = getAttribute(attName);

    if (attribute != null)
    {
      removeAttribute(attribute);
    }
  }

  /**
   * The new attribute is inserted at the old one's index before the old one is removed by
   * equality. If oldAttr is absent, add(-1, ...) throws IndexOutOfBoundsException. No rebuild is
   * triggered.
   */
  public void replaceAttribute(Attribute oldAttr, Attribute newAttr)
  {
    attributes.add(attributes.indexOf(oldAttr), newAttr);
    attributes.remove(oldAttr);
  }

  /**
   * Same lazy rebuild as getChildren, for attributes.
   */
  public List<Attribute> getAttributes()
  {
    if (rebuildAttributes)
    {
      rebuildAttributes();
      rebuildAttributes = false;
    }
    return Collections.unmodifiableList(attributes);
  }

  /**
   * Hook, empty here, for filling internalAtts.
   */
  protected void initInternalAttributes()
  {

  }

  @Override
  public void appendChild(Node newChild)
  {
    assert !(newChild instanceof Namespace);
    assert !(newChild instanceof Attribute);

    newChild.setParent(this);
    // An xsl:attribute child is placed before the first element child, so it stays ahead of
    // element content. With no element child it goes at the end.
    if (newChild instanceof de.lanritro.xslteditor.core.model.xslt.Attribute)
    {
      children.add(firstElement(), newChild);
    }
    else
    {
      children.add(newChild);
    }
    rebuildAllChildren(newChild);
  }

  /**
   * Returns the index of the first child that counts as an element, or children.size() if there is
   * none.
   */
  private int firstElement()
  {
    int i = 0;
    while (i < children.size() && !isElement(children.get(i)))
    {
      i++;
    }
    return i;
  }

  /**
   * A non-XSLT element always counts. An XSLT element counts only if it is an xslt.Element
   * (xsl:element); other XSL instructions and non-element nodes do not count.
   */
  private boolean isElement(Node n)
  {
    boolean isElement = false;
    if (n instanceof Element)
    {
      Element elm = (Element) n;
      if (elm.isXSLT())
      {
        isElement = n instanceof de.lanritro.xslteditor.core.model.xslt.Element;
      }
      else
      {
        isElement = true;
      }
    }
    return isElement;
  }

  @Override
  public void insertBefore(Node sibling, Node newChild)
  {
    Node sblg = sibling;

    assert !(newChild instanceof Namespace);
    assert !(newChild instanceof Attribute);

    // A virtual sibling is swapped for the first current child with the same name. If none
    // matches, findCurrent returns null and the index check below throws.
    if (sblg.isVirtual())
    {
      sblg = findCurrent(sblg, children);
    }

    if (children.indexOf(sblg) == -1)
    {
      throw new RuntimeException(CommonMessages.Element_NoSuchChild + sblg);
    }
    newChild.setParent(this);
    children.add(children.indexOf(sblg), newChild);

    rebuildAllChildren(newChild);
  }

  /**
   * Matches by name only, so with repeated names the first one wins. Returns null when nothing
   * matches.
   */
  private Node findCurrent(Node sibling, List<? extends Node> nodelist)
  {
    for (Node node : nodelist)
    {
      if (sibling.getName().equals(node.getName()))
      {
        return node;
      }
    }
    return null;
  }

  @Override
  public void removeChild(Node node)
  {
    node.setParent(null);
    node.setContext(null);
    children.remove(node);
    rebuildAllChildren(node);
  }

  /**
   * Same insert-then-remove order as replaceAttribute. An absent oldChild throws
   * IndexOutOfBoundsException.
   */
  public void replaceChild(Node oldChild, Node newChild)
  {
    children.add(children.indexOf(oldChild), newChild);
    children.remove(oldChild);
  }

  /**
   * With a context, the list is replaced by the context's merged view, except while recursive;
   * then the children stay cleared. Without a context, virtual nodes are dropped and the real ones
   * lose their context.
   */
  @Override
  protected void rebuildChildren()
  {
    if (context != null)
    {
      if (!isRecursive)
      {
        children = context.getAllChildren(this, children, isTyped());
      }
    }
    else
    {
      nullifyContext();
    }
  }

  @Override
  protected void rebuildAttributes()
  {
    if (context != null)
    {
      attributes = context.getAllAttributes(this, attributes, isTyped());
    }
    else
    {
      nullifyContext();
    }
  }

  /**
   * Rebuilds this element first. For a non-virtual XSLT element, also rebuilds the logical parent
   * from ViewAs and, if the element is in a document, fires a structure change for it.
   */
  private void rebuildAllChildren(Node node)
  {
    rebuildChildren();
    if (!isVirtual && isXSLT())
    {
      final Element logicalParent = ViewAs.logicalParent(this);
      if (logicalParent != null)
      {
        logicalParent.rebuildChildren();
        if (getOwnerDocument() != null)
        {
          getOwnerDocument().notification.fireStructureChanged(logicalParent);
        }
      }
    }
    // An xsl:attribute child also affects the attribute view, so attributes are rebuilt as well.
    if (node instanceof de.lanritro.xslteditor.core.model.xslt.Attribute)
    {
      rebuildAllAttributes();
    }
  }

  private void rebuildAllAttributes()
  {
    rebuildAttributes();
    if (!isVirtual && isXSLT())
    {
      Element logicalParent = ViewAs.logicalParent(this);
      if (logicalParent != null)
      {
        logicalParent.rebuildAttributes();
        if (getOwnerDocument() != null)
        {
          getOwnerDocument().notification.fireStructureChanged(logicalParent);
        }
      }
    }
  }

  public boolean isXSLT()
  {
    return name.getNamespaceURI().equals("http://www.w3.org/1999/XSL/Transform");
  }

  /**
   * Matches by name only.
   */
  public boolean isInternalAttribute(Attribute attr)
  {
    for (InternalAttribute attribute : internalAtts)
    {
      if (attribute.getName().equals(attr.getName()))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Uses iterator.remove() so that virtual entries can be dropped while iterating without a
   * ConcurrentModificationException.
   */
  private void nullifyContext()
  {
    Iterator<Attribute> attributeIterator = attributes.iterator();
    while (attributeIterator.hasNext())
    {
      Node child = attributeIterator.next();
      if (child.isVirtual())
      {
        attributeIterator.remove();
      }
      else
      {
        child.setContext(null);
      }
    }
    Iterator<Node> childIterator = children.iterator();
    while (childIterator.hasNext())
    {
      Node child = childIterator.next();
      if (child.isVirtual())
      {
        childIterator.remove();
      }
      else
      {
        child.setContext(null);
      }
    }
  }

  /**
   * Recursive-descent reader. Each call consumes events until the end element of parent or the end
   * of the document, so recursion depth equals element nesting depth. peek() is used so each
   * branch decides how to consume the event. Events not handled below are buffered and handed to
   * flushUnknown before the next handled event or the end.
   */
  public static void parse(javax.xml.stream.XMLEventReader reader, Node parent) throws XMLStreamException
  {
    List<XMLEvent> unknownEvents = new ArrayList<XMLEvent>();

    while (reader.hasNext())
    {
      XMLEvent nextEvent = reader.peek();
      if (nextEvent.isStartElement())
      {

        unknownEvents = flushUnknown(parent, unknownEvents);

        StartElement se = reader.nextEvent().asStartElement();
        QName name = se.getName();
        Element child = null;

        if (name.equals(Constants.XSL_ANALYZE_STRING))
        {
          child = new AnalyzeString(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_APPLY_IMPORTS))
        {
          child = new ApplyImports(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_APPLY_TEMPLATES))
        {
          child = new ApplyTemplates(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_ATTRIBUTE))
        {
          child = new de.lanritro.xslteditor.core.model.xslt.Attribute(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_ATTRIBUTE_SET))
        {
          child = new AttributeSet(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_CALL_TEMPLATE))
        {
          child = new CallTemplate(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_CHARACTER_MAP))
        {
          child = new CharacterMap(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_CHARACTER_MAP))
        {
          child = new CharacterMap(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_CHOOSE))
        {
          child = new Choose(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_COMMENT))
        {
          child = new de.lanritro.xslteditor.core.model.xslt.Comment(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_COPY))
        {
          child = new Copy(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_COPYOF))
        {
          child = new CopyOf(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_DECIMAL_FORMAT))
        {
          child = new DecimalFormat(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_DOCUMENT))
        {
          child = new de.lanritro.xslteditor.core.model.xslt.Document(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_ELEMENT))
        {
          child = new de.lanritro.xslteditor.core.model.xslt.Element(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_FALLBACK))
        {
          child = new Fallback(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_FOR_EACH))
        {
          child = new ForEach(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_FOR_EACH_GROUP))
        {
          child = new ForEachGroup(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_FUNCTION))
        {
          child = new Function(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_IF))
        {
          child = new If(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_IMPORT))
        {
          child = new Import(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_IMPORT_SCHEMA))
        {
          child = new ImportSchema(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_INCLUDE))
        {
          child = new Include(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_KEY))
        {
          child = new Key(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_MATCHING_SUBSTRING))
        {
          child = new MatchingSubstring(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_MESSAGE))
        {
          child = new Message(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_NAMESPACE))
        {
          child = new de.lanritro.xslteditor.core.model.xslt.Namespace(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_NAMESPACE_ALIAS))
        {
          child = new NamespaceAlias(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_NEXT_MATCH))
        {
          child = new NextMatch(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_NON_MATCHING_SUBSTRING))
        {
          child = new NonMatchingSubstring(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_NUMBER))
        {
          child = new de.lanritro.xslteditor.core.model.xslt.Number(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_OTHERWISE))
        {
          child = new Otherwise(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_OUTPUT))
        {
          child = new Output(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_OUTPUT_CHARACTER))
        {
          child = new OutputCharacter(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_PARAM))
        {
          child = new Param(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_PERFORM_SORT))
        {
          child = new PerformSort(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_PRESERVE_SPACE))
        {
          child = new PreserveSpace(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_PROCESSING_INSTRUCTION))
        {
          child = new de.lanritro.xslteditor.core.model.xslt.ProcessingInstruction(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_RESULT_DOCUMENT))
        {
          child = new ResultDocument(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_SEQUENCE))
        {
          child = new Sequence(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_SORT))
        {
          child = new Sort(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_STRIP_SPACE))
        {
          child = new StripSpace(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_STYLESHEET) || name.equals(Constants.XSL_TRANSFORM))
        {
          child = new Stylesheet(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_TEMPLATE))
        {
          child = new Template(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_TEXT))
        {
          child = new de.lanritro.xslteditor.core.model.xslt.Text(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_TRANSFORM))
        {
          child = new Transform(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_VALUE_OF))
        {
          child = new ValueOf(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_VARIABLE))
        {
          child = new Variable(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_WHEN))
        {
          child = new When(se.getNamespaces());
        }
        else if (name.equals(Constants.XSL_WITH_PARAM))
        {
          child = new WithParam(se.getNamespaces());
        }
        else
        {
          child = new Element(name, se.getNamespaces());
        }

        appendAttributes(child, se.getAttributes());
        child.initInternalAttributes();

        // The child is filled completely (attributes, internal attributes, content) before it is
        // appended, so the rebuilds that appendChild triggers see the finished subtree.
        parse(reader, child);

        parent.appendChild(child);
      }
      else if (nextEvent instanceof javax.xml.stream.events.Comment)
      {
        unknownEvents = flushUnknown(parent, unknownEvents);
        javax.xml.stream.events.Comment comment = (javax.xml.stream.events.Comment) reader.nextEvent();
        parent.appendChild(new Comment(comment.getText()));
      }
      else if (nextEvent instanceof javax.xml.stream.events.ProcessingInstruction)
      {
        unknownEvents = flushUnknown(parent, unknownEvents);
        javax.xml.stream.events.ProcessingInstruction pi = (javax.xml.stream.events.ProcessingInstruction) reader.nextEvent();
        parent.appendChild(new ProcessingInstruction(pi.getTarget(), pi.getData()));
      }

      else if (nextEvent.isEndElement())
      {
        unknownEvents = flushUnknown(parent, unknownEvents);
        // The nested call consumes its own end tag, so the end tag seen here must belong to
        // parent.
        assert parent.getName().equals(nextEvent.asEndElement().getName());
        reader.nextEvent();
        break;
      }
      else if (nextEvent.isEndDocument())
      {
        unknownEvents = flushUnknown(parent, unknownEvents);
        break;
      }
      else if (nextEvent.isCharacters())
      {
        unknownEvents = flushUnknown(parent, unknownEvents);
        Characters characters = reader.nextEvent().asCharacters();
        parent.appendChild(new Text(characters.getData(), characters.isWhiteSpace(), characters.isIgnorableWhiteSpace(), characters.isCData()));
      }
      else
      {
        unknownEvents.add(reader.nextEvent());
      }
    }
  }

  /**
   * A virtual element writes nothing, including its subtree.
   */
  @Override
  public void write(XMLEventWriter writer) throws XMLStreamException
  {
    if (isVirtual)
    {
      return; // skip virtual elements
    }

    // The prefix written comes from the in-scope declaration for the URI, not from the name's own
    // prefix. A namespaced name with no declaration on this element or any ancestor element
    // throws.
    if (name.getNamespaceURI().length() > 0)
    {
      Namespace ns = getNamespace(name.getNamespaceURI());
      if (ns == null)
      {
        throw new MissingNamespaceException(this);
      }
      else
      {
        writer.add(FACTORY.createStartElement(ns.getPrefix(), ns.getUri(), name.getLocalPart(), null, namespaces()));
      }
    }
    else
    {
      writer.add(FACTORY.createStartElement(name, null, namespaces()));
    }

    Iterator<Attribute> ia = attributes();
    while (ia.hasNext())
    {
      ia.next().write(writer);
    }

    for (Node child : children)
    {
      child.write(writer);
    }

    // The same declarations are passed to the end element as to the start element.
    writer.add(FACTORY.createEndElement(name, namespaces()));
  }

  /**
   * Backed by a HashMap, so declarations are not written in declaration order.
   */
  private Iterator<javax.xml.stream.events.Namespace> namespaces() throws XMLStreamException
  {
    // Throws an exception if the same prefix is declared more than once.
    HashMap<String, javax.xml.stream.events.Namespace> streamNS = new HashMap<String, javax.xml.stream.events.Namespace>(namespaces.size());
    for (Namespace ns : namespaces)
    {
      if (streamNS.containsKey(ns.getPrefix()))
      {
        throw new XMLStreamException(MessageFormat.format(CommonMessages.Element_DuplicateNamespace, ns.getPrefix(), getName().getLocalPart()));
      }

      streamNS.put(ns.getPrefix(), FACTORY.createNamespace(ns.getPrefix(), ns.getUri()));
    }

    return streamNS.values().iterator();
  }

  private Iterator<Attribute> attributes() throws XMLStreamException
  {
    // Throws an exception if the same attribute name occurs more than once;
    // the attribute order is preserved.
    Map<QName, Attribute> streamNS = new LinkedHashMap<QName, Attribute>(attributes.size());
    for (Attribute attr : attributes)
    {
      if (streamNS.containsKey(attr.getName()))
      {
        throw new XMLStreamException(MessageFormat.format(CommonMessages.Element_DuplicateAttribute, attr.getName().getLocalPart(), getName()
            .getLocalPart()));
      }

      streamNS.put(attr.getName(), attr);
    }

    return streamNS.values().iterator();
  }

  /**
   * Attributes of xsl:output-character become CharacterMapAttribute. The local name is compared
   * case-insensitively; the namespace is compared exactly.
   */
  private static void appendAttributes(Element element, Iterator<?> attributes)
  {
    while (attributes.hasNext())
    {
      javax.xml.stream.events.Attribute att = (javax.xml.stream.events.Attribute) attributes.next();
      if ("http://www.w3.org/1999/XSL/Transform".equals(element.getName().getNamespaceURI())
          && element.getName().getLocalPart().equalsIgnoreCase("output-character"))
      {
        element.appendAttribute(new CharacterMapAttribute(att.getName(), att.getValue()));
      }
      else
      {
        element.appendAttribute(new Attribute(att.getName(), att.getValue()));
      }
    }
  }

  /**
   * Appends " *V" when virtual and "R" when recursive, for example " *VR".
   */
  @Override
  public String toString()
  {
    return super.toString() + (isVirtual ? " *V" : "") + (isRecursive ? "R" : "");
  }

  /**
   * Reflective copy. The runtime class must have a public (QName, Iterator) constructor, and any
   * failure is rethrown as a RuntimeException. The getters are used so that pending lazy rebuilds
   * happen before copying.
   */
  @Override
  public Node copy()
  {
    try
    {
      Constructor<? extends Element> constructor = getClass().getConstructor(QName.class, Iterator.class);
      Element elm = constructor.newInstance(getName(), EMPTY_ITERATOR );
      for (Namespace ns : getNamespaces())
      {
        elm.appendNamespace((Namespace) ns.copy());
      }
      for (Attribute at : getAttributes())
      {
        elm.appendAttribute((Attribute) at.copy());
      }
      for (Node n : getChildren())
      {
        elm.appendChild(n.copy());
      }
      return elm;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  /**
   * Builds the prefixed name followed by each internal attribute's face. For example, prefix "xsl"
   * and local part "template" give "xsl:template", then " " plus each internal attribute's full
   * face. An empty prefix gives the local part alone. Reads the raw attribute list with no lazy
   * rebuild.
   */
  public String getFullFace()
  {
    String prefix = name.getPrefix();
    String localPart = name.getLocalPart();
    String fullFace = !prefix.isEmpty() ? prefix + ":" + localPart : localPart;

    for (Attribute attr : attributes)
    {
      if (attr.isInternal())
      {
        fullFace += " " + attr.getFullFace();
      }
    }

    return fullFace;
  }
}
