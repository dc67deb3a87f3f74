/*
 * Keeps an undo history for operations run against one selection provider, scoped to a private
 * undo context. Any selection change the code did not announce beforehand through setMySelection
 * clears that context's undo and redo stacks. Undo therefore only steps back through an unbroken
 * chain of programmatic changes.
 */
package de.lanritro.xslteditor.core.ui.lineviewer;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.DefaultOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.commands.operations.ObjectUndoContext;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;

public class SelectionHistory implements	ISelectionChangedListener
{
	private final DefaultOperationHistory history = new DefaultOperationHistory();
	/**
	 * Context keyed on this instance; execute tags every operation with it, so undo and dispose
	 * touch only these operations.
	 */
	private final IUndoContext context = new ObjectUndoContext( this );

	private boolean mySelection = false;
	
	public SelectionHistory( ISelectionProvider provider )
	{
		provider.addSelectionChangedListener( this );
	}
	
	public IStatus execute( IUndoableOperation operation ) throws ExecutionException
	{
		operation.addContext( context );
		return history.execute( operation, null, null );
	}
	
	public IStatus undo() throws ExecutionException
	{
		setMySelection();
		try
		{
			return history.undo( context, null, null );
		}
		finally
		{
			// An undo that changed no selection does not carry the flag to the next change.
			mySelection = false;
		}
	}

	public void setMySelection()
	{
		mySelection = true;
	}

	public void selectionChanged( SelectionChangedEvent event )
	{
		// Disposes the undo and redo entries but keeps the context itself, so later executes can
		// still use it.
		if ( !mySelection )
			history.dispose( context, true, true, false );
		mySelection = false;
	}
}
