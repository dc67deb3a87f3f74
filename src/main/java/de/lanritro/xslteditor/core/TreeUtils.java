package de.lanritro.xslteditor.core;

import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Namespace;
import de.lanritro.xslteditor.core.model.xml.Node;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.widgets.TreeItem;

public class TreeUtils {

	/**
	 * Item order is kept; every item's data must be a Node or the cast throws ClassCastException.
	 */
	public static List<Node> getNodes(List<TreeItem> items) {
		List<Node> nodes = new LinkedList<Node>();
		for (TreeItem item : items) {
			nodes.add((Node) item.getData());
		}
		return nodes;
	}

	/**
	 * Returns the lowest "nsN" not declared in target's scope; with ns1 and ns3 declared it
	 * returns "ns2".
	 */
	public static String getNewPrefix(Node target) {
		// get all possible namespaces for the target node
		Map<String, Namespace> nsContext = targetNSContext(target);
		// collect prefixes and sort into a set
		HashSet<String> prefixes = new HashSet<String>();
		for (Namespace namespace : nsContext.values()) {
			prefixes.add(namespace.getPrefix());
		}
		int i = 1;
		boolean foundPrefix = false;
		while (!foundPrefix) {
			String prefix = "ns" + i;
			if (prefixes.contains(prefix))
				i++;
			else
				foundPrefix = true;
		}
		// first prefix "nsX" not yet in use
		return "ns" + i;
	}

	/*
	 * Get the namespace context for the given node. the context consists of the namespaces declared on
	 * this node (or its parent if it is no element) and on all its element ancestors, keyed by URI
	 */
	private static Map<String, Namespace> targetNSContext(Node target) {
		Map<String, Namespace> nsContext = new HashMap<String, Namespace>();
		// For a non-element node the parent is used, and that parent must be an Element or the
		// cast fails.
		Node current = target instanceof Element ? target : target.getParent();
		do {
			for (Namespace ns : ((Element) current).getNamespaces())
				nsContext.put(ns.getUri(), ns);
			current = current.getParent();
		} while (current instanceof Element);
		return nsContext;
	}

}
