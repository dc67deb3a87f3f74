package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.ViewAs;
import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xpath.XEXPath;

import java.util.Iterator;

import javax.xml.namespace.QName;

import org.jaxen.JaxenException;

/**
 * The value comes from either the select expression or the children. Neither is an error, and both
 * together give a warning.
 */
public class Variable extends EvaluableElement
{
	private Attribute attName = null;
	private Attribute select = null;
	/**
	 * Warning for select combined with children. It takes precedence over the no-match warning of
	 * the base class.
	 */
	private String warningRespectChildren = null;

	public Variable(QName name, Iterator<?> namespaces)
	{
	super(name, namespaces);
	internalAtts = new QName[] { Constants.NAME, Constants.SELECT };
	// A new variable reports an empty value until select or children are supplied.
	errorMessage = CommonMessages.Variable_empty_value;
	}

	public Variable(String name)
	{
	this(Constants.XSL_VARIABLE, EMPTY_ITERATOR);
	setAttName(name);
	}

	public void setAttName(String name)
	{
	if (attName != null)
		{
		attName.setValue(name);
		}
	else
		{
		attName = new Attribute(Constants.NAME, name);
		appendAttribute(attName);
		}
	}

	public String getAttName()
	{
	// Requires a name attribute to have been set or read.
	return attName.getValue();
	}

	@Override
	protected void initInternalAttributes()
	{
	for (int i = 0; i < attributes.size(); i++)
		{
		Attribute attribute = attributes.get(i);
		if (attribute.getName().equals(Constants.NAME))
			{
			attName = attribute;
			}
		else if (attribute.getName().equals(Constants.SELECT))
			{
			select = attribute;
			setXPath(select.getValue(), false);
			}
		}
	}

	@Override
	protected void assignXPath(String newXpath)
	{
	if (select == null)
		{
		select = new Attribute(Constants.SELECT, newXpath);
		appendAttribute(select);
		}
	else
		{
		select.setValue(newXpath);
		}
	if (newXpath == null || newXpath.isEmpty())
		{
		removeAttribute(select);
		select = null;
		}
	}

	@Override
	public String getStringXPath()
	{
	return select != null ? select.getValue() : "";
	}

	@Override
	protected void setXPath(String xpath)
	{
	// No expression and no children means the variable has no value at all.
	if ((xpath == null || xpath.length() == 0) && getChildren().size() == 0)
		{
		assignXPath("");
		this.xpath = null;
		if (getChildren().size() == 0)
			{
			errorMessage = CommonMessages.Variable_empty_value;
			}
		warningRespectChildren = null;
		}
	else
		{
		// With children present, a null expression leaves the previous expression and messages
		// unchanged.
		if (xpath != null)
			{
			assignXPath(xpath);
			try
				{
				this.xpath = new XEXPath(xpath);
				errorMessage = null;
				}
			catch (JaxenException e)
				{
				this.xpath = null;
				
				// An empty XPath expression produces no error message
				errorMessage = e.getMessage().equals("Unexpected ''") ? null : e.getMessage();
				// If there is an error occurring in the xpath the warning is
				// not considered
				warningRespectChildren = null;
				
				// If an error occurred, getting the absolute path of this
				// element, which will retrieve in which node reside the error
				absolutePath = ViewAs.absoluteXPath(this);
				}
			}
		}
	}

	@Override
	public void appendChild(Node newChild)
	{
	super.appendChild(newChild);
	// Nothing changes if a warning already applies or the expression failed to parse.
	if (getWarningMessage() != null || !getStringXPath().isEmpty() && getXPath() == null && getErrorMessage() != null)
		{
		return;
		}
	// The first child of a variable without select supplies its value, so the empty-value error
	// goes. With select, children add the warning.
	if (getStringXPath().isEmpty() && getErrorMessage() != null)
		{
		errorMessage = null;
		} else if (!getStringXPath().isEmpty()) {
		warningRespectChildren = CommonMessages.Variable_warning;
		}
	}

	@Override
	public void removeChild(Node node)
	{
	super.removeChild(node);
	// Removing the last child either drops the children warning or, without select, restores the
	// empty-value error.
	if (getChildren().isEmpty() && getErrorMessage() == null)
		{
		if (!getStringXPath().isEmpty())
			{
			warningRespectChildren = null;
			}
		else
			{
			errorMessage = CommonMessages.Variable_empty_value;
			}
		}
	}

	@Override
	public String getWarningMessage()
	{

	// Setting a warning in case there are children as well as there is an
	// xpath expression.
	// In case the xpath expression matches no XML nodes a warning shall be
	// returned.
	if (!isMatchingNodes())
		{
		warningRespectChildren = null;
		}
	else
		{
		if (getChildren().isEmpty() || getXPath() == null)
			{
			// Here there is no warning: the variable has either only an
			// xpath expression, or only children
			}
		else
			{
			// Here there are children as well as there is an xpath
			// expression, so a warning is returned
			warningRespectChildren = CommonMessages.Variable_warning;
			}
		}
	// The children warning wins over the no-match warning.
	return warningRespectChildren != null ? warningRespectChildren : super.getWarningMessage();
	}
}
