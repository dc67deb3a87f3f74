/*
 * Edits the selection in place, or turns virtual nodes into real ones, and records each change as
 * an undoable step through the executor. A multi-node selection only realizes its virtual members,
 * and a single virtual Element or Attribute is realized without a dialog. A single real node gets
 * a dialog chosen by its type and prefilled with its current content. It is replaced only when the
 * dialog is confirmed and the result differs from what was there.
 */
package de.lanritro.xslteditor.core.actions.keyactions.popupmenu;

import de.lanritro.common.CommonActivator;
import de.lanritro.common.lang.CommonMessages;
import de.lanritro.xslteditor.core.actions.BaseAction;
import de.lanritro.xslteditor.core.model.StringProcessor;
import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Comment;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Namespace;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xml.ProcessingInstruction;
import de.lanritro.xslteditor.core.model.xml.Text;
import de.lanritro.xslteditor.core.model.xslt.EvaluableElement;
import de.lanritro.xslteditor.core.operations.EditXPath;
import de.lanritro.xslteditor.core.operations.Executor;
import de.lanritro.xslteditor.core.operations.RealizeNode;
import de.lanritro.xslteditor.core.operations.RealizeNodes;
import de.lanritro.xslteditor.core.operations.ReplaceNode;
import de.lanritro.xslteditor.core.ui.dialog.AttributeEditDialog;
import de.lanritro.xslteditor.core.ui.dialog.CharactersEditDialog;
import de.lanritro.xslteditor.core.ui.dialog.MultiLineEditDialog;
import de.lanritro.xslteditor.core.ui.dialog.NamespaceEditDialog;
import de.lanritro.xslteditor.core.ui.dialog.XPathDialog;
import de.lanritro.xslteditor.core.validators.AttributeValidator;
import de.lanritro.xslteditor.core.validators.CommentValidator;
import de.lanritro.xslteditor.core.validators.NamespaceValidator;
import de.lanritro.xslteditor.core.validators.ProcessingInstructionValidator;
import de.lanritro.xslteditor.core.validators.XPathValidator;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class EditAD extends BaseAction
{
	@Override
	public void run()
	{
		IStructuredSelection selection = getSelection();
		// if no selection return
		if (selection.isEmpty()) return;

		// Only the first node matters from here on, except in the multi-selection branch, which
		// reads the whole array.
		Node elm = (Node) selection.getFirstElement();

		if (elm == null) return;

		boolean multiSelection = selection.size() > 1;

		if (multiSelection)
		{
			// Real nodes in a multi-selection are skipped, so selecting three nodes of which one
			// is virtual realizes just that one; no dialog opens in this branch.
			List<Node> nodes = new ArrayList<Node>();
			for (Object object : selection.toArray())
			{
				Node node = (Node) object;
				if (node.isVirtual()) nodes.add(node);
			}
			if (!nodes.isEmpty())
			{
				Executor.executeWithHistory(new RealizeNodes(nodes));
			}
			return;
		}

		if (elm.isVirtual())
		{
			// Virtual nodes of other types are left as they are, and the method returns either
			// way, so no edit dialog opens for a virtual node.
			if (elm instanceof Element || elm instanceof Attribute) Executor.executeWithHistory(new RealizeNode(elm));
			return;

		}

		Shell activeShell = Display.getCurrent().getActiveShell();
		// execute dialog box

		if (elm instanceof EvaluableElement)
		{
			EvaluableElement ee = (EvaluableElement) elm;
			XPathDialog dialog = new XPathDialog(activeShell, CommonMessages.EditXPath_EditXPath, null, ee.getStringXPath(), new XPathValidator());

			// EditXPath is recorded only when the confirmed text differs from the current
			// expression.
			if (dialog.open() == Window.OK && !ee.getStringXPath().equals(dialog.getValue()))
				Executor.executeWithHistory(new EditXPath(ee, dialog.getValue()));

		}
		else if (elm instanceof ProcessingInstruction)
		{

			final ProcessingInstruction oldProcessingInstruction = (ProcessingInstruction) elm;
			String oldValue = null;
			// The dialog shows target and data joined by one space, or data alone for an empty
			// target; for example, target xml-stylesheet with data type="text/css" shows as
			// xml-stylesheet type="text/css".
			if (oldProcessingInstruction.getTarget().isEmpty())
				oldValue = oldProcessingInstruction.getData();
			else
				oldValue = oldProcessingInstruction.getTarget() + ' ' + oldProcessingInstruction.getData();

			final MultiLineEditDialog dialog = new MultiLineEditDialog(activeShell, CommonMessages.EditAD_Edit_Processing_Instruction, null, oldValue, new ProcessingInstructionValidator(), true);
			ProcessingInstruction newProcessingInstruction = null;

			if (dialog.open() == Window.OK)
			{
				try
				{
					newProcessingInstruction = StringProcessor.parseProcessingInstruction(dialog.getValue());
					String newValue = null;
					// The parsed result is flattened the same way so both sides compare as
					// strings; input that parses to the same target and data leaves the history
					// untouched.
					if (newProcessingInstruction.getTarget().isEmpty())
						newValue = newProcessingInstruction.getData();
					else
						newValue = newProcessingInstruction.getTarget() + ' ' + newProcessingInstruction.getData();

					if (!oldValue.equals(newValue))
						Executor.executeWithHistory(new ReplaceNode(oldProcessingInstruction, newProcessingInstruction));
				}
				catch (XMLStreamException e)
				{
					CommonActivator.logException(e);
				}
			}

		}
		else if (elm instanceof Comment)
		{
			final Comment oldComment = (Comment) elm;

			final MultiLineEditDialog dialog = new MultiLineEditDialog(activeShell, CommonMessages.EditAD_Edit_Comment, null, oldComment.getText(), new CommentValidator(), true);

			Comment newComment = null;

			if (dialog.open() == Window.OK)
			{
				try
				{
					newComment = StringProcessor.parseComment(dialog.getValue());

					// Only a change in comment text triggers a replacement; a parse failure is
					// printed.
					if (!oldComment.getText().equals(newComment.getText())) Executor.executeWithHistory(new ReplaceNode(oldComment, newComment));
				}
				catch (XMLStreamException e)
				{
					e.printStackTrace();
				}
			}

		}
		else if (elm instanceof Namespace)
		{
			Namespace oldNamespace = (Namespace) elm;
			// Prefix and URI prefill the dialog; the parsed result is compared with the old
			// namespace by toString().
			final NamespaceEditDialog dialog = new NamespaceEditDialog(activeShell, CommonMessages.EditAD_Edit_Namespace, oldNamespace.getPrefix(), oldNamespace.getUri(), new NamespaceValidator());

			Namespace newNamespace = null;
			if (dialog.open() == Window.OK)
			{
				try
				{
					newNamespace = StringProcessor.parseNamespace(dialog.getValue());
					if (!newNamespace.toString().equals(oldNamespace.toString()))
						Executor.executeWithHistory(new ReplaceNode(oldNamespace, newNamespace));
				}
				catch (final XMLStreamException e)
				{
					CommonActivator.logException(e);
				}
			}

		}
		else if (elm instanceof Attribute)
		{
			Attribute oldAttr = (Attribute) elm;

			StringBuilder sb = new StringBuilder();
			// The dialog's name field shows prefix:local, or only the local part when the prefix
			// is empty.
			String prefix = oldAttr.getName().getPrefix();
			if (prefix.length() > 0)
			{
				sb.append(prefix);
				sb.append(':');
			}
			sb.append(oldAttr.getName().getLocalPart());

			// Old and new attributes are compared as name="value" strings, built from
			// getName().toString() on both sides.
			String oldValue = oldAttr.getName().toString() + "=\"" + oldAttr.getValue() + "\"";//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$

			// Unlike AddAttribute, the validator receives the edited attribute with true as its
			// third argument, and the parent is cast to Element.
			AttributeEditDialog dialog = new AttributeEditDialog(activeShell, CommonMessages.EditAD_Edit_Attribute, sb.toString(), oldAttr.getValue(), new AttributeValidator((Element) oldAttr.getParent(),
					oldAttr, true));

			Attribute newAttr = null;

			if (dialog.open() == Window.OK)
			{
				try
				{
					// The new attribute is parsed against the old attribute's parent.
					newAttr = StringProcessor.parseAttribute(oldAttr.getParent(), dialog.getValue());
					String newValue = newAttr.getName().toString() + "=\"" + newAttr.getValue() + "\"";//$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
					if (!oldValue.equals(newValue)) Executor.executeWithHistory(new ReplaceNode(oldAttr, newAttr));
				}
				catch (final XMLStreamException e)
				{
					CommonActivator.logException(e);
				}
			}

		}
		else if (elm instanceof Text)
		{
			Text oldText = (Text) elm;
			final CharactersEditDialog dialog = new CharactersEditDialog(activeShell, CommonMessages.EditAD_Edit_Text, null, oldText.getText(), oldText.isCData(), null, true);

			if (dialog.open() == Window.OK)
			{
				String value = dialog.getValue();
				// Whitespace is flagged as in AddText: null, or blank after trim.
				final boolean isWhitespace = value == null || value.trim().length() == 0;
				boolean isCData = dialog.isCData();
				Text newText = new Text(value, isWhitespace, true, isCData);
				// A replacement is made when the CDATA flag flips or the text changes; a null
				// value with an unchanged flag leaves the node as it is.
				if (isCData != oldText.isCData() || (value != null && !value.equals(oldText.getText())))
					Executor.executeWithHistory(new ReplaceNode(oldText, newText));
			}
		}
	}
}
