package de.lanritro.xslteditor.core.model.xml;

import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.schema.ITypeContext;
import de.lanritro.xslteditor.core.model.xpath.NamespaceContext;
import de.lanritro.xslteditor.core.model.xpath.XEXPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.jaxen.JaxenException;

/**
 * Superklasse fuer alle XML-Objekte (Element, Attribute, PI, ...)
 * 
 * Alle nicht-bekannten Nodes werden in eine IgnoredNode verpackt.
 */
public abstract class Node {
	/**
	 * Shared immutable empty list returned by nodes without children, so callers must not add to
	 * what getChildren returns here.
	 */
	protected static final List<Node> EMPTY_NODE_LIST = Collections.emptyList();
	protected static final XMLEventFactory FACTORY = XMLEventFactory.newInstance();
	
	private Node parent;
	private String type;
	
	protected ITypeContext context;
	protected boolean rebuildChildren, rebuildAttributes;
	
	/**
	 * Liefert <code>true</code> wenn die Node nicht in der XML-Datei enthalten ist.
	 * 
	 * @return <code>true</code> Node ist virtuell - ansonsten <code>false</code>
	 */
	public boolean isVirtual(){
		return false;
	}
	
	/**
	 * Diese Node wird durch ein XML-Schema beschrieben.
	 * 
	 * @return <code>true</code> Node besitzt Schema-Informationen
	 */
	public boolean isTyped(){
		if (getContext() == null){
			return false;
		}else{
			// Nodes in the XSLT namespace never count as typed, even when a type context is set.
			return !getName().getNamespaceURI().equals("http://www.w3.org/1999/XSL/Transform");
		}
	}
	
	/**
	 * A node counts as its own ancestor. The check walks up from the argument one parent per call,
	 * comparing with equals.
	 */
	public boolean isAncestorOf(final Node node) {
		if (node == null) {
			return false;
		} else if (equals(node)) {
			return true;
		} else {
			if (node.getParent() != null) {
				if (isAncestorOf(node.getParent())) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Liefert den aktuellen Starttypen des Elements
	 * 
	 * @return Aktueller Starttyp des Elements
	 */
	public ITypeContext getContext() {
		return context;
	}
	
	/**
	 * Setzt den Starttyp des Elements und markiert Kinder und Attribute
	 * zum Neuaufbau.
	 * 
	 * @param context
	 *            Neuen Starttypen des Elements
	 */
	public void setContext(final ITypeContext context) {
		// The check uses identity, so setting the same context again leaves both rebuild flags as
		// they are.
		if(this.context == context){
			return;
		}
		
		this.context = context;
		// This class sets the flags but never clears them or calls the rebuild hooks itself.
		this.rebuildChildren = true;
		this.rebuildAttributes = true;
	}
	
	protected void rebuildChildren(){
		//Leere Methode - wird von Unterklassen notfalls implementiert
	}
	
	protected void rebuildAttributes(){
		//Leere Methode - wird von Unterklassen notfalls implementiert
	}
	
	/**
	 * Liefert die uebergeordnete Node-Komponente - sofern vorhanden.
	 * 
	 * @return Uebergeordnete Node-Komponente - sofern vorhanden
	 */
	public Node getParent() {
		return parent;
	}
	
	/**
	 * Setzt die übergeordnete Node neu.
	 * 
	 * @param parent
	 *            Neuer uebergeordnete Node
	 */
	protected void setParent(final Node parent) {
		this.parent = parent;
	}
	
	/**
	 * Die interne Parent-Referenz wird auf null gesetzt.
	 * Fuer freistehende Baeume kann das notwendig sein.
	 */
	public void detach(){
		// Only this node's reference is cleared; the former parent's child list is not touched.
		parent = null;
	}
	

	public QName getName() {
		return Constants.EMPTY_NAME;
	}
	
	/**
	 * Liefert die Liste der Kinder die zu dieser Node gehoeren. 
	 * 
	 * @return Liste mit den verzeichneten Kindern
	 */
	public List<Node> getChildren() {
		return EMPTY_NODE_LIST;
	}
	
	/**
	 * Fügt den übergebenen Knoten hinten an die Node an
	 * 
	 * @param child Zu Verknüpfende Kind-Node
	 */
	public void appendChild(final Node child) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Löscht den übergebenen Knoten aus der Node.
	 * @param node
	 */
	public void removeChild(final Node node){
		throw new UnsupportedOperationException();
	}
	
	public void insertBefore(final Node sibling, final Node newChild) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Liefert den folgenden Kanoten auf der selben Ebene (falls vorhanden)
	 * @return Nächster Knoten auf der selben Ebene oder null
	 */
	public Node nextSibling() {
		// A parent is required. indexOf finds the first child equal to this node, and the last
		// child yields null.
		final List<Node> children = parent.getChildren();
		final int nextIndex = children.indexOf(this) + 1;
		if (nextIndex < children.size()) {
			return children.get(nextIndex);
		} else {
			return null;
		}
	}
	
	/**
	 * Liefert den vorherigen Kanoten auf der selben Ebene (falls vorhanden)
	 * @return Vorheriger Knoten auf der selben Ebene oder null
	 */
	public Node previousSibling() {
		final List<Node> children = parent.getChildren();
		final int previousIndex = children.indexOf(this) - 1;
		if (previousIndex >= 0) {
			return children.get(previousIndex);
		} else {
			return null;
		}
	}
	
	public Document getOwnerDocument(){
		// The document is found by recursing to the root; a parentless node yields null unless a
		// subclass overrides this.
		return getParent() == null? null: getParent().getOwnerDocument();
	}
	
	public abstract void write(final XMLEventWriter xmlw) throws XMLStreamException;
	
	/**
	 * With an empty list, nothing is appended and the same list comes back. Otherwise the events
	 * go into one IgnoredNode, and a new list is returned so the old one is not reused.
	 */
	protected static List<XMLEvent> flushUnknown(final Node node, final List<XMLEvent> events){
		List<XMLEvent> copy = events;
		
		if(!events.isEmpty()){
			node.appendChild(new IgnoredNode(events));
			
			copy = new ArrayList<XMLEvent>();
		}
		
		return copy;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		Node n = this;
		while(n != null) {
			// Names are prepended from this node up to the root. For root "a" with child "b", the
			// builder holds "a/b/", and the trailing slash is cut off below.
			sb.insert(0, '/');
			sb.insert(0, n.getName().getLocalPart());
			n = n.parent;
		}
		
		return sb.substring(0, sb.length() - 1);
	}
	
	public abstract Node copy();

	public Node selectSingleNode(String xpath) {
		try {
			XEXPath x = new XEXPath(xpath, false);
			// For a non-element node, the parent element supplies the prefix declarations.
			Element nsContextElement = (Element) ((this instanceof Element)? this : getParent());
			x.setNamespaceContext(new NamespaceContext(nsContextElement));
			return (Node)x.selectSingleNode(this);
		} catch (JaxenException e) {
			// Wrapped unchecked so callers need no throws clause.
			throw new RuntimeException(e);
		}
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

}
