package de.lanritro.xslteditor.core.operations;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.hamcrest.MatcherAssert.assertThat;

import de.lanritro.xslteditor.core.event.ModelChangeListener;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xslt.EvaluableElement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Assign and remove the source and the target schema (AssignSchema's SetSchema); the
 * stylesheet stores them as xe.source and xe.target processing instructions.
 */
public class SetSchemaTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String TARGET = "<out><line/></out>";

	@Test
	public void targetSchemaIsStoredAndRemoved() throws Exception {
		final Page page = new Page(tmp.getRoot(), Page.DECL + Page.STYLESHEET + "</xsl:stylesheet>", "target.xml", TARGET);
		// a stylesheet without templates gets a root template first
		String after = page.run(new SetSchema(page.doc, "target.xml#out"));
		assertThat(after, startsWith("<?xe.target target.xml#out?><xsl:stylesheet"));
		assertThat(after, containsString("<xsl:template match=\"/\"></xsl:template>"));
		after = page.run(new SetSchema(page.doc, null));
		assertThat(after, not(containsString("xe.target")));
	}

	@Test
	public void sourceSchemaReachesTheStylesheet() throws Exception {
		final Page page = new Page(tmp.getRoot(), Page.DECL + Page.STYLESHEET + "<xsl:template match=\"/\"/></xsl:stylesheet>");
		// what LineViewer.structureChanged does with a change of the source tree
		page.source.notification.addModelChangeListener(new ModelChangeListener() {
			@Override
			public void xpathChanged(final EvaluableElement node) {
			}

			@Override
			public void structureChanged(final Node node) {
				page.doc.setSource(page.source.getSchemaLocator());
			}
		});
		assertThat(page.run(new SetSchema(page.source, "source.xml#order")), startsWith("<?xe.source source.xml#order?><xsl:stylesheet"));
		assertThat(page.run(new SetSchema(page.source, null)), startsWith("<xsl:stylesheet"));
	}
}
