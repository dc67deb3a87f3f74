package de.lanritro.xslteditor.core.editors;

import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorMatchingStrategy;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.PartInitException;

/**
 * An editor matches when the inputs are equal or both resolve to the same workspace file, whether
 * that file comes from an IFileEditorInput or a StringEditorInput's local file.
 */
public class XSLTMatchingStrategy implements IEditorMatchingStrategy {

  /*
   * @see org.eclipse.ui.IEditorMatchingStrategy#matches(org.eclipse.ui.IEditorReference,
   * org.eclipse.ui.IEditorInput)
   * Matches as soon as both inputs refer to the same file.
   */
  public boolean matches(final IEditorReference editorRef, final IEditorInput input) {

    IEditorInput editorInput;
    try {
      editorInput = editorRef.getEditorInput();
    } catch (PartInitException e) {
      return false;
    }

    if (editorInput.equals(input)) {
      return true;
    }

    if (editorInput instanceof IFileEditorInput) {
      if (input instanceof IFileEditorInput) {
        return ((IFileEditorInput) editorInput).getFile().equals(((IFileEditorInput) input).getFile());
      }
      if (input instanceof StringEditorInput) {
        return ((IFileEditorInput) editorInput).getFile().equals(((StringEditorInput) input).getLocalFile());
      }
    }

    else if (editorInput instanceof StringEditorInput) {
      if (input instanceof StringEditorInput) {
        // Two string inputs match when their local files are equal.
        return ((StringEditorInput) editorInput).getLocalFile().equals(((StringEditorInput) input).getLocalFile());
      }
      if (input instanceof IFileEditorInput) {
        return ((StringEditorInput) editorInput).getLocalFile().equals(((IFileEditorInput) input).getFile());
      }
    }

    return false;
  }

}
