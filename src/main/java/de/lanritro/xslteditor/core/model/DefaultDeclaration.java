package de.lanritro.xslteditor.core.model;

/**
 * Whether an XSLT attribute must be present.
 */
public enum DefaultDeclaration {
  REQUIRED,
  OPTIONAL;
}
