/*
 * Base for operations that need an XPath location path from a source node, relative to the
 * target's evaluation context when one matches. The constructor gathers the namespaces in scope at
 * the target, keyed by URI. It then queues DeclareNamespace steps on the stylesheet root element
 * for each URI on the target's or source's ancestor chain that is not yet in scope. Finally it
 * builds locationPath using prefixes from that map, and subclasses add their own steps around it.
 */
package de.lanritro.xslteditor.core.operations;

import de.lanritro.xslteditor.core.event.NotificationBuffer;
import de.lanritro.xslteditor.core.event.NotificationSupport;
import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Document;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Namespace;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xslt.EvaluableElement;
import de.lanritro.xslteditor.core.model.xslt.EvaluationContext;
import de.lanritro.xslteditor.core.ui.lineviewer.XPathContentProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public abstract class LocationPathOperation extends CompositeOperation {

	protected static final Iterator<?> EMPTY_ITERATOR = Collections.emptyList()
			.iterator();
	protected final String locationPath;
	private final Map<String,Namespace> stylesheetNSContext;

	protected LocationPathOperation(Node target, Node source,
			String label, NotificationBuffer notification, Node... newSelection) {
		super(label, notification, true, newSelection);
		Map<String,Namespace> nsContext = targetNSContext(target);
		declareNewNamespaces(target, nsContext, getStylesheet(target), notification);
		// Unprefixed declarations are dropped after the target's URIs are handled, so a source URI
		// bound only as the default namespace gets a fresh nsN prefix; an unprefixed XPath step
		// would not match it.
		removeDefaultNamespace(nsContext);
		declareNewNamespaces(source, nsContext,
				getStylesheet(target), notification);
		// Must be assigned before getLocationPath runs, because appendStep reads this map.
		this.stylesheetNSContext = nsContext;
		this.locationPath = getLocationPath(source, target);
	}

	private Element getStylesheet(Node target) {
		return target.getOwnerDocument().getRootElement();
	}

	private Map<String,Namespace> targetNSContext(Node target) {
		Map<String,Namespace> nsContext = new HashMap<String, Namespace>();
		Node e = (target instanceof Element) ? target : target.getParent();
		// Inner elements are visited first, so when the same URI is declared at several levels the
		// outermost declaration overwrites the entry.
		do {
			for (Namespace ns : ((Element)e).getNamespaces())
				nsContext.put(ns.getUri(), ns);
			e = e.getParent();
		} while (e instanceof Element);
		return nsContext;
	}

	private void removeDefaultNamespace(Map<String, Namespace> nsContext) {
		for (Iterator<Namespace> i = nsContext.values().iterator(); i.hasNext(); )
			if (i.next().getPrefix().length() == 0)
				i.remove();
	}

	private void declareNewNamespaces(Node node,
			Map<String, Namespace> nsContext, Element declareAt,NotificationSupport notificationSupport) {
		for (String nsURI : getUniqueURIs(node))
			if (!nsContext.containsKey(nsURI)) {
				Namespace namespace = new Namespace(getNewPrefix(nsContext),
						nsURI);
				addOperation(new DeclareNamespace(declareAt,namespace,notificationSupport));
				nsContext.put(nsURI, namespace);
			}
	}

	private HashSet<String> getUniqueURIs(Node n) {
		Node current = n;
		HashSet<String> uniqueURIs = new HashSet<String>();
		do {
			uniqueURIs.add(current.getName().getNamespaceURI());
			current = current.getParent();
		} while ((current != null) && (!(current instanceof Document)));
		// The empty URI marks names in no namespace, which need no declaration.
		uniqueURIs.remove("");
		return uniqueURIs;
	}

	private String getNewPrefix(Map<String, Namespace> nsContext) {
		HashSet<String> prefixes = new HashSet<String>();
		for (Namespace namespace : nsContext.values())
			prefixes.add(namespace.getPrefix());
		// Returns the first unused name in ns1, ns2, ...; for example, when ns1 is taken it
		// returns ns2.
		for (int i=1; ; ++i) {
			String prefix = "ns" + i;
			if (!prefixes.contains(prefix))
				return prefix;
		}
	}

	protected String getLocationPath(Node source, Node target) {
		StringBuilder sb = new StringBuilder();
		Node bound = getBound(source, target);
		for (Node step : getNodePath(source, bound)) {
			// Without a bound the path is absolute and gets a leading slash, except when its first
			// step is a Document. Example: with bound element a and source a/b/@c the steps are b
			// and @c, giving b/@c; a source equal to its bound gives '.'.
			if ((sb.length() > 0) || (bound == null && !(step instanceof Document)))
				sb.append('/');
			appendStep(step, stylesheetNSContext, sb);
		}
		if (sb.length() == 0)
			sb.append('.');
		return sb.toString();
	}

	private Node getBound(Node source, Node target) {
		EvaluableElement evalContext;
		if (target instanceof EvaluationContext)
			evalContext = ((EvaluableElement) target);
		else
			evalContext = ((EvaluableElement) XPathContentProvider
					.getParentEvaluationContext(target));

		if (evalContext == null)
			return null;

		// The first node in the context's current list that is the source or one of its ancestors
		// becomes the bound.
		for (Node matchedSourceNode : evalContext.getCurrentNodeList()) {
			if (isAncestorOrSelf(matchedSourceNode, source))
				return matchedSourceNode;
		}
		return null;
	}

	private boolean isAncestorOrSelf(Node ancestor, Node node) {
		Node current = node;
		do {
			if (ancestor == current)
				return true;
			current = current.getParent();
		} while (current != null);
		return false;
	}

	private List<Node> getNodePath(Node node, Node bound) {
		LinkedList<Node> path = new LinkedList<Node>();
		for (Node current = node; (current != null) && (current != bound); current = current
				.getParent())
			path.addFirst(current);
		return path;
	}

	private void appendStep(Node step, Map<String, Namespace> nsContext,
			StringBuilder sb) {
		if (step instanceof Attribute)
			sb.append('@');
		QName name = step.getName();
		String nsURI = name.getNamespaceURI();
		if (nsURI.length()>0) {
			// Every namespaced step has a map entry because the constructor declared each URI on
			// the source's ancestor chain.
			sb.append(nsContext.get(nsURI).getPrefix());
			sb.append(':');
		}
		sb.append(name.getLocalPart());
	}
}
