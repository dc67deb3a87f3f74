/*
 * Names three regular-expression quantifiers, each constant documented with its symbol.
 */
package de.lanritro.xslteditor.core.model;

public enum RegexQuantifier {
  /** ? */
  ZERO_OR_ONE,
  /** * */
  ZERO_OR_MANY,
  /** + */
  ONE_ORE_MANY;
}
