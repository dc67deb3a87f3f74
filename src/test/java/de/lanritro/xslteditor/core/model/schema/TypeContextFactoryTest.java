/*
 * Checks how TypeContextFactory builds a type context from a schema location resolved against the
 * stylesheet URL, and how a schema locator on a stylesheet or source Document merges schema nodes
 * into its tree. Nodes that exist only as schema suggestions are virtual and get a star from
 * names(). Real nodes keep their places and gain a context. Clearing the locator removes the
 * suggestions again. Schemas come from test resources next to order.xsd, or from a temporary
 * folder for the recursive case.
 */
package de.lanritro.xslteditor.core.model.schema;

import static de.lanritro.xslteditor.core.Workbench.parse;
import static de.lanritro.xslteditor.core.Workbench.written;
import static org.junit.Assert.*;

import de.lanritro.xslteditor.core.PathHelper;
import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Document;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xslt.Doc;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Schemas (XSD or sample XML) joined to the source and target trees.
 */
public class TypeContextFactoryTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A stylesheet location one folder below the schemas. */
	static final URL XSL_URL = url("xsl/map.xsl");

	/**
	 * Resolves against the order.xsd resource. MalformedURLException is an IOException and is
	 * rethrown unchecked, so the method can initialise a static field.
	 */
	static URL url(String relative) {
		try {
			return new URL(TypeContextFactoryTest.class.getResource("/model/order.xsd"), relative);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A trailing star marks a virtual node, so each expected list shows which entries are only
	 * suggested.
	 */
	static List<String> names(List<? extends Node> nodes) {
		List<String> res = new ArrayList<>();
		for (Node n : nodes)
			res.add(n.getName().getLocalPart() + (n.isVirtual() ? "*" : ""));
		return res;
	}

	/**
	 * get() throws when no child has the name, which fails the test.
	 */
	static Element child(Node parent, String name) {
		return (Element) parent.getChildren().stream().filter(n -> n.getName().getLocalPart().equals(name))
				.findFirst().get();
	}

	@Test
	public void assignedXsdOffersItsRootsAndFillsTheTargetTreeInSchemaOrder() throws Exception {
		// as AssignSchema: relative location, then all roots to choose from
		String location = PathHelper.getRelativePath(url("order.xsd"), XSL_URL);
		assertEquals("../order.xsd", location);
		ITypeContext context = TypeContextFactory.createContext(XSL_URL, location);
		// An empty Document asks for the possible roots. Both global elements are offered, as
		// virtual nodes.
		assertEquals(List.of("order*", "other*"), names(context.getAllChildren(new Document(), new ArrayList<>(), true)));

		Doc doc = parse(XSL_URL, """
				<xsl:stylesheet xmlns:xsl="http://www.w3.org/1999/XSL/Transform" version="1.0">\
				<xsl:template match="/"><order><item><xsl:if test="1"><name/></xsl:if><price/><bogus/></item></order></xsl:template>\
				</xsl:stylesheet>""");
		// The fragment after # names the root element chosen from the schema.
		doc.setSchemaLocator(location + "#order", true);
		Element order = child(doc.getRootTemplate(), "order");
		assertEquals(List.of("order"), names(doc.getRootTemplate().getChildren()));
		Element item = child(order, "item");
		// name is present inside xsl:if, note is suggested after price, bogus is not in the schema
		assertEquals(List.of("if", "price", "note*", "bogus"), names(item.getChildren()));
		assertEquals(List.of("id*"), names(item.getAttributes()));
		assertTrue(child(item, "price").isTyped());
		// The type comes from the XSD declaration of price.
		assertEquals("xs:decimal", child(item, "price").getType());
		// bogus has no declaration in the schema, so it gets no context.
		assertNull(child(item, "bogus").getContext());
		// name is found through the xsl:if and still gets a context from the schema.
		assertNotNull(((Element) child(item, "if").getChildren().get(0)).getContext());

		// suggested nodes are not written
		String text = written(doc);
		assertTrue(text, text.contains("<price></price><bogus></bogus></item>"));
		assertFalse(text, text.contains("note") || text.contains("id="));

		// removing the schema drops the suggestions again (seen from the root down, as the tree reads it)
		doc.setSchemaLocator(null, false);
		item = child(child(doc.getRootTemplate(), "order"), "item");
		assertEquals(List.of("if", "price", "bogus"), names(item.getChildren()));
		assertTrue(item.getAttributes().isEmpty());
	}

	@Test
	public void sampleInstanceMergesRepeatedElementsAndOffersOneRoot() throws Exception {
		// A sample XML instance serves as the schema, and only its own root is offered.
		ITypeContext context = TypeContextFactory.createContext(XSL_URL, "../order.xml");
		assertEquals(List.of("order*"), names(context.getAllChildren(new Document(), new ArrayList<>(), true)));

		Document source = new Document();
		source.setURL(XSL_URL);
		source.setSchemaLocator("../order.xml#order", true);
		Element item = child(source.getRootElement(), "item");
		// The sample's item content is read into a single item whose children and attributes are
		// all suggestions.
		assertEquals(List.of("name*", "price*", "extra*"), names(item.getChildren()));
		assertEquals(List.of("id*", "code*"), names(item.getAttributes()));
		assertTrue(item.getAttributes().get(0) instanceof Attribute);
	}

	@Test
	public void missingOrUnreadableSchemaIsReported() throws Exception {
		// A missing file gives no context (null) instead of an exception.
		assertNull(TypeContextFactory.createContext(XSL_URL, "../missing.xsd"));
		Document source = new Document();
		source.setURL(XSL_URL);
		try {
			source.setSchemaLocator("../missing.xsd#order", true);
			fail();
		} catch (IOException expected) {
			// LineViewer asks to assign a new schema
		}
		// After the failed load the source document stays empty.
		assertTrue(source.getChildren().isEmpty());
	}

	@Test
	public void recursiveSchemaTypeEndsTheSuggestedTree() throws Exception {
		File xsd = tmp.newFile("tree.xsd");
		// Type T contains an optional tree element of the same type T.
		Files.writeString(xsd.toPath(), """
				<xs:schema xmlns:xs="http://www.w3.org/2001/XMLSchema" targetNamespace="urn:t" xmlns:t="urn:t"
				 elementFormDefault="qualified"><xs:element name="tree" type="t:T"/>
				<xs:complexType name="T"><xs:sequence><xs:element name="leaf" type="xs:string"/>
				<xs:element name="tree" type="t:T" minOccurs="0"/></xs:sequence></xs:complexType></xs:schema>""");
		Document source = new Document();
		source.setURL(new File(tmp.getRoot(), "map.xsl").toURI().toURL());
		source.setSchemaLocator("tree.xsd#tree", true);
		Element tree = source.getRootElement();
		assertEquals(new QName("urn:t", "tree"), tree.getName());
		Element inner = child(tree, "tree");
		// The inner tree repeats its ancestor's type, so it is flagged recursive and left without
		// children, which ends the suggested tree there.
		assertTrue(inner.isVirtual() && inner.isRecursive());
		assertTrue(inner.getChildren().isEmpty());
		assertFalse(child(tree, "leaf").isRecursive());
	}
}
