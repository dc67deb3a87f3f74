package de.lanritro.xslteditor.core.operations;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.event.NotificationBuffer;
import de.lanritro.xslteditor.core.event.NotificationSupport;
import de.lanritro.xslteditor.core.model.ViewAs;
import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Document;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Namespace;
import de.lanritro.xslteditor.core.model.xml.Node;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Makes a virtual element or attribute real. It clears the virtual flag on the node and its
 * virtual ancestors, then puts the node in place of whatever sits at its recorded position under
 * the nearest real ancestor.
 */
public class RealizeNode extends CompositeOperation {
	private final Node target;
	private final Element realAncestor;
	private String position;

	public RealizeNode(Node target) {
		this(target, target.getOwnerDocument().notification, true, target);
	}
	RealizeNode(Node target, NotificationBuffer notification) {
		this(target, notification, false);
	}
	private RealizeNode(Node target, NotificationBuffer notification, boolean isTopLevelOperation,
			Node... newSelection) {
		super(CommonMessages.RealizeNode_RealizeNode, notification, isTopLevelOperation, newSelection);
		this.target = target;
		// Only virtual elements or attributes are accepted; any other node type fails the
		// assertion below.
		assert target.isVirtual();
		realAncestor = findRealAncestor(target);
		assert realAncestor != null;

		// The absolute position is captured now and resolved against realAncestor at redo time.
		if(target instanceof Element)		position = ViewAs.absolutePosition((Element) target);
		else if(target instanceof Attribute)position = ViewAs.absolutePosition((Attribute) target);
		else assert false;

		// Only a top-level instance declares missing namespaces, always on the root element.
		// Instances nested in other operations skip this.
		if(isTopLevelOperation)
			declareNewNamespaces(target, targetNSContext(target),
					target.getOwnerDocument().getRootElement(), notification);
	}
	/**
	 * Find closest ancestor that's "really there", i.e. not virtual.
	 */
	private Element findRealAncestor(Node node) {
		// Every ancestor up to the first real one must be an Element, and a real one must exist;
		// otherwise the cast fails or the walk runs off the top.
		Element ancestor = (Element) node.getParent();
		while(ancestor.isVirtual())
			ancestor = (Element) ancestor.getParent();
		return ancestor;
	}
	@Override public IStatus redo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		assert target.getOwnerDocument() != null;
		setVirtual(target, false);
		setVirtual((Element) target.getParent(), false);
		if(target instanceof Element) {
			Element current = (Element) realAncestor.selectSingleNode(position);
			Element parent = (Element) current.getParent();
			parent.replaceChild(current, target);
		}
		else if(target instanceof Attribute) {
			Attribute current = (Attribute) realAncestor.selectSingleNode(position);
			Element parent = (Element) current.getParent();
			parent.replaceAttribute(current, (Attribute) target);
		}

		fireStructureChanged(realAncestor);
		// The added namespace declarations run after the node is put in place and the change is
		// announced.
		super.redo(monitor, info);
		return Status.OK_STATUS;
	}
	@Override public IStatus undo(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
		assert target.getOwnerDocument() != null;
		setVirtual(target, true);
		setVirtual((Element) target.getParent(), true);

		fireStructureChanged(realAncestor);
		super.undo(monitor, info);
		return Status.OK_STATUS;
	}

	private void setVirtual(Node node, boolean isVirtual) {
		if(node instanceof Attribute)
			((Attribute) target).setVirtual(isVirtual);
		else
			((Element) target).setVirtual(isVirtual);
	}
	/**
	 * Stops at realAncestor without touching it. This terminates only because realAncestor lies on
	 * the parent chain, which findRealAncestor guarantees.
	 */
	private void setVirtual(Element node, boolean isVirtual) {
		Element ancestor = node;
		while(ancestor != realAncestor) {
			ancestor.setVirtual(isVirtual);
			ancestor = (Element) ancestor.getParent();
		}
	}

	/**
	 * Return a map representing the existing namespace context for the
	 * given node, obtained by walking upwards and collecting all the
	 * namespaces encountered.
	 */
	private Map<String, Namespace> targetNSContext(Node target) {
		Map<String, Namespace> nsContext = new HashMap<String, Namespace>();
		// For an attribute the walk starts at its owning element and ends at the first parent that
		// is not an Element. Keys are URIs, so a farther ancestor's entry overwrites a nearer one
		// for the same URI.
		Node e = (target instanceof Element) ? target : target.getParent();
		do {
			for(Namespace ns: ((Element) e).getNamespaces())
				nsContext.put(ns.getUri(), ns);
			e = e.getParent();
		} while(e instanceof Element);
		return nsContext;
	}
	/**
	 * For every namespace URI used by the node or its ancestors that is not
	 * yet in the context, add a DeclareNamespace operation with a new prefix.
	 */
	private void declareNewNamespaces(Node node, Map<String, Namespace> nsContext, Element declareAt,
			NotificationSupport notificationSupport) {
		for(String nsURI: getUniqueURIs(node))
			if(!nsContext.containsKey(nsURI)) {
				Namespace ns = new Namespace(getNewPrefix(nsContext), nsURI);
				addOperation(new DeclareNamespace(declareAt, ns, notificationSupport));
				// The new namespace enters the context so that later URIs get a different prefix.
				nsContext.put(nsURI, ns);
			}
	}
	/**
	 * Obtain a HashSet of all the unique, non-empty namespace URIs of the
	 * names of this node and its ancestors below the document.
	 */
	private HashSet<String> getUniqueURIs(Node n) {
		HashSet<String> uniqueURIs = new HashSet<String>();
		Node current = n;
		do {
			uniqueURIs.add(current.getName().getNamespaceURI());
			current = current.getParent();
		} while(current != null && !(current instanceof Document));
		// A name without a namespace contributes the empty URI, which needs no declaration.
		uniqueURIs.remove(""); //$NON-NLS-1$
		return uniqueURIs;
	}
	/**
	 * Return a new namespace prefix of the form nsN, where N is the first
	 * integer from 1 whose prefix is not used in the given context.
	 */
	private String getNewPrefix(Map<String, Namespace> nsContext) {
		// With ns1 and ns3 in use the result is ns2; with none in use it is ns1.
		HashSet<String> prefixes = new HashSet<String>();
		for(Namespace namespace: nsContext.values())
			prefixes.add(namespace.getPrefix());
		int i = 1;
		boolean foundPrefix = false;
		while(!foundPrefix) {
			String prefix = "ns" + i; //$NON-NLS-1$
			if(prefixes.contains(prefix))
				i++;
			else foundPrefix = true;
		}
		return "ns" + i; //$NON-NLS-1$
	}
}
