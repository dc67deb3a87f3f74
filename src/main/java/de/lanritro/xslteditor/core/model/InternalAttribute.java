/*
 * Holds an attribute's qualified name, type and default declaration, set once by the constructor
 * and only read through the getters.
 */
package de.lanritro.xslteditor.core.model;

import javax.xml.namespace.QName;

public class InternalAttribute {

  private final QName name;
  private final AttributeType type;
  private final DefaultDeclaration declaration;

  /**
   * Arguments are stored unchecked, so a null is kept and returned as given.
   */
  public InternalAttribute(QName name, AttributeType type, DefaultDeclaration decl) {
    this.name = name;
    this.type = type;
    this.declaration = decl;
  }

  public QName getName() {
    return name;
  }

  public AttributeType getType() {
    return type;
  }

  public DefaultDeclaration getDeclaration() {
    return declaration;
  }

}
