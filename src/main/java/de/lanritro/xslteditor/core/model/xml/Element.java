package de.lanritro.xslteditor.core.model.xml;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.MissingNamespaceException;
import de.lanritro.xslteditor.core.model.Constants;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * A model of an XML DOM entry. Can be a plain element or a special
 * one.
 */
public class Element extends Node
{
   
   /** empty namespace iterator used when copying elements */
   protected static final Iterator<?> EMPTY_ITERATOR =
      Collections.emptyList().iterator();

   /** qualified name of element */
   protected final QName  name;

   /** vitual elements are not shown in source view (XSLT nodes only) */
   private boolean isVirtual;
   
   /** recursive elements do not compute children */
   private boolean isRecursive;
   
   /** namespace scope of element */
   protected final List<Namespace> namespaces   = new ArrayList<Namespace>();
   
   /** All attributes of this element */
   protected List<Attribute> attributes = new ArrayList<Attribute>();
   
   /** All (possibly virtual) children of this node */
   protected List<Node> children = new ArrayList<Node>();

   /**
    * For XSLT elements some attributes have a special
    * meaning. E.g. the xml:space attribute defines if
    * white spaces are preserved by the XSLT processing. 
    */
   protected QName[] internalAtts = new QName[0];

   /***************** Construktor **********************************/
   
   /**
    * New regular, non recursive element is build.
    * @param name element's name
    * @param namespaces element's name space scope
    */
   public Element(final QName name, final Iterator<?> namespaces)
   {
      this.name = name;
      if (namespaces != null)
      {
         // Each reported declaration becomes a model Namespace parented to this element. The
         // iterator must yield StAX Namespace events or the cast fails.
         while (namespaces.hasNext())
         {
            final javax.xml.stream.events.Namespace ns =
               (javax.xml.stream.events.Namespace) namespaces.next();
            final Namespace n = new Namespace(ns.getPrefix(), ns.getNamespaceURI());
            n.setParent(this);
            this.namespaces.add(n);
         }
      }
   }

   /**
    * Element without namespace bindings is built.
    * @param name element's name
    */
   public Element(final QName name)
   {
      // The element gets no namespace declarations of its own.
      this(name, Collections.EMPTY_LIST.iterator());
   }

   /**
    * Constructor uses an own name space iterator.
    * 
    * @param name element's name
    * @param isVirtual is element virtual, see 
    * {@link de.lanritro.xslteditor.core.model.xml.Element#isVirtual()}
    */
   public Element(final QName name, final boolean isVirtual)
   {
      this(name);
      this.isVirtual = isVirtual;
   }
   
   /**
    * Constructor uses an own name space iterator.
    * 
    * @param name element's name
    * @param parent the parent node is set directly (not by detecting it)
    * @param isVirtual is element virtual, see 
    * {@link de.lanritro.xslteditor.core.model.xml.Element#isVirtual()}
    * @param isRecursive is element recursive, see 
    * {@link de.lanritro.xslteditor.core.model.xml.Element#isRecursive()}
    */
   public Element(final QName name, final Node parent, final boolean isVirtual, 
                  final boolean isRecursive)
   {
      this(name, isVirtual);
      this.isRecursive = isRecursive;
      setParent(parent);
   }


   /***************** Attributes ***********************************/
   
   @Override
   public List<Node> getChildren()
   {
      // Children are recomputed only when flagged, and the flag is then cleared. A rebuild assigns
      // a new list, so a view returned earlier keeps showing the old one.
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

   public void setVirtual(final boolean isVirtual)
   {
      this.isVirtual = isVirtual;
      // Only virtual elements stay recursive. Making an element real also clears the recursive
      // flag, which recomputes its children.
      if (!isVirtual && isRecursive)
      {
         setRecursive(false);
      }
   }

   /**
    * If an element is recursive and children are computed then a
    * recursion problem my occur (element's template A calls
    * element's template B recursively calls A).
    * @return is this a recursive element
    */
   public boolean isRecursive()
   {
      return isRecursive;
   }

   /**
    * Set if this element is recursive. A recursive element has no 
    * children. If set to true all children get deleted. If set to
    * false all children get recomputed. 
    * 
    * @param isRecursive is this a recursive element
    */
   public void setRecursive(final boolean isRecursive)
   {
      this.isRecursive = isRecursive;
      if (this.isRecursive)
      {
         // A recursive element keeps no children, so a template chain such as A calling B calling
         // A is not expanded without end. Turning the flag off recomputes them.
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
   
   public void appendNamespace(final Namespace ns)
   {
      ns.setParent(this);
      namespaces.add(ns);
   }

   public void insertBefore(final Namespace sibling, final Namespace ns)
   {
      if (namespaces.indexOf(sibling) == -1)
      {
         throw new RuntimeException(CommonMessages.Element_NoSuchNamespace + sibling);
      }
      ns.setParent(this);
      // Inserting at the sibling's index puts ns directly before it and shifts the sibling one
      // place right.
      namespaces.add(namespaces.indexOf(sibling), ns);
   }

   public void removeNamespace(final Namespace ns)
   {
      namespaces.remove(ns);
      ns.setParent(null);
   }
   
   /**
    * This searches this element's declarations, then the Element ancestors, so the nearest
    * declaration of the URI wins. It returns null when none is found up to the root or the first
    * non-Element parent.
    */
   public Namespace getNamespace(final String namespaceURI)
   {
      for (Namespace ns : namespaces)
      {
         if (ns.getUri().equals(namespaceURI))
         {
            return ns;
         }
      }
      if (getParent() != null && getParent() instanceof Element)
      {
         return ((Element) getParent()).getNamespace(namespaceURI);
      }
      return null;
   }

   /**
    * This is the same walk keyed by prefix. "" names the default namespace, and a null prefix
    * never matches because stored prefixes are never null.
    */
   public String getNamespaceURI(final String prefix)
   {
      for (Namespace ns : namespaces)
      {
         if (ns.getPrefix().equals(prefix))
         {
            return ns.getUri();
         }
      }
      if (getParent() != null && getParent() instanceof Element)
      {
         return ((Element) getParent()).getNamespaceURI(prefix);
      }
      return null;
   }


   /********************* Appending, Inserting *************************/
   
   /**
    * Append an attribute to this node.
    * @see #replaceAttribute(Attribute, Attribute)
    * @param attribute attribute to set
    */
   public void appendAttribute(final Attribute attribute)
   {
      attribute.setParent(this);
      attributes.add(attribute);
      // An internal attribute refreshes internalAtts before the attribute list is rebuilt.
      if (attribute.isInternal())
      {
         initInternalAttributes();
      }
      rebuildAllAttributes();
   }


   /**
    * Insert attribute before the given sibling.
    * @param sibling inserting before this node
    * @param attribute new attribute
    */
   public void insertBefore(final Attribute sibling, final Attribute attribute)
   {
      Attribute current = sibling;
      // A virtual sibling is not in the list itself, so the first real attribute with the same
      // name stands in for it. With no match, findCurrent gives null and the check below throws.
      if(current.isVirtual())
      {
         current = (Attribute) findCurrent(current, attributes);
      }

      if (attributes.indexOf(current) == -1)
      {
         throw new RuntimeException(CommonMessages.Element_NoSuchAttribute + current);
      }

      attribute.setParent(this);
      attributes.add(attributes.indexOf(current), attribute);
      if (attribute.isInternal())
      {
         initInternalAttributes();
      }
      rebuildAllAttributes();
   }


   public void removeAttribute(final Attribute attribute)
   {
      attributes.remove(attribute);
      attribute.setParent(null);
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
    * Replaces the old attribute by the new one (in order of
    * declaring them).
    * @param oldAttr attribute to be replaced, must exits
    * @param newAttr replaces old attribute
    */
   public void replaceAttribute(final Attribute oldAttr,
                                final Attribute newAttr)
   {
      // newAttr takes oldAttr's index before oldAttr is removed, keeping declaration order. If
      // oldAttr is absent, indexOf gives -1 and add throws IndexOutOfBoundsException.
      attributes.add(attributes.indexOf(oldAttr), newAttr);
      attributes.remove(oldAttr);
   }


   public List<Attribute> getAttributes()
   {
      // This uses the same lazy scheme as getChildren, applied to attributes.
      if (rebuildAttributes)
      {
         rebuildAttributes();
         rebuildAttributes = false;
      }
      return Collections.unmodifiableList(attributes);
   }

   /**
    * Initializes the map internalAtts for known internal
    * attributes. Must be overwritten for XSLT elements where
    * certain attributes have a special meaning like xml:space
    * or all computing attributes.
    */
   protected void initInternalAttributes()
   {
      // hook for special elements
   }

   /**
    * Adds child to end of children list.
    */
   @Override
   public void appendChild(final Node newChild)
   {
      // Namespaces and attributes live in their own lists. These checks run only with assertions
      // enabled.
      assert !(newChild instanceof Namespace);
      assert !(newChild instanceof Attribute);

      newChild.setParent(this);
      
      // xsl:attribute children are placed before the first element-like child, since XSLT requires
      // attributes to be added before any child element. With no such child, firstElement()
      // returns the list size and the node is appended.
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
    * @return index of the first element inside children nodes 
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
    * This is not reasonable in special elements (xsl:element) because
    * attributes are no children there.
    * Element is a non XSLT element or a xsl:element.
    * @param node node to check
    * @return wether this node represents an element (kind of non XSLT)
    */
   boolean isElement(final Node node)
   {
      // Non-XSLT elements always count. An XSLT-namespace element counts only if it is an instance
      // of the xslt Element class. Non-Element nodes never count.
      if (node instanceof Element)
      {
         return ((Element) node).isXSLT()
              ? node instanceof de.lanritro.xslteditor.core.model.xslt.Element
              : true;
      }
      return false;
   }


   @Override
   public void insertBefore(final Node sibling, final Node newChild)
   {
      Node current = sibling;

      assert !(newChild instanceof Namespace);
      assert !(newChild instanceof Attribute);
      
      // As with attributes, a virtual sibling is mapped to the first real child with the same
      // name. No match ends in the exception below.
      if(current.isVirtual())
      {
         current = findCurrent(current, children);
      }
      
      if (children.indexOf(current) == -1)
      {
         throw new RuntimeException(CommonMessages.Element_NoSuchChild + current);
      }

      newChild.setParent(this);
      
      children.add(children.indexOf(current), newChild);
      
      rebuildAllChildren(newChild);
   }

   private Node findCurrent(final Node sibling, final List<? extends Node> nodelist)
   {
      for (Node n : nodelist)
      {
         if(sibling.getName().equals(n.getName()))
         {
            return n;
         }
      }
      return null;
   }
   

   /**
    * Remove node sibling from children
    * 
    * @see de.lanritro.xslteditor.core.model.xml.Node#removeChild(Node)
    */
   @Override
   public void removeChild(final Node node)
   {
      // The node is detached and loses its context before removal. Passing it on lets
      // rebuildAllChildren also rebuild attributes when it was an xsl:attribute.
      node.setParent(null);
      node.setContext(null);
      children.remove(node);

      rebuildAllChildren(node);
   }


   /**
    * Replaces the old child by the new one (in order of
    * declaring them).
    * @param oldChild child to be replaced, must exits
    * @param newChild replaces old child
    */
   public void replaceChild(final Node oldChild,
                            final Node newChild)
   {
      // newChild takes oldChild's index before oldChild is removed. An absent oldChild makes add
      // throw IndexOutOfBoundsException.
      children.add(children.indexOf(oldChild), newChild);
      children.remove(oldChild);
   }

   @Override
   protected void rebuildChildren()
   {
      // Without a context, virtual nodes are dropped and real ones lose their context.
      if (context != null)
      {
         if (!isRecursive)
         {
            // The list is replaced, not edited, by what the context returns. Recursive elements
            // skip this and keep their current list.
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
    * Rebuild this children and the children of the logical parent
    * if any (only in XSLT elements). Attribute insertions or removals
    * directly induce attribute rebuilds.
    * 
    * @param node optional node that changed
    */
   protected void rebuildAllChildren(final Node node)
   {
      // Own children are rebuilt first. For a real XSLT element, those of its logical parent
      // follow, and document listeners are told that parent changed.
      rebuildChildren();

      // Rebuild the children of the logical parent if any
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
      
      // A changed xsl:attribute also alters the attribute view, so attributes are rebuilt as well.
      if (node instanceof de.lanritro.xslteditor.core.model.xslt.Attribute)
      {
         rebuildAllAttributes();
      }
   }

   /**
    * Rebuild this attributes and the attributes of the logical
    * parent if any (only in XSLT elements). Listeners of the
    * document are notified about the changed logical parent.
    */
   protected void rebuildAllAttributes()
   {
      // This mirrors rebuildAllChildren for attributes and notifies listeners only when the
      // element belongs to a document.
      rebuildAttributes();

      if (!isVirtual && isXSLT())
      {
         final Element logicalParent = ViewAs.logicalParent(this);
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
      // Only the namespace URI is compared, so any prefix bound to the XSLT namespace qualifies.
      return name.getNamespaceURI().equals("http://www.w3.org/1999/XSL/Transform"); 
   }
   
   /**
    * Are inside this node internal attributes with a special
    * meaning like xml:space, context virt.
    * @param attribute this elements attribute
    * @return true: is internal, false: not
    */
   public boolean isInternalAttribute(final Attribute attribute)
   {
      // QName equality compares namespace URI and local part, not prefix.
      return Arrays.asList(internalAtts).contains(attribute.getName());  
   }
   
   /** 
    * Nullifies the context from all children of this node and
    * detaches the possible virtual children.
    * Called if context is null. Virtual nodes are detached
    * from this node. Contexts of non virtual nodes are set
    * to null.
    */
   private void nullifyContext()
   {
      // Iterator.remove lets entries be dropped while iterating without a
      // ConcurrentModificationException.
      for (Iterator<Attribute> iterator = attributes.iterator();
           iterator.hasNext();)
      {
         Node child = iterator.next();
         if(child.isVirtual())
         {
            iterator.remove();
         }
         else
         {
            child.setContext(null);
         }
      }

      for (Iterator<Node> iterator = children.iterator();
           iterator.hasNext();)
      {
         Node child = iterator.next();
         if (child.isVirtual())
         {
            iterator.remove();
         }
         else
         {
            child.setContext(null);
         }
      }
   }
   
   /********************** Source file *************************************/

   /** 
    * Create a node tree from a XML document by using a StAX
    * event reader hierarchical as nested start and end elements.
    * 
    * @param reader event reader reading the document
    * @param parent node the parsed nodes are appended to
    * @throws XMLStreamException
    */
   public static void parse(final XMLEventReader reader,
                            final Node parent) throws XMLStreamException
   {
      // Events with no model type are buffered and flushed before the next known node, so they
      // keep their place in document order.
      List<XMLEvent> unknownEvents = new ArrayList<XMLEvent>();

      while(reader.hasNext())
      {
         // The event is only peeked so each branch decides whether to consume it.
         XMLEvent nextEvent = reader.peek(); 

         // New element
         if (nextEvent.isStartElement())
         {
            unknownEvents = flushUnknown(parent, unknownEvents);

            final StartElement s = reader.nextEvent().asStartElement();
            final QName name = s.getName();
            Element child = null;
            
            // XSLT instructions
            if (name.equals(Constants.XSL_VALUEOF))
            {
               child = new ValueOf(name, s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_VARIABLE))
            {
               child = new Variable(name, s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_COPYOF))
            {
               child = new CopyOf(name, s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_FOREACH))
            {
               child = new ForEach(name, s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_IF))
            {
               child = new If(name, s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_CHOOSE))
            {
               child = new Choose(name, s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_OUTPUT))
            {
               child = new Output(name, s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_WHEN))
            {
               child = new When(name, s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_OTHERWISE))
            {
               child = new Otherwise(name, s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_ATTRIBUTE))
            {
               child = new de.lanritro.xslteditor.core.model.xslt.Attribute(name, s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_ELEMENT))
            {
               child = new de.lanritro.xslteditor.core.model.xslt.Element(name, s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_STYLESHEET) ||
                name.equals(Constants.XSL_TRANSFORM))
            {
               child = new Stylesheet(name, s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_TEMPLATE))
            {
               child = new Template(name, s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_ANALYZE_STRING))
            {
               child = new AnalyzeString(s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_APPLY_IMPORTS))
            {
               child = new ApplyImports(s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_APPLY_TEMPLATES))
            {
               child = new ApplyTemplates(s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_ATTRIBUTE_SET))
            {
               child = new AttributeSet(s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_CALL_TEMPLATE))
            {
               child = new CallTemplate(s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_CHARACTER_MAP))
            {
               child = new CharacterMap(s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_COMMENT))
            {
               child = new de.lanritro.xslteditor.core.model.xslt.Comment(s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_COPY))
            {
               child = new Copy(s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_DECIMAL_FORMAT))
            {
               child = new DecimalFormat(s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_DOCUMENT))
            {
               child = new de.lanritro.xslteditor.core.model.xslt.Document(s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_FALLBACK))
            {
               child = new Fallback(s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_FOR_EACH_GROUP))
            {
               child = new ForEachGroup(s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_FUNCTION))
            {
               child = new Function(s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_IMPORT))
            {
               child = new Import(s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_IMPORT_SCHEMA))
            {
               child = new ImportSchema(s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_INCLUDE))
            {
               child = new Include(s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_KEY))
            {
               child = new Key(s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_MATCHING_SUBSTRING))
            {
               child = new MatchingSubstring(s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_MESSAGE))
            {
               child = new Message(s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_NAMESPACE))
            {
               child = new de.lanritro.xslteditor.core.model.xslt.Namespace(s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_NAMESPACE_ALIAS))
            {
               child = new NamespaceAlias(s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_NEXT_MATCH))
            {
               child = new NextMatch(s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_NON_MATCHING_SUBSTRING))
            {
               child = new NonMatchingSubstring(s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_NUMBER))
            {
               child = new de.lanritro.xslteditor.core.model.xslt.Number(s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_OUTPUT_CHARACTER))
            {
               child = new OutputCharacter(s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_PARAM))
            {
               child = new Param(s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_PERFORM_SORT))
            {
               child = new PerformSort(s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_PRESERVE_SPACE))
            {
               child = new PreserveSpace(s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_PROCESSING_INSTRUCTION))
            {
               child = new de.lanritro.xslteditor.core.model.xslt.ProcessingInstruction(s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_RESULT_DOCUMENT))
            {
               child = new ResultDocument(s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_SEQUENCE))
            {
               child = new Sequence(s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_SORT))
            {
               child = new Sort(s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_STRIP_SPACE))
            {
               child = new StripSpace(s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_TEXT))
            {
               child = new de.lanritro.xslteditor.core.model.xslt.Text(s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_TRANSFORM))
            {
               child = new Transform(s.getNamespaces());
            }
            else if (name.equals(Constants.XSL_WITH_PARAM))
            {
               child = new WithParam(s.getNamespaces());
            }
            
            // Unknown element
            else
            {
               child = new Element(name, s.getNamespaces());
            }
             
           // Attributes are appended first so the hook below runs on the finished attribute list.
           appendAttributes(child, s.getAttributes());
            
            // set attributes of special elements like xml:base
            child.initInternalAttributes();

            // The subtree is read completely, up to this element's own end tag, before the element
            // is appended. The parent's rebuild after appendChild therefore sees the full child.
            parse(reader, child);
            parent.appendChild(child);
         }


         // Comment
         else if (nextEvent instanceof javax.xml.stream.events.Comment)
         {
            unknownEvents = flushUnknown(parent, unknownEvents);
            final javax.xml.stream.events.Comment s = (javax.xml.stream.events.Comment) reader.nextEvent();
            parent.appendChild(new Comment(s.getText()));
         }

         // ProcessingInstruction
         else if (nextEvent instanceof javax.xml.stream.events.ProcessingInstruction)
         {
            unknownEvents = flushUnknown(parent, unknownEvents);
            final javax.xml.stream.events.ProcessingInstruction s = (javax.xml.stream.events.ProcessingInstruction) reader.nextEvent();
            parent.appendChild(new ProcessingInstruction(s.getTarget(), s.getData()));
         }
         
         // End Element
         else if (nextEvent.isEndElement())
         {
            unknownEvents = flushUnknown(parent, unknownEvents);

            // This is checked only with assertions enabled: the end tag must close the element
            // being filled.
            assert (parent.getName().equals(nextEvent.asEndElement().getName()));
            // consume event
            reader.nextEvent();
            // The end tag is consumed here and parsing returns to the caller, one level up.
            break;
         }

         // End of document
         else if (nextEvent.isEndDocument())
         {  
            // The returned buffer is not needed, as parsing stops here.
            flushUnknown(parent, unknownEvents);
            break;
         }
         
         // Content
         else if (nextEvent.isCharacters())
         {
            unknownEvents = flushUnknown(parent, unknownEvents);
            final Characters chars = reader.nextEvent().asCharacters();
            parent.appendChild(new Text(chars.getData(), chars.isWhiteSpace(),
                                 chars.isIgnorableWhiteSpace(), chars.isCData()));
         }
         else
         {
            // XMLEvents other than the above are collected until
            // the next known event flushes them.
            unknownEvents.add(reader.nextEvent());
         }
      }
   }


   /** 
    * Write this node as XML event
    * @param writer target
    * @throws XMLStreamException
    */
   @Override
   public void write(final XMLEventWriter writer) throws XMLStreamException
   {
      // Virtual elements are not written to source file
      if (isVirtual)
      {
         return;
      }
      
      // A namespaced element is written with the prefix of the nearest in-scope declaration of its
      // URI, searched up the Element parents, not with the QName's own prefix. With no such
      // declaration the write fails with MissingNamespaceException.
      if (name.getNamespaceURI().length() > 0)
      {
         // Get namespace object from name
         final Namespace ns = getNamespace(name.getNamespaceURI());

         if (ns != null)
         {
            writer.add(FACTORY.createStartElement(ns.getPrefix(),
               ns.getUri(), name.getLocalPart(), null, namespaces()));
         }
         else
         {
            // Throw exception with helpful message
            throw new MissingNamespaceException(this);
         }
      }
      else
      {
         writer.add(FACTORY.createStartElement(name, null, namespaces()));
      }

      // Write all attributes
      for (final Iterator<Attribute> i = attributes(); i.hasNext(); )
      {
         i.next().write(writer);
      }

      // The children field is read directly, so a pending lazy rebuild is not triggered here. A
      // virtual child Element writes nothing.
      for (Node child : children)
      {
         child.write(writer);
      }

      writer.add(FACTORY.createEndElement(name, namespaces()));
   }
   
   private Iterator<javax.xml.stream.events.Namespace> namespaces()
   throws XMLStreamException
   {
      final Map<String,javax.xml.stream.events.Namespace> streamNS =
         new LinkedHashMap<String,javax.xml.stream.events.Namespace>(namespaces.size());
      
      for (Namespace ns : namespaces)
      {
         // Two declarations with the same prefix on one element are rejected. The empty prefix is
         // the default namespace, so two default declarations also clash.
         if (streamNS.containsKey(ns.getPrefix()))
         {
            throw new XMLStreamException(MessageFormat.format(
               CommonMessages.Element_DuplicateNamespace, 
               ns.getPrefix(), getName().getLocalPart()));
         }
         final javax.xml.stream.events.Namespace n =
            FACTORY.createNamespace(ns.getPrefix(), ns.getUri());
         streamNS.put(ns.getPrefix(), n);
      }
      return streamNS.values().iterator();
   }

   private Iterator<Attribute> attributes() throws XMLStreamException
   {
      final Map<QName,Attribute> streamAttrs =
         new LinkedHashMap<QName,Attribute>(attributes.size());
      
      for (Attribute attr : attributes)
      {
         // QName equality ignores the prefix, so a:x and b:x bound to the same URI count as the
         // same attribute.
         if (streamAttrs.containsKey(attr.getName()))
         {
            throw new XMLStreamException(MessageFormat.format(
               CommonMessages.Element_DuplicateAttribute, 
               attr.getName().getLocalPart(), getName().getLocalPart()));
         }
         streamAttrs.put(attr.getName(), attr);
      }
      return streamAttrs.values().iterator();
   }
   
   private static void appendAttributes(final Element e,
                                        final Iterator<?> attributes)
   {
      while (attributes.hasNext())
      {
         final javax.xml.stream.events.Attribute att =
            (javax.xml.stream.events.Attribute) attributes.next();
         // Each attribute goes through appendAttribute, so every one triggers a rebuild of the
         // attribute list.
         e.appendAttribute(new Attribute(att.getName(), att.getValue()));
      }
   }


   @Override
   public String toString()
   {
      // For example, a virtual recursive element ends in " *VR", and a recursive non-virtual one
      // ends in "R".
      return super.toString() 
         + (isVirtual ? " *V" : "")
         + (isRecursive ? "R" : "");
   }

   /**
    * Create a copy of this element by calling the (QName, Iterator)
    * constructor of its concrete class (done by reflection). This
    * works for all sub classes of Element like Template, Stylesheet,
    * ForEach, ...
    */
   @Override
   public Node copy()
   {
      try
      {
         // A public (QName, Iterator) constructor is tried first, then a public (Iterator) one.
         // A subclass with neither fails here, wrapped in a RuntimeException.
         Element elm;
         try
         {
            final Constructor<? extends Element> constructor =
               getClass().getConstructor(QName.class, Iterator.class);

            elm =
               constructor.newInstance(getName(), EMPTY_ITERATOR);
         }
         catch (final NoSuchMethodException e)
         {
            // XSLT 2.0 elements (XslElement) take only namespaces and set their own name.
            elm = getClass().getConstructor(Iterator.class).newInstance(EMPTY_ITERATOR);
         }

         // Namespaces are copied one by one after construction, so the constructor gets no
         // declarations.
         for (Namespace ns : getNamespaces())
         {
            elm.appendNamespace((Namespace) ns.copy());
         }

         // Getters are used so pending rebuilds run first. The copy receives the attributes and
         // children present at that moment, each through its own copy().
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
      catch (final Exception e)
      {
         throw new RuntimeException(e);
      }
   }


   /**
    * Description of a node that is shown in node explorer to
    * the user. Includes all significant attributes of this
    * element.
    * @return significant name
    */
   public String getFullFace()
   {
      String prefix = name.getPrefix();
      String localPart = name.getLocalPart();

      // For example, prefix "xsl" and local part "template" give "xsl:template", followed by the
      // face of each internal attribute after a space.
      String fullFace = (!prefix.isEmpty())
         ? prefix + ":" + localPart
         : localPart;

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
