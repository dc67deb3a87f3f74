package de.lanritro.xslteditor.core.operations;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.hamcrest.MatcherAssert.assertThat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Assign and remove the target schema (AssignSchema's SetSchema); the stylesheet stores it as an
 * xe.target processing instruction. The source schema reaches the stylesheet through LineViewer,
 * which AssignSchemaIT runs.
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
}
