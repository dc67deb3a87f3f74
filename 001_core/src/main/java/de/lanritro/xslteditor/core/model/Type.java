package de.lanritro.xslteditor.core.model;

import de.lanritro.common.IconProvider;
import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.img.XSLTEditorIcon;
import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Comment;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Namespace;
import de.lanritro.xslteditor.core.model.xml.ProcessingInstruction;
import de.lanritro.xslteditor.core.model.xml.Text;
import de.lanritro.xslteditor.core.model.xslt.Choose;
import de.lanritro.xslteditor.core.model.xslt.CopyOf;
import de.lanritro.xslteditor.core.model.xslt.ForEach;
import de.lanritro.xslteditor.core.model.xslt.If;
import de.lanritro.xslteditor.core.model.xslt.Otherwise;
import de.lanritro.xslteditor.core.model.xslt.Output;
import de.lanritro.xslteditor.core.model.xslt.Stylesheet;
import de.lanritro.xslteditor.core.model.xslt.Template;
import de.lanritro.xslteditor.core.model.xslt.ValueOf;
import de.lanritro.xslteditor.core.model.xslt.Variable;
import de.lanritro.xslteditor.core.model.xslt.When;

/**
 * Helper class for handling different node types.
 * The values have IDs, which are either object of class {@link Class}
 * for identifying a Java class or an anonymous implementation of
 * {@link Detector} for identifying other special node (virtual nodes, ...).
 * The detection algorithm checks all values in declaration order and
 * returns the first one that matches.
 * That's why these two types have to match at most one type.
 * 
 */
public enum Type {
	/**
	 * Declared first, so it is tried first. Its id matches only an object whose class is exactly
	 * Object, or Object.class itself. Its icon and label are null, so getIcon and getLabel return
	 * null for it.
	 */
	UNKNOWN(Object.class, null, null),
	/**
	 * For a class argument this is true for Attribute.class. Being declared before
	 * VIRTUAL_ATTRIBUTE, it always wins, so class lookups never yield the virtual type. For an
	 * instance it requires the exact xml Attribute class, not a subclass.
	 */
	ATTRIBUTE(new Detector() {
		@Override
		public boolean isInstance(Object arg) {
			if (arg instanceof Class) 
				return arg.equals(Attribute.class);
			else
				if (arg.getClass().equals(de.lanritro.xslteditor.core.model.xml.Attribute.class))
					return !((Attribute)arg).isVirtual();
				else
					return false;
		}
	}, XSLTEditorIcon.ATTRIBUTE, CommonMessages.Type_Attribute),
	COMMENT(Comment.class, XSLTEditorIcon.COMMENT, CommonMessages.Type_Comment), 
	ELEMENT(new Detector() {
		@Override
		public boolean isInstance(Object arg) {
			if (arg instanceof Class) 
				return arg.equals(Element.class);
			else
				if (arg.getClass().equals(de.lanritro.xslteditor.core.model.xml.Element.class))
					return !((Element)arg).isVirtual();
				else
					return false;
		}
	}, XSLTEditorIcon.ELEMENT, CommonMessages.Type_Element),
	NAMESPACE(Namespace.class, XSLTEditorIcon.NAMESPACE, CommonMessages.Type_Namespace),
	PROCESSING_INSTRUCTION(ProcessingInstruction.class, XSLTEditorIcon.PROCESSING_INSTRUCTION, CommonMessages.Type_ProcessingInstruction),
	TEXT(Text.class, XSLTEditorIcon.TEXT, CommonMessages.Type_Text),
	/**
	 * Uses instanceof, so a virtual instance of an Attribute subclass matches here, although
	 * ATTRIBUTE rejects any subclass instance.
	 */
	VIRTUAL_ATTRIBUTE(new Detector() {
		@Override
		public boolean isInstance(Object arg) {
			if (arg instanceof Class) 
				return arg.equals(Attribute.class);
			else
				if (arg instanceof Attribute)
					return ((Attribute)arg).isVirtual();
				else
					return false;
		}
	}, XSLTEditorIcon.VIRTUAL_ATTRIBUTE, null),
	VIRTUAL_ELEMENT(new Detector() {
		@Override
		public boolean isInstance(Object arg) {
			if (arg instanceof Class) 
				return arg.equals(Element.class);
			else
				if (arg instanceof Element)
					return ((Element)arg).isVirtual();
				else
					return false;
		}
	}, XSLTEditorIcon.VIRTUAL_ELEMENT, null),
	/**
	 * This is the xslt Attribute class, not the xml one handled by ATTRIBUTE, so the two types
	 * never collide.
	 */
	XSL_ATTRIBUTE(de.lanritro.xslteditor.core.model.xslt.Attribute.class, XSLTEditorIcon.XSL_ATTRIBUTE, "xsl:att&ribute"), 
	XSL_ELEMENT(de.lanritro.xslteditor.core.model.xslt.Element.class, XSLTEditorIcon.XSL_ELEMENT, "xsl:e&lement"), 
	XSL_COPYOF(CopyOf.class, XSLTEditorIcon.XSL_COPY_OF, "xsl:&copy-of"), 
	XSL_FOREACH(ForEach.class, XSLTEditorIcon.XSL_FOR_EACH, "xsl:&for-each"), 
	XSL_IF(If.class, XSLTEditorIcon.XSL_IF, "xsl:&if"), 
	XSL_TEMPLATE(Template.class, XSLTEditorIcon.XSL_TEMPLATE, "xsl:template"), 
	XSL_VALUEOF(ValueOf.class, XSLTEditorIcon.XSL_VALUE_OF, "xsl:&value-of"), 
	XSL_VARIABLE(Variable.class, XSLTEditorIcon.XSL_VARIABLE, "xsl:varia&ble"),
	XSL_WHEN(When.class, XSLTEditorIcon.XSL_WHEN, "xsl:&when"),
	XSL_CHOOSE(Choose.class, XSLTEditorIcon.XSL_CHOOSE, "xsl:&choose"),
	XSL_OTHERWISE(Otherwise.class, XSLTEditorIcon.XSL_OTHERWISE, "xsl:ot&herwise"),
	XSL_OUTPUT(Output.class, XSLTEditorIcon.XSL_INSTRUCTION, "xsl:output"),
	XSL_STYLESHEET(Stylesheet.class, XSLTEditorIcon.XSL_STYLESHEET, "xsl:stylesheet");

	/**
	 * An object of class {@link Class} for identifying a Java class
	 * or an anonymous implementation of {@link Detector} for identifying
	 * other special node (virtual nodes, ...)
	 */
	private final Object id;
	/**
	 * An icon for graphical representation.
	 */
	private final IconProvider icon;
	/**
	 * A label for label representation.
	 */
	private final String label;
	
	/**
	 * Constructor for initializing the type.
	 * @param id {@link #id}, either an object of class {@link Class}
	 * or {@link Detector} 
	 * @param icon {@link #icon}
	 * @param label {@link #label}
	 */
	private Type(Object id, IconProvider icon, String label) {
		this.id = id;
		this.icon = icon;
		this.label = label;
	}
	/**
	 * Get the {@link #label} for the type.
	 */
	public String getLabel() {
		return label;
	}
	/**
	 * Get the {@link #icon} for the type.
	 */	
	public IconProvider getIcon() {
		return icon;
	}

	/**
	 * Get type of {@link de.lanritro.xslteditor.core.model.xml xml} node 
	 * or a java class.
	 * @param instance the instance or class of which the type should be determined
	 * {@link pre} != null
	 * @return the type i.e. the enum value {@link pos} != null 
	 */
	public static Type getInstance(Object instance) {
		// Values are tried in declaration order and the first match wins, so reordering the
		// constants changes the results.
		for (Type type : values()) {
			if (type.id instanceof Detector) 
				if (((Detector)type.id).isInstance(instance))
					return type;
				else
					continue;
			Class<?> clazz = null;
			if (instance instanceof Class)
				clazz = (Class<?>)instance;
			else clazz = instance.getClass();
			// Exact class equality, so a subclass of a mapped class does not match and ends up as
			// UNKNOWN.
			if (type.id.equals(clazz))
				return type;						
		}
		return UNKNOWN;
	}
	/**
	 * Get type of {@link de.lanritro.xslteditor.core.model.xml xml} node.
	 * @param instance the instance or class of which the type should be determined
	 * {@link pre} != null
	 * @param typeIfXSLTInstance class of instance in case that instance is
	 * within the XSL namespace.
	 * @return the type i.e. the enum value {@link pos} != null 
	 */
	public static Type getInstance(Object instance, Class<?> ... typeIfXSLTInstance) {
		// A call with a single argument binds to the non-varargs overload above, not to this one.
		Class<?> clazz;
		if (instance instanceof Class)
			clazz = (Class<?>)instance;
		else clazz = instance.getClass();
		Type xmlType = getInstance(instance);
		// Plain XML element and attribute types and UNKNOWN are returned unchanged. Every other
		// type is kept only when its class is listed in typeIfXSLTInstance.
		switch (xmlType) {
			case UNKNOWN:
			case ATTRIBUTE:
			case ELEMENT:
			case VIRTUAL_ATTRIBUTE:
			case VIRTUAL_ELEMENT:
				return xmlType;
			default:
				// Only the next if belongs to this loop; the Element check below runs once after
				// it. With an empty list, an instance of an xml Element subclass gives ELEMENT and
				// anything else gives UNKNOWN.
				for (Class<?> clsuse : typeIfXSLTInstance)				
					if (clazz.equals(clsuse)) return xmlType;
					if (Element.class.isAssignableFrom(clazz))
						return ELEMENT;
					else
						return UNKNOWN;	
		}
	}
	/**
	 * Interface for detecting data types which need a more
	 * sophisticated approach than just class comparison.
	 */
	private interface Detector {
		/**
		 * Depending on the given {@link instance} found out
		 * if matching a certain type. 
		 * @param instance depending on that parameter the decision
		 * if the object to identify matches a certain type or not
		 * {@link pre} != null
		 * @return <code>true</code> if matching, otherwise <code>false</code>
		 * {@link pos} still nothing happened
		 */
		boolean isInstance(Object instance);
	}
	
}
