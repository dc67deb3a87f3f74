/*
 * Drop target for the source tree that turns a drop into a mapping action or a schema assignment.
 * determineOperation picks the operation on drag enter, with file transfers winning over local
 * selections. setOperationFeedback re-derives it from the drop detail on each operation change and
 * defaults the detail. performDrop then dispatches to one handler, which checks the nodes and
 * queues the action on the display with asyncExec. Drags that start in this same viewer are
 * refused.
 */
package de.lanritro.xslteditor.core.ui.lineviewer;

import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.actions.AssignSchema;
import de.lanritro.xslteditor.core.actions.CopyOf;
import de.lanritro.xslteditor.core.actions.ForEach;
import de.lanritro.xslteditor.core.actions.ValueOf;
import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Document;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Namespace;
import de.lanritro.xslteditor.core.model.xml.Node;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.widgets.Display;

public class SourceTreeDropAdapter		extends ViewerDropAdapter
{
	private final LocalSelectionTransfer selectionTransfer = LocalSelectionTransfer.getTransfer();
	private final FileTransfer fileTransfer = FileTransfer.getInstance();
	/**
	 * Set on drag enter and updated while dragging; read by validateDrop and performDrop.
	 */
	private Operation currentOperation;

	private final SearchableTreeViewer viewer;
	
	public SourceTreeDropAdapter( SearchableTreeViewer sourceViewer )
	{
		super( sourceViewer );
		viewer = sourceViewer;
		// Built-in insertion feedback and expand-on-hover are off; only selection feedback, plus
		// the scroll feedback added in setOperationFeedback, is shown.
		setFeedbackEnabled( false );
		setSelectionFeedbackEnabled( true );
		setScrollExpandEnabled( false );
	}

	@Override
	public void dragEnter( DropTargetEvent event )
	{
		currentOperation = determineOperation( event );
		setOperationFeedback( event );
		super.dragEnter( event );
	}

	public Operation determineOperation( DropTargetEvent event )
	{
		// Files are checked in a separate first pass, so a drag offering both files and a local
		// selection becomes a schema association.
		for ( TransferData dataType : event.dataTypes )
		{
			if ( fileTransfer.isSupportedType( dataType ) )
			{
				event.currentDataType = dataType;
				return Operation.SCHEMA_ASSOCIATION;
			}
		}
		for ( TransferData dataType : event.dataTypes )
		{
			if ( selectionTransfer.isSupportedType( dataType ) )
			{
				event.currentDataType = dataType;
				// Detail maps to the action: move gives for-each, copy gives copy-of, and link or
				// any other value gives value-of.
				if ( isSelfDrag() )
					return Operation.MAP_VALUEOF;
				if ( event.detail == DND.DROP_MOVE )
					return Operation.MAP_FOREACH;
				if ( event.detail == DND.DROP_LINK )
					return Operation.MAP_VALUEOF;
				if ( event.detail == DND.DROP_COPY )
					return Operation.COPY_OF;
				return Operation.MAP_VALUEOF;
			}
		}
		return Operation.UNSUPPORTED;
	}

	private void setOperationFeedback( DropTargetEvent event )
	{
		// A schema association stays one whatever the detail. Otherwise, if detail matches none of
		// the three drop kinds, the previous operation is kept.
		if ( currentOperation != Operation.SCHEMA_ASSOCIATION )
		{
			if ( isSelfDrag() )
				currentOperation = Operation.MAP_VALUEOF;
			else
				if ( event.detail == DND.DROP_MOVE )
					currentOperation = Operation.MAP_FOREACH;
				else
					if ( event.detail == DND.DROP_LINK )
						currentOperation = Operation.MAP_VALUEOF;
					else
						if ( event.detail == DND.DROP_COPY )
							currentOperation = Operation.COPY_OF;
		}

		switch ( currentOperation )
		{
			case MAP_VALUEOF:
			defaultToLink( event );
			break;
			case SCHEMA_ASSOCIATION:
			defaultToCopy( event );
			break;
		}
		event.feedback |= DND.FEEDBACK_SCROLL;
	}

	@Override
	public void dragOperationChanged( DropTargetEvent event )
	{
		setOperationFeedback( event );
		super.dragOperationChanged( event );
	}

	@Override
	public void dragOver( DropTargetEvent event )
	{
		super.dragOver( event );
	}

	/**
	 * Only a default detail is rewritten: to copy when the drag source allows it, otherwise to
	 * none, which refuses the drop.
	 */
	private void defaultToCopy( DropTargetEvent event )
	{
		if ( event.detail == DND.DROP_DEFAULT )
		{
			if ( ( event.operations & DND.DROP_COPY ) != 0 )
				event.detail = DND.DROP_COPY;
			else
				event.detail = DND.DROP_NONE;
		}
	}

	private void defaultToLink( DropTargetEvent event )
	{
		if ( event.detail == DND.DROP_DEFAULT )
		{
			if ( ( event.operations & DND.DROP_LINK ) != 0 )
				event.detail = DND.DROP_LINK;
			else
				event.detail = DND.DROP_NONE;
		}
	}

	@Override
	public boolean validateDrop( Object target, int operation, TransferData transferType )
	{
		// Schema association needs no target row because the schema goes to the whole input
		// document; the mappings need a node under the cursor.
		if ( currentOperation == Operation.SCHEMA_ASSOCIATION )
			return !isSelfDrag();
		return !isSelfDrag()  &&  target != null;
	}

	@Override
	public boolean performDrop( Object data )
	{
		// UNSUPPORTED matches no case and falls through to false.
		switch ( currentOperation )
		{
			case MAP_VALUEOF:
			return performMapping( data );

			case SCHEMA_ASSOCIATION:
			return performSchemaAssociation( data );
			
			case MAP_FOREACH:
				return performMapForEach(data);

			case COPY_OF:
				return performCopyOf( data );

		}
		return false;
	}
	
	private boolean performCopyOf(Object data)
	{
		// Here source is the node under the cursor in this tree and target is the first dragged
		// node; nodes from the same document are rejected, so only drags from another tree are
		// mapped.
		Node source = (Node)getCurrentTarget();
		Node target = (Node)((TreeSelection)data).getFirstElement();
		if ( source.getOwnerDocument() == target.getOwnerDocument() )
			return false;
		if ( !(target instanceof Element) )
			return false;
		// asyncExec runs the action after the drop event has finished.
		Display.getCurrent().asyncExec( new CopyOf( target, source, Location.ON ) );
		return true;
	}

	public boolean performSchemaAssociation( Object data )
	{
		String[] sourceFiles = (String[]) data;
		// The whole file list must be accepted, but only the first file is assigned.
		if ( AssignSchema.isSupportedSchemaDefinition( sourceFiles ) )
		{
			Document doc = (Document) getViewer().getInput();
			Display.getCurrent().asyncExec( new AssignSchema( doc, sourceFiles[0] ) );
			return true;
		}
		return false;
	}

	private boolean performMapping( Object data )
	{
		Node target = (Node)((TreeSelection)data).getFirstElement();
		Node source = (Node)getCurrentTarget();

		if ( source.getOwnerDocument() == target.getOwnerDocument() )
			return false;
		if ( !(target instanceof Element)  &&  !(target instanceof Attribute)  )
			return false;
		Display.getCurrent().asyncExec( new ValueOf( target, source ) );
		// Selects the drop target so it stays highlighted after the mapping.
		getViewer().setSelection( new StructuredSelection( source ) );
		return true;
	}
	
	private boolean performMapForEach(Object data)
	{
		Node target = (Node)((TreeSelection)data).getFirstElement();
		Node source = (Node)getCurrentTarget();

		if ( source.getOwnerDocument() == target.getOwnerDocument() )
			return false;
		// For-each accepts any dragged node except attributes and namespaces, whereas value-of
		// accepts only elements and attributes.
		if ( (target instanceof Attribute)  ||  (target instanceof Namespace)  )
			return false;
		Display.getCurrent().asyncExec( new ForEach( target, source ) );
		getViewer().setSelection( new StructuredSelection( source ) );
		return true;
	}

	private boolean isSelfDrag()
	{
		return viewer.isDragging();
	}

	public enum Operation
	{
		MAP_VALUEOF, SCHEMA_ASSOCIATION, UNSUPPORTED,MAP_FOREACH,COPY_OF;
	}


}
