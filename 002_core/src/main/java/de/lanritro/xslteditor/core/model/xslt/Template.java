package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.common.CommonActivator;
import de.lanritro.xslteditor.core.model.AttributeType;
import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.DefaultDeclaration;
import de.lanritro.xslteditor.core.model.EvaluableNode;
import de.lanritro.xslteditor.core.model.InternalAttribute;
import de.lanritro.xslteditor.core.model.RegexQuantifier;
import de.lanritro.xslteditor.core.model.ViewAs;
import de.lanritro.xslteditor.core.model.xml.Node;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.jaxen.Context;
import org.jaxen.JaxenException;
import org.jaxen.expr.LocationPath;

/**
 * Model of xsl:template. Match, name, priority and mode are all optional.
 */
public class Template extends XslElement implements EvaluationContext
{
  public Template (Iterator<?> namespaces)
  {
    super(Constants.XSL_TEMPLATE, namespaces);
    
    // attributes for this element according to xslt spec; when changing here, please define change sig if necessary
    internalAtts.add(new InternalAttribute(Constants.MATCH, AttributeType.PATTERN, DefaultDeclaration.OPTIONAL));
    internalAtts.add(new InternalAttribute(Constants.NAME, AttributeType.QNAME, DefaultDeclaration.OPTIONAL));
    internalAtts.add(new InternalAttribute(Constants.PRIORITY, AttributeType.PRIORITY, DefaultDeclaration.OPTIONAL));
    internalAtts.add(new InternalAttribute(Constants.MODE, AttributeType.QNAME, DefaultDeclaration.OPTIONAL));
  } 

  public Template ()
  {
    this(EMPTY_ITERATOR);
  }

  @Override
  protected void rebuildChildren()
  {
    // A root template with a context set takes its children from the context rather than from the
    // default rebuild.
    if(context != null && isRootTemplate())
    {
      children = context.getAllChildren(this, children, true);
    }
    else
    {
      super.rebuildChildren();
    }
  }
  
  /**
   * Evaluates child nodes once again, using <code>root</code> as current node.
   * @param root		current node to use (e.g. for evaluating the template)
   */
  public void setCurrentNode(Node root)
  {
    // With a null root the current-node list stays empty. evaluate then matches nothing, but the
    // children are still evaluated.
    currentNodeList.clear();
    if(root != null)
      currentNodeList.add(root);
    evaluate();
  }
  
  /**
   * Applies the match pattern to the current nodes and updates all
   * evaluable children.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void evaluate()
  {
    //Note: Any template has usually one or sometimes more current nodes.
    ArrayList<Node> nodeList = new ArrayList<Node>(currentNodeList);
    // The old nodes were copied first because the loops below read them while currentNodeList is
    // refilled with the matches.
    currentNodeList.clear();
    // Without a match attribute the current-node list ends up empty.
    if (getXPath(Constants.MATCH) != null)
    {
      for (Node currentNode : nodeList)
      {
        // Each location path is evaluated from each previous node, and every result is appended. A
        // node reached by two paths or from two start nodes is therefore listed twice.
        for (LocationPath locationPath : getXPath(Constants.MATCH).getLocations())
        {
          try
          {          
            Context xpathContext = getXPath(Constants.MATCH).getContext(currentNode);
            for (Object node : (List<Object>)locationPath.evaluate(xpathContext))
              currentNodeList.add((Node)node);
          }
          catch (JaxenException e)
          {
            // A failing path is only logged, so the remaining paths and nodes are still evaluated.
            CommonActivator.logException(e);
          }
        }
        
      }  
    }
    // Runs after the match, so children see the new current nodes.
    for (EvaluableNode eval : ViewAs.evaluableChildren(this))
    {
      eval.evaluate();
    }
  }
  
  public static Template createRootTemplate()
  {
    Template template = new Template();       
    de.lanritro.xslteditor.core.model.xml.Attribute attr = new de.lanritro.xslteditor.core.model.xml.Attribute(Constants.MATCH, "/");
    template.appendAttribute(attr);
    return template;
  }
  
  /**
   * True only when match is exactly "/". A union or padded pattern containing "/" does not count.
   */
  public boolean isRootTemplate()
  {
    de.lanritro.xslteditor.core.model.xml.Attribute match = getAttribute(Constants.MATCH);
    if(match != null)
      return "/".equals(match.getValue());
    else
      return false;
  }
  
  @Override
  public Map<QName, RegexQuantifier> getListOfPossibleChildElements ()
  {
    // Adds xsl:param to the inherited map in place, so the superclass must return a mutable map.
    Map<QName, RegexQuantifier> possibleElements = super.getListOfPossibleChildElements();
    // xsl:param
    possibleElements.put(Constants.XSL_PARAM, RegexQuantifier.ZERO_OR_MANY);
    return possibleElements;
  }  
 
}
