package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.xslteditor.core.model.AttributeType;
import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.DefaultDeclaration;
import de.lanritro.xslteditor.core.model.InternalAttribute;

import java.util.Iterator;

/**
 * Implementation of the xsl:processing-instruction element in an xslt document
 */
public class ProcessingInstruction extends XslElement {

	/**
	 * @param namespaces Iterator&lt;?&gt; of namespace information associated
	 *            with this element
	 */
	public ProcessingInstruction(Iterator<?> namespaces) {
		super(Constants.XSL_PROCESSING_INSTRUCTION, namespaces);

		// name is required and an attribute value template, so the target can be computed. select,
		// which gives the content, is optional.
		internalAtts.add(new InternalAttribute(Constants.NAME,
				AttributeType.AVT, DefaultDeclaration.REQUIRED));
		internalAtts.add(new InternalAttribute(Constants.SELECT,
				AttributeType.EXPRESSION, DefaultDeclaration.OPTIONAL));
	}

	/**
	 * No namespace information. Should not be used except in test cases. The
	 * use of this constructor does not prevent the namespace information from
	 * being shared among multiple XsltElements
	 */
	public ProcessingInstruction() {
		this(EMPTY_ITERATOR);
	}

}
