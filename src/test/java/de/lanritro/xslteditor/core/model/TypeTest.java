/*
 * Checks Type.getInstance, which gives the kind used for the tree icon. Real and virtual elements
 * and attributes get distinct kinds, and a value-of gets its own. When a list of classes is
 * passed, instructions outside it are reported as plain elements.
 */
package de.lanritro.xslteditor.core.model;

import static org.junit.Assert.*;

import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Comment;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.IgnoredNode;
import de.lanritro.xslteditor.core.model.xslt.CopyOf;
import de.lanritro.xslteditor.core.model.xslt.If;
import de.lanritro.xslteditor.core.model.xslt.Template;
import de.lanritro.xslteditor.core.model.xslt.ValueOf;

import java.util.List;

import javax.xml.namespace.QName;

import org.junit.Test;

/**
 * The node kind that picks the tree icon and the mapping a drop creates.
 */
public class TypeTest {

	@Test
	public void realAndSuggestedNodesAndInstructionsAreTold() {
		assertEquals(Type.ELEMENT, Type.getInstance(new Element(new QName("a"))));
		// The second constructor argument true makes the element virtual, which gives the VIRTUAL_
		// kind.
		assertEquals(Type.VIRTUAL_ELEMENT, Type.getInstance(new Element(new QName("a"), true)));
		assertEquals(Type.ATTRIBUTE, Type.getInstance(new Attribute(new QName("a"), "1")));
		assertEquals(Type.VIRTUAL_ATTRIBUTE, Type.getInstance(new Attribute(new QName("a"), true)));
		assertEquals(Type.XSL_VALUEOF, Type.getInstance(new ValueOf()));
		assertEquals(Type.UNKNOWN, Type.getInstance(new IgnoredNode(List.of())));
	}

	@Test
	public void instructionsNotListedCountAsElements() {
		Class<?>[] mappable = { ValueOf.class, If.class, CopyOf.class };
		assertEquals(Type.XSL_IF, Type.getInstance(new If(), mappable));
		// Template is not in the mappable list, so the root template counts as ELEMENT. A comment
		// stays UNKNOWN with or without the list.
		assertEquals(Type.ELEMENT, Type.getInstance(Template.createRootTemplate(), mappable));
		assertEquals(Type.VIRTUAL_ELEMENT, Type.getInstance(new Element(new QName("a"), true), mappable));
		assertEquals(Type.UNKNOWN, Type.getInstance(new Comment("c"), mappable));
	}
}
