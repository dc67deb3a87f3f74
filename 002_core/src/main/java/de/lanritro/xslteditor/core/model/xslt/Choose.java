package de.lanritro.xslteditor.core.model.xslt;

import de.lanritro.xslteditor.core.model.Constants;
import de.lanritro.xslteditor.core.model.RegexQuantifier;
import de.lanritro.xslteditor.core.model.xml.Node;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import javax.xml.namespace.QName;

public class Choose extends XslElement
{

  public Choose(final Iterator<?> namespaces)
  {
    super(Constants.XSL_CHOOSE, namespaces);
  }

  /**
   * Starts with one When and one Otherwise. The appendChild override would keep When first even if
   * these two calls were swapped.
   */
  public Choose()
  {
    this(EMPTY_ITERATOR);
    appendChild(new When());
    appendChild(new Otherwise());
  }


  @Override
  public void appendChild(final Node newChild)
  {
    // a new xsl:when goes before an existing xsl:otherwise
    if(newChild instanceof When)
    {
      // Only the first Otherwise found is used as the insertion point.
      final Optional<Node> otherwiseOpt = children.stream().filter(Otherwise.class::isInstance).findFirst();
      if(otherwiseOpt.isPresent())
      {
        insertBefore(otherwiseOpt.get(), newChild);
        return;
      }
    }

    super.appendChild(newChild);
  }

  /**
   * This cannot recurse: appendChild sends an Otherwise to super.appendChild, and a When reaches
   * super.insertBefore.
   */
  @Override
  public void insertBefore(final Node sibling, final Node newChild)
  {
    // xsl:otherwise always ends up as the last child
    if(newChild instanceof Otherwise)
    {
      appendChild(newChild);
      return;
    }

    super.insertBefore(sibling, newChild);
  }

  @Override
  public Map<QName, RegexQuantifier> getListOfPossibleChildElements()
  {
    final Map<QName, RegexQuantifier> map = new HashMap<>();
    map.put(Constants.XSL_WHEN, RegexQuantifier.ONE_ORE_MANY);
    map.put(Constants.XSL_OTHERWISE, RegexQuantifier.ZERO_OR_ONE);
    return map;
  }

}
