package de.lanritro.xslteditor.core.actions.keyactions;

import de.lanritro.xslteditor.core.ClipBoard;
import de.lanritro.xslteditor.core.actions.BaseAction;

public abstract class ClipboardAction extends BaseAction {
  /**
   * Each action instance creates and keeps its own ClipBoard object.
   */
  protected ClipBoard clipboard = new ClipBoard();
}
