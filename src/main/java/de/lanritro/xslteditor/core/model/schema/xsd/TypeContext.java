/*
 * Plugs the XSD Helper into the generic type context, turning schema components into qualified
 * names and into virtual Element or Attribute nodes for the editor tree. Attribute and child
 * lookups both ask the Helper for one level, using the root elements when the component is null,
 * and keep only declarations of the matching kind. Each virtual element is flagged recursive when
 * a chain of virtual ancestors already uses the same schema type.
 */
package de.lanritro.xslteditor.core.model.schema.xsd;

import de.lanritro.xslteditor.core.model.schema.AbstractTypeContext;
import de.lanritro.xslteditor.core.model.schema.ITypeContext;
import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Node;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.eclipse.xsd.XSDAttributeDeclaration;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDFeature;
import org.eclipse.xsd.XSDNamedComponent;

/**
 *  XSD specific TypeContext.
 *
 */
public class TypeContext extends AbstractTypeContext<Helper, XSDNamedComponent> {

    private final Helper schema;
    private final XSDNamedComponent node;

    public TypeContext(Helper schemaHelper, XSDNamedComponent node) {
        super(schemaHelper, node);
        this.schema = schemaHelper;
        this.node = node;
    }

    @Override
    protected QName asQname(XSDNamedComponent type) {
        String ns = type.getTargetNamespace();
        // A component without a target namespace gets the empty namespace URI; for example, an
        // unqualified element "item" becomes a QName with namespace "" and local part "item".
        return new QName(ns != null ? ns : "", type.getName());
    }

    @Override
    protected Node asVirtualNode(XSDNamedComponent type, Node parent) {
        QName name = asQname(type);
        if (type instanceof XSDElementDeclaration) {
            return new Element(name, parent, true, isRecursiveType(type, parent));
        }
        if (type instanceof XSDAttributeDeclaration) {
            return new Attribute(name, parent, true);
        }
        // Only element and attribute declarations are expected here; with assertions disabled, any
        // other component produces null.
        assert (false) : type;
        return null;
    }

    @Override
    protected ITypeContext newContext(XSDNamedComponent type) {
        return new TypeContext(schema, type);
    }

    /**
     * Walks up through consecutive virtual ancestors, asking each ancestor's own context whether
     * its node shares the candidate's type. Example: a virtual element of type T whose virtual
     * parent's node also has type T returns true. The walk stops at the first non-virtual
     * ancestor, or at one without a context.
     */
    private boolean isRecursiveType(XSDNamedComponent type, Node parent) {
        if (parent.isVirtual() && isNodeSameType(type))
            return true;
        if (parent.getParent() != null && parent.getParent().getContext() != null && parent.getParent().isVirtual()) {
            return ((TypeContext) parent.getParent().getContext()).isRecursiveType(type, parent.getParent());
        }
        return false;
    }

    private boolean isNodeSameType(XSDNamedComponent type) {
        // Types are compared with equals on the declarations' type definitions, so two differently
        // named elements of the same type also count as the same.
        if (type instanceof XSDFeature && node instanceof XSDFeature) {
            if (((XSDFeature) node).getType().equals(((XSDFeature) type).getType())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected List<XSDNamedComponent> getAttributes(Helper schemaHelper, XSDNamedComponent componentNode) {
        // A null component stands for the document level, where the Helper returns only element
        // declarations, so the filter normally yields an empty list there.
        List<XSDNamedComponent> types = componentNode != null ? schemaHelper.getChildren(componentNode) : schemaHelper
                .getRootElements();
        List<XSDNamedComponent> list = new ArrayList<XSDNamedComponent>();
        for (XSDNamedComponent type : types) {
            if (type instanceof XSDAttributeDeclaration) {
                list.add(type);
            }
        }
        return list;
    }

    @Override
    protected List<XSDNamedComponent> getChildren(Helper schemaHelper, XSDNamedComponent componentNode) {
        List<XSDNamedComponent> types = componentNode != null ? schemaHelper.getChildren(componentNode) : schemaHelper
                .getRootElements();
        List<XSDNamedComponent> list = new ArrayList<XSDNamedComponent>();
        for (XSDNamedComponent type : types) {
            if (type instanceof XSDElementDeclaration) {
                list.add(type);
            }
        }
        return list;
    }

}
