package de.lanritro.xslteditor.core.ui.lineviewer;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;

/**
 * Drag source for both trees. It hands the viewer's selection to the drop adapters through
 * LocalSelectionTransfer and marks the viewer as dragging, so a drop on the same tree is known as
 * a self-drag.
 */
public class TreeDragAdapter implements DragSourceListener
{
	private final LocalSelectionTransfer selectionTransfer = LocalSelectionTransfer.getTransfer();

	private final SearchableTreeViewer viewer;

	public TreeDragAdapter( SearchableTreeViewer viewer )
	{
		this.viewer = viewer;
	}

	public void dragStart( DragSourceEvent event )
	{
		// Only a non-empty selection can be dragged.
		event.doit = !viewer.getSelection().isEmpty();
		if ( event.doit )
		{
			selectionTransfer.setSelection( viewer.getSelection() );
			selectionTransfer.setSelectionSetTime( event.time & 0xFFFFFFFFL );
			viewer.setDragging( true );
		}
	}

	public void dragSetData( DragSourceEvent event )
	{
		event.data = selectionTransfer.getSelection();
	}

	public void dragFinished( DragSourceEvent event )
	{
		viewer.setDragging( false );
		selectionTransfer.setSelection( null );
		selectionTransfer.setSelectionSetTime( 0 );
	}
}
