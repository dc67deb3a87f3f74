package de.lanritro.xslteditor.core.model.schema;

import de.lanritro.xslteditor.core.model.ViewAs;
import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Document;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javax.xml.namespace.QName;

import org.eclipse.xsd.impl.XSDAttributeDeclarationImpl;
import org.eclipse.xsd.impl.XSDElementDeclarationImpl;

/**
 * Context class for linking children and attributes of element-tags with their respective schema type-definitions.
 *
 * @param <S> the XSLTSchema-Subtype to use
 * @param <T> the type of access to the XSLTSchema (i.e XSDElementDeclaration for XSD or SchemaType for XML
 *
 */
public abstract class AbstractTypeContext<S, T> implements ITypeContext {

    /**
     * the childrens' <code>QName</code> to <code>T</code> mapping. used to lookup child definitions.
     */
    private final LinkedHashMap<QName, T> childrenMap = new LinkedHashMap<QName, T>();

    /**
     * the attribute definition of the element.
     */
    private final LinkedHashMap<QName, T> attributeMap = new LinkedHashMap<QName, T>();

    /**
     * <code>true</code> if and only if this context was created without a schema node, i.e. for the document root.
     */
    private final boolean isRootContext;

    /**
     * the list of allowed elements for the element that is represented by it's qualified name <code>myself</code>.
     */
    private final List<T> elements;

    /**
     * the list of allowed attributes for the element that is represented by <code>myself</code>.
     */
    private final List<T> attributes;

    /**
     * Creates a new type context.
     *
     * @param schema for example the XSDSchema
     * @param myself the schema node whose children and attributes are collected, or <code>null</code> for the root
     */
    public AbstractTypeContext(final S schema, final T myself) {
        // Only a context built without a schema node limits its candidates to the document's
        // declared schema root in getAllChildren.
        this.isRootContext = myself == null;

        // These abstract hooks run inside the superclass constructor, before any subclass field is
        // assigned, so implementations must use their parameters and not their own fields.
        this.elements = this.getChildren(schema, myself);
        for (final T child : this.elements) {
            // If two entries share a QName, the later one replaces the map value but keeps the
            // first one's position; the elements list still holds both.
            this.childrenMap.put(this.asQname(child), child);
        }

        this.attributes = this.getAttributes(schema, myself);
        for (final T attribute : this.attributes) {
            this.attributeMap.put(this.asQname(attribute), attribute);
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see de.lanritro.xslteditor.core.model.schema.ITypeContext
     */
    @Override
    public final List<Node> getAllChildren(final Node parent, final List<Node> children, final boolean createVirtual) {
        // Virtual nodes from an earlier call are dropped so they are rebuilt from the current real
        // children.
        final List<Node> realChildren = new ArrayList<Node>();
        for (final Node node : children) {
            if (!node.isVirtual()) {
                realChildren.add(node);
            }
        }

        // This is a working copy, so the shared childrenMap stays intact. Entries are removed as
        // matching real children are found, and what remains becomes virtual nodes in schema
        // order.
        final LinkedHashMap<QName, T> virtualNodes = new LinkedHashMap<QName, T>(this.childrenMap);
        if (this.isRootContext) {
            purgeRoots(parent.getOwnerDocument(), virtualNodes);
        }
        final HashMap<T, Node> typeToChild = new HashMap<T, Node>();
        for (final Node child : realChildren) {
            // XSL instruction children take this same context, and the names of their logical
            // children count as already present.
            if (child.getName().getNamespaceURI().equals("http://www.w3.org/1999/XSL/Transform")) {
                child.setContext(this);

                for (final Node node : ViewAs.logicalChildren(child)) {
                    virtualNodes.remove(node.getName());
                }
                continue;
            }

            // Lookup uses the full QName, so both the namespace and the local name must match the
            // schema.
            final T type = this.childrenMap.get(child.getName());
            if (type != null) {
                child.setContext(this.newContext(type));
                typeToChild.put(type, child);
                virtualNodes.remove(child.getName());
            } else {
                // A child that no longer matches the schema loses any context left from an earlier
                // call.
                if (child.getContext() != null) {
                    child.setContext(null);
                }
            }
        }

        if (createVirtual) {
            // merge virtual children into resultlist
            for (final T type : virtualNodes.values()) {
                Node previous = null;
                // Walk back through schema order to the nearest type that already has a node and
                // insert after it, otherwise at the front. Example: for schema order [a, b, c]
                // with only c present, a goes to index 0, then b after a, giving a, b, c.
                for (int i = this.elements.indexOf(type) - 1; i >= 0; i--) {
                    final T previousType = this.elements.get(i);
                    if (typeToChild.containsKey(previousType)) {
                        previous = typeToChild.get(previousType);
                        break;
                    }
                }
                final Node virtualNode = this.asVirtualNode(type, parent);
                virtualNode.setContext(this.newContext(type));
                // Registering the virtual node lets later virtual types anchor after it.
                typeToChild.put(type, virtualNode);
                if (previous != null) {
                    realChildren.add(realChildren.indexOf(previous) + 1, virtualNode);
                } else {
                    realChildren.add(0, virtualNode);
                }
            }
        }

        // The type attribute is copied only for XSD declarations; other schema types leave the
        // node's type unchanged.
        for (final T type : typeToChild.keySet()) {
            if (type instanceof XSDElementDeclarationImpl) {
                final XSDElementDeclarationImpl xsdElement = (XSDElementDeclarationImpl) type;
                final String stringType = xsdElement.getElement().getAttribute("type");

                if (stringType != null && !stringType.isEmpty()) {
                    final Node child = typeToChild.get(type);
                    child.setType(stringType);
                }
            }
        }

        return realChildren;
    }

    /**
     * {@inheritDoc}
     *
     * @see de.lanritro.xslteditor.core.model.schema.ITypeContext
     */
    @Override
    public final List<Attribute> getAllAttributes(final Element parent, final List<Attribute> attributeList,
            final boolean createVirtual) {
        final List<Attribute> children = new ArrayList<Attribute>();
        for (final Attribute att : attributeList) {
            if (!att.isVirtual()) {
                children.add(att);
            }
        }
        final LinkedHashMap<QName, T> virtualNodes = new LinkedHashMap<QName, T>(this.attributeMap);
        final HashMap<T, Node> typeToChild = new HashMap<T, Node>();

        // Any non-virtual Attribute among the parent's logical children counts as present, so no
        // virtual duplicate is offered for it.
        for (final Node child : ViewAs.logicalChildren(parent, attributeList)) {
            if (child instanceof Attribute && !child.isVirtual()) {
                virtualNodes.remove(child.getName());
            }
        }
        for (final Node child : children) {
            final T type = this.attributeMap.get(child.getName());
            if (type != null) {
                child.setContext(this.newContext(type));
                typeToChild.put(type, child);
                virtualNodes.remove(child.getName());
            } else {
                // Unlike getAllChildren, the context is cleared here without checking the old
                // value.
                child.setContext(null);
            }
        }

        if (createVirtual) {
            for (final T type : virtualNodes.values()) {
                final Node virtualNode = this.asVirtualNode(type, parent);
                virtualNode.setContext(this.newContext(type));
                typeToChild.put(type, virtualNode);
                // This cast depends on asVirtualNode returning an Attribute for attribute types.
                children.add((Attribute) virtualNode);
            }
        }
        for (final T type : typeToChild.keySet()) {
            if (type instanceof XSDAttributeDeclarationImpl) {
                final XSDAttributeDeclarationImpl xsdAttribute = (XSDAttributeDeclarationImpl) type;
                final String stringType = xsdAttribute.getElement().getAttribute("type");

                if (stringType != null && !stringType.isEmpty()) {
                    final Node child = typeToChild.get(type);
                    child.setType(stringType);
                }
            }
        }
        return children;
    }

    /*
     * Keeps only the candidates whose local name matches the schema root declared by the document.
     */
    private void purgeRoots(final Document document, final LinkedHashMap<QName, T> virtualNodes) {
        // Without an owner document, nothing is purged and every root candidate stays.
        if (document == null) {
            return;
        }
        final String rootName = document.schemaRoot();
        // Only the local part is compared, so the namespace is ignored. A null schema root keeps
        // all candidates.
        if (rootName != null) {
            for (final Iterator<QName> i = virtualNodes.keySet().iterator(); i.hasNext();) {
                if (!i.next().getLocalPart().equals(rootName)) {
                    i.remove();
                }
            }
        }
    }

    /**
     * returns the <code>QName</code> of the given instance.
     *
     * @param t the instance where it's <code>QName</code> should be returned
     *
     * @return the <code>QName</code> of the given instance
     */
    protected abstract QName asQname(T t);

    /**
     * converts an XML Schema type to a virtual node of the respective type.
     *
     * @param type the XML Schema type
     * @param parent the future parent of the virtual node
     *
     * @return the virtual node
     */
    protected abstract Node asVirtualNode(T type, Node parent);

    /**
     * gets all appendable child nodes for a given element.
     *
     * @param schema the xml or xsd schema
     * @param parent the parent node
     *
     * @return a list of appendable child nodes
     */
    protected abstract List<T> getChildren(S schema, T parent);

    /**
     * gets all appendable attributes for a given element.
     *
     * @param schema the xml or xsd schema
     * @param parent the parent element
     *
     * @return a list of appendable attribute nodes
     */
    protected abstract List<T> getAttributes(S schema, T parent);

    /**
     * creates a new context for a given xml schema element.
     *
     * @param t the xml schema element
     *
     * @return the new context
     */
    protected abstract ITypeContext newContext(T t);
}
