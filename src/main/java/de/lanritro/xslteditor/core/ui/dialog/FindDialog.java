package de.lanritro.xslteditor.core.ui.dialog;

import de.lanritro.common.CommonActivator;
import de.lanritro.xslteditor.core.editors.XSLTEditor;
import de.lanritro.xslteditor.core.operations.Executor;
import de.lanritro.xslteditor.core.ui.SearchTextComposite;
import de.lanritro.xslteditor.core.ui.lineviewer.SearchableTreeViewer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A modeless dialog that finds nodes by their label in the source or the target tree of the
 * active editor. Each search starts after the selected node, wraps around at the end, and selects
 * and reveals the next match. There is one shared instance; the tree last clicked decides where
 * it searches.
 */
public class FindDialog extends Dialog {

	private static final int FIND_NEXT_ID = IDialogConstants.CLIENT_ID + 1;
	private static final String DEFAULT_TEXT = "Node label"; //$NON-NLS-1$

	private static FindDialog instance;

	private boolean searchInTarget = true;
	private Text searchTxt;
	private Label statusLbl;

	private FindDialog() {
		// The parent shell is asked for only when the dialog is created.
		super(CommonActivator::getActiveWorkbenchShell);
		setShellStyle(SWT.DIALOG_TRIM | SWT.MODELESS);
		setBlockOnOpen(false);
	}

	/**
	 * Creates no widgets, so it is cheap enough to be called on every tree selection.
	 */
	public static FindDialog getInstance() {
		if (instance == null) {
			instance = new FindDialog();
		}
		return instance;
	}

	/**
	 * Chooses the tree searched next: the target (stylesheet) tree or the source (schema) tree.
	 */
	public void setSearchInTarget(boolean searchInTarget) {
		this.searchInTarget = searchInTarget;
		if (getShell() != null && !getShell().isDisposed()) {
			getShell().setText(getTitle());
		}
	}

	private String getTitle() {
		return searchInTarget ? "Find in Target" : "Find in Source"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(getTitle());
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		SearchTextComposite search = new SearchTextComposite(composite, DEFAULT_TEXT);
		// SearchTextComposite offers no access to its field; the field is its first child.
		searchTxt = (Text) search.getChildren()[0];
		((GridData) searchTxt.getLayoutData()).widthHint = convertHorizontalDLUsToPixels(200);
		statusLbl = new Label(composite, SWT.NONE);
		statusLbl.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		applyDialogFont(composite);
		return composite;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, FIND_NEXT_ID, "&Find Next", true); //$NON-NLS-1$
		createButton(parent, IDialogConstants.CLOSE_ID, IDialogConstants.CLOSE_LABEL, false);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == FIND_NEXT_ID) {
			findNext();
		} else if (buttonId == IDialogConstants.CLOSE_ID) {
			close();
		}
	}

	private void findNext() {
		String search = searchTxt.getText();
		XSLTEditor editor = Executor.getActiveEditor();
		// The gray default text stands for an empty field.
		if (editor == null || search.length() == 0 || search.equals(DEFAULT_TEXT)) {
			return;
		}
		SearchableTreeViewer viewer = searchInTarget ? editor.lineViewer.targetViewer : editor.lineViewer.sourceViewer;

		// The model is walked through the content provider, so nodes below collapsed items are
		// found as well.
		List<Object> nodes = new ArrayList<Object>();
		collect((ITreeContentProvider) viewer.getContentProvider(),
				((ITreeContentProvider) viewer.getContentProvider()).getElements(viewer.getInput()), nodes);
		int start = nodes.indexOf(((IStructuredSelection) viewer.getSelection()).getFirstElement());
		ILabelProvider labels = (ILabelProvider) viewer.getLabelProvider();
		String lowerSearch = search.toLowerCase();
		for (int i = 1; i <= nodes.size(); i++) {
			Object node = nodes.get((start + i) % nodes.size());
			String label = labels.getText(node);
			// The line decorator appends its marks after a '\0'; they are not part of the label.
			if (label.indexOf('\0') >= 0) {
				label = label.substring(0, label.indexOf('\0'));
			}
			if (label.toLowerCase().contains(lowerSearch)) {
				viewer.setSelection(new StructuredSelection(node), true);
				statusLbl.setText(""); //$NON-NLS-1$
				return;
			}
		}
		statusLbl.setText("\"" + search + "\" not found"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private void collect(ITreeContentProvider provider, Object[] elements, List<Object> nodes) {
		for (Object element : elements) {
			nodes.add(element);
			collect(provider, provider.getChildren(element), nodes);
		}
	}
}
