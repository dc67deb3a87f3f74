package de.lanritro.xslteditor.core.model;

/**
 * Value syntax of an XSLT 2.0 attribute, as declared by an InternalAttribute.
 */
public enum AttributeType {
  ANY_URI,
  AVT,
  CHAR,
  EXPRESSION,
  ID,
  INPUT_TYPE_ANNOTATIONS_TYPE,
  LEVEL,
  MODE,
  NAMETESTS,
  PATTERN,
  PREFIX_OR_DEFAULT,
  QNAME,
  QNAMES,
  SEQUENCE_TYPE,
  STRING,
  VALIDATION_STRIP_OR_PRESERVE,
  VALIDATION_TYPE,
  YES_OR_NO;

  /**
   * Expressions and patterns hold XPath text.
   */
  public boolean containsXpath() {
    return this == EXPRESSION || this == PATTERN;
  }
}
