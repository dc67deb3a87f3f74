/*
 * Runs CreateValueOf on a Page and checks the written stylesheet: a source node dropped on an
 * element gives a new xsl:value-of, on an attribute or xsl:attribute a braced template, and on an
 * existing xsl:value-of an appended path. Source nodes in a namespace get a prefix declared on the
 * stylesheet, chosen so it clashes with no binding already there.
 */
package de.lanritro.xslteditor.core.operations;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;

import de.lanritro.xslteditor.core.model.xml.Node;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Map a value: a source node dropped on the stylesheet tree gives a path relative to the
 * enclosing evaluation context (the root template runs on the source document).
 */
public class CreateValueOfTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * out has an empty attribute, a value-of and an xsl:attribute to drop on; the named template t
	 * has no match, so it has no evaluation context.
	 */
	static final String XSL = Page.DECL + "<?xe.source source.xml#order?>" + Page.STYLESHEET
			+ "<xsl:template match=\"/\"><out no=\"\"><line/><xsl:value-of select=\"order/total\"/>"
			+ "<xsl:attribute name=\"sum\">0</xsl:attribute></out></xsl:template>"
			+ "<xsl:template name=\"t\"><o/></xsl:template></xsl:stylesheet>";

	@Test
	public void elementGetsValueOf() throws Exception {
		final Page page = new Page(tmp.getRoot(), XSL);
		final String after = page.run(new CreateValueOf(page.target("xsl:template/out/line"), page.source("order/item/name")));
		// The root template runs on the document, so the path starts at order.
		assertThat(after, containsString("<line><xsl:value-of select=\"order/item/name\"></xsl:value-of></line>"));
	}

	@Test
	public void attributesGetTemplates() throws Exception {
		final Page page = new Page(tmp.getRoot(), XSL);
		String after = page.run(new CreateValueOf(page.target("xsl:template/out/@no"), page.source("order/item/@id")));
		// An attribute target gets its value as an attribute value template in braces.
		assertThat(after, containsString("no=\"{order/item/@id}\""));
		// an xsl:attribute gives way to a literal attribute on its parent
		after = page.run(new CreateValueOf(page.target("xsl:template/out/xsl:attribute"), page.source("order/total")));
		assertThat(after, containsString("sum=\"{order/total}\""));
		// The xsl:attribute is removed once its value moves to out.
		assertThat(after, not(containsString("xsl:attribute")));
	}

	@Test
	public void existingValueOfGetsPathAppendedAndSourceNamespaceDeclared() throws Exception {
		final Page page = new Page(tmp.getRoot(), XSL);
		// actions.ValueOf maps onto the xsl:value-of an element holds
		final String after = page.run(new CreateValueOf(page.target("xsl:template/out/xsl:value-of"), price(page)));
		// The price element lies in namespace urn:p, so a prefix is declared for it.
		assertThat(after, containsString("xmlns:ns1=\"urn:p\""));
		// The new path is appended to the existing select, separated by a space.
		assertThat(after, containsString("<xsl:value-of select=\"order/total order/item/ns1:price\">"));
	}

	@Test
	public void defaultNamespaceIsNotUsedAndTakenPrefixesAreSkipped() throws Exception {
		// The stylesheet now makes urn:p its default namespace and binds ns1 to urn:z.
		final Page page = new Page(tmp.getRoot(), XSL.replace("Transform\"", "Transform\" xmlns=\"urn:p\" xmlns:ns1=\"urn:z\""));
		// out and line are now in the default namespace, so they are matched by local-name().
		final Node line = page.target("xsl:template/*[local-name()='out']/*[local-name()='line']");
		final String after = page.run(new CreateValueOf(line, price(page)));
		// ns1 is taken, so the next free prefix ns2 is bound to urn:p; an unprefixed name in XPath
		// 1.0 would not match a namespaced element.
		assertThat(after, containsString("xmlns:ns2=\"urn:p\""));
		assertThat(after, containsString("select=\"order/item/ns2:price\""));
	}

	@Test
	public void outsideAnEvaluationContextThePathIsAbsolute() throws Exception {
		final Page page = new Page(tmp.getRoot(), XSL);
		final String after = page.run(new CreateValueOf(page.target("xsl:template[@name='t']/o"), page.source("order/item")));
		// No context in the named template, so the path is absolute from the document root.
		assertThat(after, containsString("<o><xsl:value-of select=\"/order/item\"></xsl:value-of></o>"));
	}

	/**
	 * The second child of item, which is the namespaced price node.
	 */
	private static Node price(final Page page) {
		return page.source("order/item").getChildren().get(1);
	}
}
