package de.lanritro.xslteditor.core;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;

/**
 * Text access to the system clipboard. It must be used on the UI thread.
 */
public class ClipBoard {

	/**
	 * @return the clipboard text, or "" if it holds none; never null
	 */
	public String getClipboardContents() {
		Clipboard clipboard = new Clipboard(Display.getDefault());
		try {
			String contents = (String) clipboard.getContents(TextTransfer.getInstance());
			return (contents != null)? contents : "";
		} finally {
			clipboard.dispose();
		}
	}

	/**
	 * An empty string is refused by SWT with an IllegalArgumentException.
	 */
	public void setClipboardContents(String contents) {
		Clipboard clipboard = new Clipboard(Display.getDefault());
		try {
			clipboard.setContents(new Object[] { contents }, new Transfer[] { TextTransfer.getInstance() });
		} finally {
			clipboard.dispose();
		}
	}
}
