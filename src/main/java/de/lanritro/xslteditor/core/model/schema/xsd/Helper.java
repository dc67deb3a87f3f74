/*
 * Loads an XML Schema through EMF and answers structural questions about it by walking the
 * semantic item-provider tree that the XSD edit framework builds over the schema model. The
 * constructor loads the schema once and keeps its root object. getRootElements reads the top-level
 * element declarations from that object. getChildren expands one declaration into its attribute
 * declarations, followed by the element declarations found in its complex type's content model.
 * Nested model groups inside that content model are flattened by a recursive walk, so callers
 * receive one flat list per level.
 */
package de.lanritro.xslteditor.core.model.schema.xsd;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.edit.provider.ITreeItemContentProvider;
import org.eclipse.emf.edit.provider.ItemProvider;
import org.eclipse.xsd.XSDAttributeUse;
import org.eclipse.xsd.XSDComplexTypeDefinition;
import org.eclipse.xsd.XSDElementDeclaration;
import org.eclipse.xsd.XSDModelGroup;
import org.eclipse.xsd.XSDNamedComponent;
import org.eclipse.xsd.XSDParticle;
import org.eclipse.xsd.XSDSchema;
import org.eclipse.xsd.provider.XSDItemProviderAdapterFactory;
import org.eclipse.xsd.provider.XSDSemanticItemProviderAdapterFactory;
import org.eclipse.xsd.util.XSDResourceFactoryImpl;
import org.eclipse.xsd.util.XSDResourceImpl;

public class Helper {

	
	/**
	 * Semantic adapter factory shared by all lookups; it produces the tree content providers used
	 * to reach children, and for a schema these group the top-level components under labelled
	 * group nodes.
	 */
	private final XSDItemProviderAdapterFactory adapterFactory = new XSDSemanticItemProviderAdapterFactory();
    
    private final XSDSchema schema;
    

    /**
     * @param schemaURL location of the schema to load
     */
    public Helper(URL schemaURL) {
        // Registering the factory for the "xsd" extension in the global registry lets getResource
        // parse the file as a schema; the registration applies to every resource set in the
        // process, not just this one.
        Resource.Factory.Registry.INSTANCE.getExtensionToFactoryMap().put("xsd", new XSDResourceFactoryImpl());
        ResourceSet resourceSet = new ResourceSetImpl();
        // Location tracking asks the XSD loader to record source positions on the loaded
        // components.
        resourceSet.getLoadOptions().put(XSDResourceImpl.XSD_TRACK_LOCATION, Boolean.TRUE);
        URI schemaURI = URI.createURI(schemaURL.toExternalForm());
        // Passing true loads the resource immediately; the cast relies on the factory registered
        // above having produced an XSD resource.
        XSDResourceImpl xsdSchemaResource = (XSDResourceImpl) resourceSet.getResource(schemaURI, true);
        this.schema = xsdSchemaResource.getSchema();
        // Every resource in the set is unloaded once the schema root has been taken; later lookups
        // work only from the kept schema object.
        for (Resource resource : resourceSet.getResources()) {
            resource.unload();
        }

    }


    /**
     * @return the element declarations of the schema's "Elements" group
     */
    public List<XSDNamedComponent> getRootElements() {
        List<XSDNamedComponent> roots = new ArrayList<XSDNamedComponent>();
        ITreeItemContentProvider itemProvider = (ITreeItemContentProvider) adapterFactory.adapt(schema,
                ITreeItemContentProvider.class);
        // The schema's provider returns labelled group nodes rather than components, so the loop
        // looks for the group whose text is "Elements".
        Collection<ItemProvider> groups = (Collection<ItemProvider>) itemProvider.getElements(schema);
        for (ItemProvider item : groups) {
            if (!item.getText().equals("Elements")) {
                continue;
            }
            Collection<?> rootElements = item.getChildren(item);
            for (Object element : rootElements) {
                if (element instanceof XSDElementDeclaration)
                    roots.add((XSDElementDeclaration) element);
            }
            // Only the first group labelled "Elements" is read; when no such group exists the list
            // stays empty.
            return roots;
        }
        return roots;
    }


    public List<XSDNamedComponent> getChildren(XSDNamedComponent xsdElementDeclaration) {
        List<XSDNamedComponent> children = new ArrayList<XSDNamedComponent>();
        ITreeItemContentProvider provider = (ITreeItemContentProvider) adapterFactory.adapt(xsdElementDeclaration,
                ITreeItemContentProvider.class);
        Collection<?> xsdChildren = provider.getChildren(xsdElementDeclaration);
        XSDComplexTypeDefinition typeDef = null;
        // If several complex type definitions appear among the children, the last one wins; an
        // element with no complex type child yields an empty list.
        for (Object child : xsdChildren) {
            if (child instanceof XSDComplexTypeDefinition)
                typeDef = (XSDComplexTypeDefinition) child;
        }
        if (typeDef == null)
            return children;

        // process the XSDComplexTypeDefinition
        provider = (ITreeItemContentProvider) adapterFactory.adapt(typeDef, ITreeItemContentProvider.class);
        xsdChildren = provider.getChildren(typeDef);
        XSDParticle sequence = null;
        // Attribute uses are turned into their declarations in encounter order, while only the
        // last particle is kept as the content model, so the result lists attributes before
        // elements.
        for (Object child : xsdChildren) {
            if (child instanceof XSDParticle)
                sequence = (XSDParticle) child;
            if (child instanceof XSDAttributeUse)
                children.add(((XSDAttributeUse) child).getAttributeDeclaration());
        }
        if (sequence == null)
            return children;

        // process the Sequence
        children.addAll(processSequenceLikeParticle(sequence));
        return children;
    }


    /**
     * @param sequence
     * @return a List of XsdNamedComponent (XSDElementDeclaration), model groups are processed recursively
     */
    private List<XSDNamedComponent> processSequenceLikeParticle(XSDParticle sequence) {
        List<XSDNamedComponent> items = new ArrayList<XSDNamedComponent>();
        ITreeItemContentProvider provider = (ITreeItemContentProvider) adapterFactory.adapt(sequence,
                ITreeItemContentProvider.class);
        Collection<?> xsdChildren = provider.getChildren(sequence);
        XSDElementDeclaration element;
        // Element content is added with references resolved, so the caller sees the target
        // declaration's type and children. Model-group content is walked recursively; for example,
        // a sequence holding a choice of B and C contributes B and C in place. Other contents,
        // such as wildcards, are skipped.
        for (Object child : xsdChildren) {
            if (child instanceof XSDParticle) {
                if (((XSDParticle) child).getContent() instanceof XSDElementDeclaration) {
                    element = (XSDElementDeclaration) ((XSDParticle) child).getContent();
                    // resolve element references to their declaration
                    if (element.isElementDeclarationReference()) {
                        element = element.getResolvedElementDeclaration();
                    }
                    items.add(element);
                } else if (((XSDParticle) child).getContent() instanceof XSDModelGroup) {
                    items.addAll(processSequenceLikeParticle((XSDParticle) child));
                }
            }
        }
        return items;
    }
}
