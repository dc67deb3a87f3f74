/*
 * Models xsl:for-each-group. The constructor registers a required select expression plus optional
 * group-by, group-adjacent, group-starting-with, group-ending-with and collation attributes. The
 * override of possible children adds xsl:sort on top of the inherited set, and the element reports
 * XSLT 2.0.
 */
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
 * xsl:for-each-group
 *
 */
public class ForEachGroup extends XslElement {
	
	public ForEachGroup(Iterator<?> namespaces) {
		super(Constants.XSL_FOR_EACH_GROUP, namespaces);
		internalAtts.add(
				new InternalAttribute(Constants.SELECT, AttributeType.EXPRESSION, 
						DefaultDeclaration.REQUIRED));
		internalAtts.add(
				new InternalAttribute(Constants.GROUP_BY, AttributeType.EXPRESSION, 
						DefaultDeclaration.OPTIONAL));
		internalAtts.add(
				new InternalAttribute(Constants.GROUP_ADJACENT, AttributeType.EXPRESSION, 
						DefaultDeclaration.OPTIONAL));
		// The starting-with and ending-with variants are typed as patterns, unlike the
		// expression-typed group-by and group-adjacent.
		internalAtts.add(
				new InternalAttribute(Constants.GROUP_STARTING_WITH, AttributeType.PATTERN, 
						DefaultDeclaration.OPTIONAL));
		internalAtts.add(
				new InternalAttribute(Constants.GROUP_ENDING_WITH, AttributeType.PATTERN, 
						DefaultDeclaration.OPTIONAL));
		internalAtts.add(
				new InternalAttribute(Constants.COLLATION, AttributeType.ANY_URI, 
						DefaultDeclaration.OPTIONAL));
	}
	
	public ForEachGroup() {
		this(EMPTY_ITERATOR);
	}

	@Override
	public Map<QName, RegexQuantifier> getListOfPossibleChildElements() {
		// The put below changes whatever map the superclass returns, so that map has to accept
		// additions; xsl:sort may then appear any number of times.
		Map<QName, RegexQuantifier> possibleElements = super.getListOfPossibleChildElements();
		possibleElements.put(Constants.XSL_SORT, RegexQuantifier.ZERO_OR_MANY);
		return possibleElements;
	}

	@Override
	public XslVersion getXslVersion() {
		return XslVersion.TWO_POINT_ZERO;
	}	
}
