package de.lanritro.xslteditor.core.model.xslt;

/**
 * Marker for elements whose current node list serves as the evaluation context for nested
 * evaluable elements.
 */
public interface EvaluationContext
{
}
