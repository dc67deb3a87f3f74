/*
 * Sets a new XPath expression on an evaluable XSLT element by running an EditXPath operation
 * through Executor.executeWithHistory.
 */
package de.lanritro.xslteditor.core.actions;

import de.lanritro.xslteditor.core.model.xslt.EvaluableElement;
import de.lanritro.xslteditor.core.operations.EditXPath;
import de.lanritro.xslteditor.core.operations.Executor;

public class SetXPath extends BaseAction {
	private final EvaluableElement element;
	/**
	 * Passed unchanged to EditXPath; no syntax check happens here.
	 */
	private final String xpath;
	
	public SetXPath(EvaluableElement element, String xpath) {
		this.element = element;
		this.xpath = xpath;
	}
	
	public void run() {
		Executor.executeWithHistory(new EditXPath(element, xpath));
	}
}
