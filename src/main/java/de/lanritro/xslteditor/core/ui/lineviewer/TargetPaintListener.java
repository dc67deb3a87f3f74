/*
 * Paints extra decoration on each target tree row. When the LineViewer's targetMap has lines for
 * the item, a line is drawn from the row out to the tree's left edge. Rows whose node is an
 * evaluable element also get a set of status icons. Line colour, width and dash follow the same
 * rules as the source side, read from targetMap. The icons show whether the node's XPath uses a
 * function or an absolute location path, and whether the node carries an error or a warning.
 */
package de.lanritro.xslteditor.core.ui.lineviewer;

import de.lanritro.xslteditor.core.img.XSLTEditorIcon;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xpath.XEXPath;
import de.lanritro.xslteditor.core.model.xslt.EvaluableElement;
import de.lanritro.xslteditor.core.ui.Colors;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

public class TargetPaintListener	implements Listener
{
	private static final Image XPATH_ICON = XSLTEditorIcon.XPATH.getImage(); 
	private static final Image ERROR_ICON = XSLTEditorIcon.ERROR.getImage(); 
	private static final Image WARNING_ICON = XSLTEditorIcon.WARNING_SMALL.getImage(); 
	private static final Image ABSOLUTE_PATH_ICON = XSLTEditorIcon.ABSOLUTE_LOCATION_PATH.getImage(); 
	private static final Image FUNCTION_ICON = XSLTEditorIcon.FUNCTION.getImage(); 
	private final LineViewer lineViewer;

	public TargetPaintListener( LineViewer lineViewer )
	{
		this.lineViewer = lineViewer;
	}


	public void handleEvent( Event event )
	{
		if ( event.type != SWT.PaintItem )
			return;
		TreeItem item = (TreeItem)event.item;
		Node node = (Node)item.getData();
		// Rows without data are skipped before any painting.
		if ( node == null )
			return;
		if ( hasLines(event.item) )
			paintLine( event, node );
		if ( node instanceof EvaluableElement )
			paintXPathDialogImage( event, (EvaluableElement)node );
	}

	private void paintXPathDialogImage( Event event, EvaluableElement element )
	{
		XEXPath xpath = element.getXPath();
		Tree tree =(Tree) event.widget;

		// Icons use the first item's text x minus LineViewer.TREE_INDENT_X, so every row shares one
		// column regardless of indentation. For example, text x 60 puts the XPath icon at 16 and the
		// function icon at 26.
		event.gc.drawImage( XPATH_ICON, tree.getItem(0).getTextBounds(0).x-LineViewer.TREE_INDENT_X, event.y+1 );
		// The function icon sits beside the XPath icon in the top half of the row; the absolute
		// path icon sits below it, 8 pixels lower.
		if ( xpath != null  &&  xpath.containsFunction )
			event.gc.drawImage( FUNCTION_ICON, tree.getItem(0).getTextBounds(0).x+10-LineViewer.TREE_INDENT_X, event.y+1 );
		if ( xpath != null  &&  xpath.containsAbsoluteLocationPath )
			event.gc.drawImage( ABSOLUTE_PATH_ICON, tree.getItem(0).getTextBounds(0).x+10-LineViewer.TREE_INDENT_X , event.y+9 );

		// Error and warning share one position, so when both are set the warning is drawn over the
		// error.
		if ( element.getErrorMessage() != null )
			event.gc.drawImage( ERROR_ICON, tree.getItem(0).getTextBounds(0).x+2-LineViewer.TREE_INDENT_X , event.y+9 );
		if ( element.getWarningMessage() != null )
			event.gc.drawImage( WARNING_ICON, tree.getItem(0).getTextBounds(0).x+2-LineViewer.TREE_INDENT_X , event.y+9 );
	}

	private boolean hasLines(Widget item)
	{
		return lineViewer.targetMap.containsKey( item );
	}

	private void paintLine( Event event, Node node )
	{
		boolean nodeHasChildren = XSLTContentProvider.hasChildren( node );
		int x = nodeHasChildren ? event.x-15 : event.x;
		if ( x <= 0 )
			return;
		int y = event.y+event.height/2;
		int l = 0;
		setLineStyle( event, node );
		// The line runs leftwards to x 0 at the row's middle height.
		event.gc.drawLine( x, y, l, y );
	}
	public void setLineStyle(Event event,Node node){
		
		if ( node == null )
			return;
		TreeItem ti = lineViewer.targetViewer.find( node );
		if ( lineViewer.selectedCon == null )
			setLineStyle( ti, event, false );
		else
			setLineStyle( ti, event, true );
	}
	/**
	 * The line is dashed unless at least one line lacks a predicate; an item with no lines also
	 * gets the dash. Several lines get the alias colour, and width 3 is set only while a
	 * connection is selected.
	 */
	private void setLineStyle( TreeItem ti, Event event, boolean checkOnBold )
	{
		boolean dashLine = true;
		if ( ti != null && lineViewer.targetMap.containsKey(ti) )
		{
			List<LineViewer.Line> l = lineViewer.targetMap.get(ti);
			for ( LineViewer.Line line : l )
			{
				if ( checkOnBold && line.getLineWidth() == 3 )
					event.gc.setLineWidth( 3 );
				if ( !line.hasPredicate )
					dashLine = false;
			}
			if ( l.size() > 1 ){
				event.gc.setForeground(Colors.ALIAS_COLOR);
				}
				
			else{
				event.gc.setForeground( l.get(0).lineColor );
			}
				
		}
		if (dashLine)
			event.gc.setLineDash( new int[] {6,2} );
	}
}
