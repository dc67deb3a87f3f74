package de.lanritro.xslteditor.core.ui.lineviewer;

/**
 * Label provider of the source tree. It labels nodes as the target tree does; LineViewer
 * overrides the tooltip shift and sets the line decorator of the source side.
 */
public class SourceTreeLabelProvider extends XSLTLabelProvider {

}
