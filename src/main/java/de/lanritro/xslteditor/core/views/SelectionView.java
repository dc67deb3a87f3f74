/*
 * Eclipse view that lists in a table the current node list of the element selected in an XSLT
 * editor. A page selection listener is added in createPartControl and removed in dispose. It
 * forwards selections from XSLTEditor and XSLTEditorMultiPage parts only. When the first selected
 * item is an EvaluableElement, its getCurrentNodeList becomes the table input. Any other selection
 * leaves the table unchanged.
 */
package de.lanritro.xslteditor.core.views;

import de.lanritro.xslteditor.core.editors.XSLTEditor;
import de.lanritro.xslteditor.core.editors.XSLTEditorMultiPage;
import de.lanritro.xslteditor.core.model.xslt.EvaluableElement;
import de.lanritro.xslteditor.core.ui.lineviewer.XSLTLabelProvider;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.part.PageBook;
import org.eclipse.ui.part.ViewPart;

/**
 * A xslt-viewer which shows all correspondending nodes of a current xpath 
 *
 */
public class SelectionView extends ViewPart
{
    private PageBook pagebook;
    private TableViewer tableviewer;

    /**
     * Selections from other parts, this view included, are ignored so that they cannot replace the
     * table contents.
     */
    private final ISelectionListener listener =
            new ISelectionListener()
    {
        public void selectionChanged(IWorkbenchPart sourcepart, ISelection selection)
        {
            // Together with the nested check, forwards only when the part is an XSLTEditor or an
            // XSLTEditorMultiPage.
            if (!(sourcepart instanceof XSLTEditor))
                {                	
                if( sourcepart instanceof XSLTEditorMultiPage )
                   showSelection(sourcepart, selection);
                return;
                }
            showSelection(sourcepart, selection);
        }
    };

    /**
     * Shows the selected items in the table
     * @param sourcepart
     * @param selection
     */
    public void showSelection(IWorkbenchPart sourcepart, ISelection selection)
    {
        if (selection instanceof IStructuredSelection)
            {
            IStructuredSelection ss = (IStructuredSelection) selection;
            showItems(ss);
            }
    }

    private void showItems(IStructuredSelection ss)
    {
        // Only the first selected item is used; the rest are ignored.
        if (ss.getFirstElement() instanceof EvaluableElement)
           {
           // The content provider set in createPartControl is an ArrayContentProvider, so the node
           // list must be an array or a Collection.
           tableviewer.setInput(((EvaluableElement) ss.getFirstElement()).getCurrentNodeList());
           // The page book shows no page until this call, so the view stays blank until the first
           // evaluable selection.
           pagebook.showPage(tableviewer.getControl());
           }
    }

    @Override
   public void createPartControl(Composite parent)
    {
        pagebook = new PageBook(parent, SWT.NONE);
        tableviewer = new TableViewer(pagebook, SWT.NONE);
        tableviewer.setLabelProvider(new XSLTLabelProvider());
        tableviewer.setContentProvider(new ArrayContentProvider());        
        // Registered only after the table viewer exists, because every callback writes into it.
        getSite().getPage().addSelectionListener(listener);
    }

    @Override
   public void setFocus()
    {
        pagebook.setFocus();
    }

    @Override
    public void dispose()
    {
        // Removed before super.dispose so that no later selection reaches the disposed table.
        getSite().getPage().removeSelectionListener(listener);
        super.dispose();
    }
}
