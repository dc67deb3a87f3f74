/*
 * A search field that shows a gray placeholder while empty and unfocused and clears it on focus.
 * It adds a clear button where the platform gives the field no native cancel icon.
 */
package de.lanritro.xslteditor.core.ui;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

public class SearchTextComposite extends Composite {

	/**
	 * Stays null when the protected constructor is used, because that constructor builds no
	 * children.
	 */
	Text text;
	String defaultText;
	
	protected SearchTextComposite(Composite parent, int style) {
		super(parent, style);
	}

	public SearchTextComposite(Composite parent, String defaultText) {
		super(parent, SWT.NONE);
		this.defaultText = defaultText;
		
		// Two columns hold the field and, when present, the clear tool bar beside it.
		GridLayout layout = new GridLayout(2, false);
		setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		setLayout(layout);

		text = new Text(this, SWT.SEARCH | SWT.CANCEL);
		text.addFocusListener(new TextFocusListener());
		
		// without a native cancel icon, add a tool item that clears the text
		if ((text.getStyle() & SWT.CANCEL) == 0) {
			Image image = new Image(getDisplay(), SearchTextComposite.class.getResourceAsStream("/icons/X4.gif"));
			ToolBar toolBar = new ToolBar(this, SWT.FLAT);
			
			ToolItem item = new ToolItem(toolBar, SWT.PUSH);
			item.setImage(image);
			item.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// Clearing sets an empty string; the placeholder returns only on the next
					// focus loss.
					text.setText("");
				}
			});
		}
		
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
				
		setDefaultText(defaultText);
		text.addSelectionListener(new SelectionAdapter() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

	}
	
	private void setDefaultText(String defaultText) {
		text.setForeground(ColorConstants.gray);
		text.setText(defaultText);
		}


	class TextFocusListener implements FocusListener {
		public void focusGained(FocusEvent e) {
			// Text equal to the placeholder counts as the placeholder, so typed text identical to
			// it is also cleared on focus.
			if (text.getText().equals(defaultText)) {
				text.setForeground(ColorConstants.black);
				text.setText(""); //$NON-NLS-1$
			}
		}

		public void focusLost(FocusEvent e) {
			// Whitespace-only input counts as empty; e.g. "   " is replaced by the gray
			// placeholder.
			if (text.getText().trim().length() == 0) {
				text.setForeground(ColorConstants.gray);
				text.setText(defaultText);
			}
		}
	}
	

}
