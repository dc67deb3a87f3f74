package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.xslteditor.core.model.AttributeType;
import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.DefaultDeclaration;
import de.lanritro.xslteditor.core.model.InternalAttribute;
import de.lanritro.xslteditor.core.model.RegexQuantifier;

import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * xsl:for-each 
 */

public class ForEach extends XslElement implements EvaluationContext {
	
	public ForEach(Iterator<?> namespaces) {
		super(Constants.XSL_FOR_EACH, namespaces);
		internalAtts.add(
				new InternalAttribute(Constants.SELECT, AttributeType.EXPRESSION, 
						DefaultDeclaration.REQUIRED));
	}
	
	public ForEach() {
		this(EMPTY_ITERATOR);
	}

	/**
	 * Adds any number of xsl:sort to the inherited content model. This relies on super returning a
	 * mutable map.
	 */
	@Override
	public Map<QName, RegexQuantifier> getListOfPossibleChildElements() {
		Map<QName, RegexQuantifier> possibleElements = super.getListOfPossibleChildElements();
		possibleElements.put(Constants.XSL_SORT, RegexQuantifier.ZERO_OR_MANY);
		return possibleElements;
	}
}
