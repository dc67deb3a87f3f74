/*
 * Paints, on each source tree row that has mapping lines, a horizontal line from the end of the
 * item to the right edge of the tree or of the clip area. The line's colour, width and dash are
 * looked up from the LineViewer's sourceMap lines for the row's node. The clip is cleared first so
 * the line can run past the item's own paint area.
 */
package de.lanritro.xslteditor.core.ui.lineviewer;

import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.ui.Colors;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;

public class SourcePaintListener	implements Listener
{
	private final LineViewer lineViewer;
	private final Tree tree;

	public SourcePaintListener( LineViewer lineViewer, Tree tree )
	{
		this.lineViewer = lineViewer;
		this.tree = tree;
	}

	public void handleEvent( Event event )
	{
		if ( event.type != SWT.PaintItem )
			return;
		TreeItem item = (TreeItem)event.item;
		Node node = (Node)item.getData();
		if ( hasLines(event.item) )
			paintLine( event, node );
	}

	private boolean hasLines(Widget item)
	{
		return lineViewer.sourceMap.containsKey( item );
	}

	private void paintLine( Event event, Node node )
	{
		Rectangle clip = event.gc.getClipping();
		int x = event.x+event.width;
		// y is the vertical middle of the row, e.g. y 40 with height 18 gives 49.
		int y = event.y+event.height/2;
		int clipRight = clip.x+clip.width;
		int l = tree.getBounds().width;

		event.gc.setClipping((Rectangle)null);
		setLineStyle( event, node );
		//Math.max( l, clipRight )完成一条水平线
		event.gc.drawLine( x, y, Math.max(l,clipRight), y );
	}
	
	public void setLineStyle(Event event,Node node){
		
		if ( node == null )
			return;
		TreeItem ti = lineViewer.sourceViewer.find( node );
		if ( lineViewer.selectedCon == null )
			setLineStyle( ti, event, false );
		else
			setLineStyle( ti, event, true );

	}
	
	/**
	 * A row with several lines gets the alias colour, a single line its own colour. The line is
	 * dashed when every line has a predicate or when the item has no lines at all. Width 3 is
	 * applied only while a connection is selected.
	 */
	private void setLineStyle( TreeItem ti, Event event, boolean checkOnBold )
	{
		boolean dashLine = true;
		if ( ti != null && lineViewer.sourceMap.containsKey(ti) )
		{
			List<LineViewer.Line> l = lineViewer.sourceMap.get(ti);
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
