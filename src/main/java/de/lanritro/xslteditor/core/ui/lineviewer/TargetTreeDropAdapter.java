package de.lanritro.xslteditor.core.ui.lineviewer;

import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.actions.AssignSchema;
import de.lanritro.xslteditor.core.actions.CopyNodes;
import de.lanritro.xslteditor.core.actions.CopyOf;
import de.lanritro.xslteditor.core.actions.ForEach;
import de.lanritro.xslteditor.core.actions.MoveNodes;
import de.lanritro.xslteditor.core.actions.ValueOf;
import de.lanritro.xslteditor.core.model.ViewAs;
import de.lanritro.xslteditor.core.model.xml.Attribute;
import de.lanritro.xslteditor.core.model.xml.Comment;
import de.lanritro.xslteditor.core.model.xml.Document;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Namespace;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xml.ProcessingInstruction;
import de.lanritro.xslteditor.core.model.xml.Text;
import de.lanritro.xslteditor.core.model.xslt.Doc;
import de.lanritro.xslteditor.core.model.xslt.EvaluableElement;
import de.lanritro.xslteditor.core.model.xslt.Stylesheet;
import de.lanritro.xslteditor.core.model.xslt.Template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.widgets.Display;

/**
 * Manages drop operations for specified Nodes
 * 
 */
public class TargetTreeDropAdapter extends ViewerDropAdapter {

	/**
	 * Shared LocalSelectionTransfer instance; drags from tree viewers arrive through it and are
	 * classified as TREE_DRAG.
	 */
	private final LocalSelectionTransfer selectionTransfer = LocalSelectionTransfer.getTransfer();
	private final FileTransfer fileTransfer = FileTransfer.getInstance();
	/**
	 * Operation after the drag detail has been applied; validation and performDrop switch on this
	 * value.
	 */
	private Operation currentOperation;
	/**
	 * Classification from the transfer types only, fixed for the whole drag after dragEnter.
	 */
	private Operation initialOperation;
	/**
	 * Null until the first dragOver; getLocation never yields null afterwards.
	 */
	private Location currentLocation;
	private final SearchableTreeViewer viewer;
	/**
	 * Set by validation and possibly moved to the next visible row by validateMove/validateCopy;
	 * the perform methods use the adjusted value.
	 */
	private Node currentTarget;
	private List<Node> currentSelection;

	/**
	 * Represents all operations which are allowed to perform
	 * 
	 */
	public static enum Operation {
		/**
		 * TREE_DRAG only classifies the initial drag; setOperationFeedback always replaces it with
		 * a concrete operation.
		 */
		UNSUPPORTED, MAP_VALUEOF, SCHEMA_ASSOCIATION, MOVE, TREE_DRAG, COPY_OF, MAP_FOREACH;
	}

	/**
	 * This constructor creates a new <code>TargetTreeDropAdapter</code>.<br>
	 * Feedback and scroll expanding are disabled and the selection feedback is enabled.
	 * 
	 */
	public TargetTreeDropAdapter(SearchableTreeViewer viewer) {
		super(viewer);
		this.viewer = viewer;
		// Insert feedback is switched on per operation in setOperationFeedback; only MOVE and
		// COPY_OF enable it.
		setFeedbackEnabled(false);
		setSelectionFeedbackEnabled(true);
		// Expanding on hover would change the visible rows that the neighbour checks in
		// validateMove rely on.
		setScrollExpandEnabled(false);
	}

	/**
	 * This method sets the current operation based on the initial operation
	 */
	@Override
	public void dragEnter(DropTargetEvent event) {
		// Feedback needs initialOperation and validation needs currentOperation, so both must be
		// set before the two calls below.
		initialOperation = determineInitialOperation(event);
		currentOperation = initialOperation;
		setOperationFeedback(event);
		doDropValidation(event);
	}

	/**
	 * Determines the drag operation based on the drag source and allows further validation depending on the initial operation
	 * 
	 * @param event
	 *            drop target event
	 * @return the initial operation
	 */
	public Operation determineInitialOperation(DropTargetEvent event) {
		// Files are looked for across all offered types first, so a drag offering both files and a
		// local selection becomes a schema association.
		for (final TransferData dataType : event.dataTypes) {
			if (fileTransfer.isSupportedType(dataType)) {
				// Fixing currentDataType here makes the drop deliver data in this transfer, e.g.
				// String[] paths for FileTransfer.
				event.currentDataType = dataType;
				return Operation.SCHEMA_ASSOCIATION;
			}
		}

		for (final TransferData dataType : event.dataTypes) {
			if (selectionTransfer.isSupportedType(dataType)) {
				event.currentDataType = dataType;
				return Operation.TREE_DRAG;
			}
		}

		return Operation.UNSUPPORTED;
	}

	/**
	 * Sets a specific feedback depending on the current operation.
	 * 
	 * @param event
	 *            SWT drop target event
	 */
	private void setOperationFeedback(DropTargetEvent event) {
		// Branch order matters: DROP_COPY wins regardless of source; a move from this viewer is
		// MOVE, from elsewhere MAP_FOREACH; a link from elsewhere is value-of, from this viewer
		// unsupported; any other detail falls back to MOVE or MAP_VALUEOF.
		if (initialOperation == Operation.TREE_DRAG) {
			if (event.detail == DND.DROP_COPY) {
				currentOperation = Operation.COPY_OF;
			} else if ((event.detail == DND.DROP_MOVE) && isSelfDrag()) {
				currentOperation = Operation.MOVE;
			} else if (event.detail == DND.DROP_MOVE) {
				currentOperation = Operation.MAP_FOREACH;
			} else if (event.detail == DND.DROP_LINK && !isSelfDrag()) {
				currentOperation = Operation.MAP_VALUEOF;
			} else if (isSelfDrag() && event.detail == DND.DROP_LINK) {
				currentOperation = Operation.UNSUPPORTED;
			} else if (isSelfDrag()) {
				currentOperation = Operation.MOVE;
			} else {
				currentOperation = Operation.MAP_VALUEOF;
			}
		}
		// UNSUPPORTED has no case and leaves the feedback flag as it was.
		switch (currentOperation) {
		case MAP_VALUEOF:
			defaultToLink(event);
			setFeedbackEnabled(false);
			break;
		case SCHEMA_ASSOCIATION:
			defaultToCopy(event);
			setFeedbackEnabled(false);
			break;
		case MOVE:
			setFeedbackEnabled(true);
			break;
		case COPY_OF:
			setFeedbackEnabled(true);
			break;
		case MAP_FOREACH:
			setFeedbackEnabled(false);
			break;
		}
	}

	/**
	 * Validates the drop target. If the validation succeeds, the event detail is set to the drop type of the current operation
	 * 
	 * @param event
	 *            drop target event
	 */
	private void doDropValidation(DropTargetEvent event) {
		// currentTarget must be refreshed before validateDrop, which reads the field and ignores
		// its target argument.
		currentTarget = (Node) determineTarget(event);

		if (validateDrop(currentTarget, event.detail, event.currentDataType)) {
			switch (currentOperation) {
			case MAP_VALUEOF:
				event.detail = DND.DROP_LINK;
				break;
			case SCHEMA_ASSOCIATION:
				event.detail = DND.DROP_COPY;
				break;
			case MOVE:
				event.detail = DND.DROP_MOVE;
				break;
			case COPY_OF:
				event.detail = DND.DROP_COPY;
				break;
			// MAP_FOREACH reports DROP_MOVE to SWT, but performDrop creates a for-each mapping and
			// moves nothing.
			case MAP_FOREACH:
				event.detail = DND.DROP_MOVE;
				break;
			default:
				event.detail = DND.DROP_NONE;
				break;
			}
		} else {
			event.detail = DND.DROP_NONE;
		}
	}

	@Override
	public void dragOperationChanged(DropTargetEvent event) {
		setOperationFeedback(event);
		doDropValidation(event);
	}

	@Override
	public void dragOver(DropTargetEvent event) {
		Node newTarget = (Node) determineTarget(event);
		Location oldLocation = currentLocation;
		currentLocation = getLocation(determineLocation(event));
		setFeedback(event);

		// Revalidate only when row or location changed; equals with a null oldLocation is false,
		// so the first dragOver always validates.
		if (newTarget != currentTarget || !currentLocation.equals(oldLocation)) {
			currentTarget = newTarget;
			doDropValidation(event);
		}
	}

	/**
	 * Sets a special feedback.
	 * 
	 * @param event
	 *            drop target event
	 */
	private void setFeedback(DropTargetEvent event) {
		if (getFeedbackEnabled()) {
			switch (currentLocation) {
			case BEFORE:
				event.feedback = DND.FEEDBACK_INSERT_BEFORE;
				break;
			case AFTER:
				event.feedback = DND.FEEDBACK_INSERT_AFTER;
				break;
			default:
				event.feedback = DND.FEEDBACK_SELECT;
				break;
			}
		}

		// Scroll feedback is always added, even when insert feedback is disabled.
		event.feedback |= DND.FEEDBACK_SCROLL;
	}

	@Override
	public void dropAccept(DropTargetEvent event) {
		// Last check before the drop; uses currentTarget from the most recent validation, not the
		// target passed in.
		if (!validateDrop(determineTarget(event), event.detail, event.currentDataType)) {
			event.detail = DND.DROP_NONE;
		}
	}

	private void defaultToCopy(DropTargetEvent event) {
		// Resolves DROP_DEFAULT to copy if the source permits it, otherwise refuses the drop.
		if (event.detail == DND.DROP_DEFAULT) {
			if ((event.operations & DND.DROP_COPY) != 0) {
				event.detail = DND.DROP_COPY;
			} else {
				event.detail = DND.DROP_NONE;
			}
		}
	}

	private void defaultToLink(DropTargetEvent event) {
		// Resolves DROP_DEFAULT to link if the source permits it, otherwise refuses the drop.
		if (event.detail == DND.DROP_DEFAULT) {
			if ((event.operations & DND.DROP_LINK) != 0) {
				event.detail = DND.DROP_LINK;
			} else {
				event.detail = DND.DROP_NONE;
			}
		}
	}

	/**
	 * Validates the drop of this operation.
	 */
	@Override
	public boolean validateDrop(Object target, int operation, TransferData transferType) {

		// Reloaded on every validation so the checks below see the viewer's current selection.
		initSelection();
		// A schema file may be dropped without a target row, e.g. on empty space.
		if (currentTarget == null && currentOperation != Operation.SCHEMA_ASSOCIATION) {
			return false;
		}

		switch (currentOperation) {
		case MAP_VALUEOF:
			return validateMapping();
		case SCHEMA_ASSOCIATION:
			return true;
		case MAP_FOREACH:
			return validateMapping();
		case MOVE:
			return validateMove();
		case COPY_OF:
			return validateCopyOrCopyOf();
		default:
			return false;
		}
	}

	/**
	 * Validate the move operation
	 * 
	 * @return true if the drop operation is valid, else false
	 */
	private boolean validateMove() {
		// An empty selection is rejected here because selectionContainsOnly returns true for an
		// empty list.
		if (currentTarget == null || getSelection().isEmpty()) {
			return false;
		}

		// don't allow drop on dragged object
		if (getSelection().contains(currentTarget)) {
			return false;
		}

		// don't allow drop of a node on its own parent
		if (currentLocation == Location.ON) {
			for (Node n : getSelection()) {
				if (currentTarget.equals(n.getParent())) {
					return false;
				}
			}
		}

		// don't allow drop of ancestor on a descendant
		for (Node nodeToDrop : getSelection()) {
			if (nodeToDrop.isAncestorOf(currentTarget)) {
				return false;
			}
		}

		if (selectionContainsOnly(getSelection(), Attribute.class)) {
			if (currentTarget instanceof Attribute) {
				// Assumes an attribute's parent is an Element.
				if (containsIntAttrOfTarget((Element) currentTarget.getParent(), getSelection())) {
					return false;
				}

				// allow drop after an attribute if the next node is a non-selected attribute
				if (currentLocation == Location.AFTER) {
					Node nextNode = viewer.getNextVisible(currentTarget);
					// nodeIs is false for null, so dropping after the last visible row is allowed.
					if (nodeIs(nextNode, Attribute.class)) {
						return !getSelection().contains(nextNode);
					}
					return true;
				}

				// allow drop before an attribute if the previous node is a non-selected attribute
				if (currentLocation == Location.BEFORE) {
					Node prevNode = viewer.getPreviousVisible(currentTarget);
					if (nodeIs(prevNode, Attribute.class)) {
						return !getSelection().contains(prevNode);
					}
					return true;
				}
			} else if (currentTarget instanceof Element) {
				// don't allow drag of internal attributes on the target (e.g. select)
				if (currentLocation == Location.ON) {
					return !containsIntAttrOfTarget((Element) currentTarget, getSelection());
				}
				// allow drop after an element if it has expanded children
				else if (currentLocation == Location.AFTER && hasExpandedChildren(currentTarget)) {
					// After an expanded element the drop lands before its first visible child, so
					// it is re-checked as BEFORE that row. This changes currentTarget and
					// currentLocation for performMove; BEFORE never recurses again, and a null
					// next row fails the first check.
					currentLocation = Location.BEFORE;
					currentTarget = viewer.getNextVisible(currentTarget);
					return validateMove();
				}
			}

		} else if (selectionContainsOnly(getSelection(), Namespace.class)) {
			if (currentTarget instanceof Namespace) {

				// allow drop after an namesapce if the next node is a non-selected namespace
				if (currentLocation == Location.AFTER) {
					Node nextNode = viewer.getNextVisible(currentTarget);
					if (nodeIs(nextNode, Namespace.class)) {
						return !getSelection().contains(nextNode);
					}
					return true;
				}

				// allow drop before an namespace if the previous node is a non-selected namespace
				if (currentLocation == Location.BEFORE) {
					Node prevNode = viewer.getPreviousVisible(currentTarget);
					if (nodeIs(prevNode, Namespace.class)) {
						return !getSelection().contains(prevNode);
					}
					return true;
				}
			} else if (currentTarget instanceof Element) {
				// allow drop of namespace on an element
				if (currentLocation == Location.ON) {
					return true;
				}
				// allow drop after an element if it has expanded children
				else if (currentLocation == Location.AFTER && hasExpandedChildren(currentTarget)) {
					currentLocation = Location.BEFORE;
					currentTarget = viewer.getNextVisible(currentTarget);
					return validateMove();
				}
			}

		} else if (selectionContainsOnly(getSelection(), Attribute.class, Namespace.class)) {
			// don't allow (re)drop namespaces and attribute of the owner element on the element
			if (currentTarget instanceof Element) {
				if (currentLocation == Location.ON) {
					return !containsIntAttrOfTarget((Element) currentTarget, getSelection());
				}
			}

		} else if (nodeIs(currentTarget, Stylesheet.class)) {
			// ProcessingInstruction or Comment may be dropped on, after or before the stylesheet
			if (selectionContainsOnly(getSelection(), ProcessingInstruction.class, Comment.class)) {
				if (currentLocation == Location.AFTER) {
					if (hasExpandedChildren(currentTarget)) {
						currentLocation = Location.BEFORE;
						currentTarget = viewer.getNextVisible(currentTarget);
						return validateMove();
					} else {
						// Dropping directly beside a node that is itself being moved is refused.
						return !getSelection().contains(viewer.getNextVisible(currentTarget));
					}
				} else if (currentLocation == Location.BEFORE) {
					return !getSelection().contains(viewer.getPreviousVisible(currentTarget));
				} else {
					// drop on stylesheet
					return true;
				}
				// don't allow drop of attributes or namespaces on the stylesheet
			} else if (selectionContains(getSelection(), Attribute.class, Namespace.class)) {
				return false;
			} else {
				// allow only drop on stylesheet
				if (currentLocation == Location.ON) {
					return true;
				} else {
					return false;
				}
			}

		} else if (nodeIs(currentTarget, Text.class, ProcessingInstruction.class, Comment.class)) {
			if (selectionContainsOnly(getSelection(), ProcessingInstruction.class, Comment.class)) {
				if (currentLocation == Location.AFTER) {
					return !getSelection().contains(viewer.getNextVisible(currentTarget));
				} else if (currentLocation == Location.BEFORE) {
					return !getSelection().contains(viewer.getPreviousVisible(currentTarget));
				}
			} else {
				// don't allow drop of namespace and attribute on non-element
				// don't allow drop of other types (except ProcessingInstruction and Comment) on doc-element
				if (selectionContains(getSelection(), Attribute.class, Namespace.class) || nodeIs(currentTarget.getParent(), Doc.class)) {
					return false;
				} else if (currentLocation == Location.AFTER) {
					return !getSelection().contains(viewer.getNextVisible(currentTarget));
				} else if (currentLocation == Location.BEFORE) {
					return !getSelection().contains(viewer.getPreviousVisible(currentTarget));
				}
			}

		} else if (currentTarget instanceof Element) {
			if (!selectionContains(getSelection(), Attribute.class, Namespace.class)) {
				if (currentLocation == Location.AFTER) {
					// allow drop after an element if it has expanded children
					if (hasExpandedChildren(currentTarget)) {
						currentLocation = Location.BEFORE;
						currentTarget = viewer.getNextVisible(currentTarget);
						return validateMove();
					} else {
						return !getSelection().contains(viewer.getNextVisible(currentTarget));
					}
				} else if (currentLocation == Location.BEFORE) {
					return !getSelection().contains(viewer.getPreviousVisible(currentTarget));
				} else if (currentLocation == Location.ON) {
					return true;
				}
			}
		}
		// Any combination not accepted above, including ON for Text, ProcessingInstruction or
		// Comment targets, is refused.
		return false;
	}

	/**
	 * Validate the copy operation
	 * 
	 * @return true if the drop operation is valid, else false
	 */
	private boolean validateCopy() {
		// Unlike validateMove, neighbours that are part of the selection are not rejected, since
		// copying next to the original adds nodes.
		if (currentTarget == null || getSelection().isEmpty()) {
			return false;
		}

		if (selectionContainsOnly(getSelection(), Attribute.class)) {
			if (currentTarget instanceof Attribute) {
				// An attribute row accepts copies only before or after it, and only if none is an
				// internal attribute of its owner.
				if (!containsIntAttrOfTarget((Element) currentTarget.getParent(), getSelection()) && currentLocation != Location.ON) {
					return true;
				}
			} else if (currentTarget instanceof Element) {
				// don't allow drag of internal attributes on the target (e.g. select)
				if (currentLocation == Location.ON) {
					return !containsIntAttrOfTarget((Element) currentTarget, getSelection());
				}
				// allow drop after an element if it has expanded children
				else if (currentLocation == Location.AFTER && hasExpandedChildren(currentTarget)) {
					currentLocation = Location.BEFORE;
					currentTarget = viewer.getNextVisible(currentTarget);
					return validateCopy();
				}
			}

		} else if (selectionContainsOnly(getSelection(), Namespace.class)) {
			if (currentTarget instanceof Namespace) {
				if (currentLocation != Location.ON) {
					return true;
				}
			} else if (currentTarget instanceof Element) {
				// allow drop of namespace on an element
				if (currentLocation == Location.ON) {
					return true;
				}
				// allow drop after an element if it has expanded children
				else if (currentLocation == Location.AFTER && hasExpandedChildren(currentTarget)) {
					currentLocation = Location.BEFORE;
					currentTarget = viewer.getNextVisible(currentTarget);
					return validateCopy();
				}
			}

		} else if (selectionContainsOnly(getSelection(), Attribute.class, Namespace.class)) {
			if (currentTarget instanceof Element) {
				// don't allow copy namespaces and attribute of the owner element on the element
				if (currentLocation == Location.ON) {
					return !containsIntAttrOfTarget((Element) currentTarget, getSelection());
				}
			}

		} else if (nodeIs(currentTarget, Stylesheet.class)) {
			// ProcessingInstruction or Comment may be copied on, after or before the stylesheet
			if (selectionContainsOnly(getSelection(), ProcessingInstruction.class, Comment.class)) {
				if (currentLocation == Location.AFTER && hasExpandedChildren(currentTarget)) {
					currentLocation = Location.BEFORE;
					currentTarget = viewer.getNextVisible(currentTarget);
					return validateCopy();
				} else {
					return true;
				}
				// don't allow drop of attributes or namespaces on the stylesheet
			} else if (selectionContains(getSelection(), Attribute.class, Namespace.class)) {
				return false;
			} else {
				// allow only drop on stylesheet
				if (currentLocation == Location.ON) {
					return true;
				} else {
					return false;
				}
			}

		} else if (nodeIs(currentTarget, Text.class, ProcessingInstruction.class, Comment.class)) {
			// Comments and processing instructions may be placed beside these nodes even next to
			// the doc-element.
			if (selectionContainsOnly(getSelection(), ProcessingInstruction.class, Comment.class) && currentLocation != Location.ON) {
				return true;
			}
			// allow copy of text before or after these nodes outside the doc-element
			if (selectionContains(getSelection(), Text.class) && !nodeIs(currentTarget.getParent(), Doc.class)
					&& currentLocation != Location.ON && !selectionContains(getSelection(), Attribute.class, Namespace.class)) {
				return true;
			}
			// don't allow paste of namespace and attribute on non-element
			// don't allow paste of other types (except Text, ProcessingInstruction, Comment) on doc-element
			if (selectionContains(getSelection(), Attribute.class, Namespace.class) || nodeIs(currentTarget.getParent(), Doc.class)) {
				return false;
			} else if (currentLocation != Location.ON) {
				return true;
			}

		} else if (currentTarget instanceof Element) {
			if (!selectionContains(getSelection(), Attribute.class, Namespace.class)) {
				if (currentLocation == Location.AFTER) {
					// allow drop after an element if it has expanded children
					if (hasExpandedChildren(currentTarget)) {
						currentLocation = Location.BEFORE;
						currentTarget = viewer.getNextVisible(currentTarget);
						return validateCopy();
					} else {
						return true;
					}
				} else {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Validate the copyOf operation
	 * 
	 * @return true if the drop operation is valid, else false
	 */
	private boolean validateCopyOrCopyOf() {
		// Foreign drags are checked only against the target; the selection check applies only to
		// drags within this viewer.
		if (currentTarget == null) {
			return false;
		}

		if (!isSelfDrag()) {
			if (!isInEvaluableContext(currentTarget)) {
				return false;
			}

			if (currentLocation == Location.ON) {
				// Nodes can only become children of an Element.
				return (currentTarget instanceof Element);
			} else if (currentLocation == Location.AFTER) {
				// After the last visible row is always allowed.
				if (viewer.getNextVisible(currentTarget) == null) {
					return true;
				}
				// Not after a template, and not where the next row is an attribute or namespace,
				// since the copy would land among them.
				if (isAttributeOrNamespace(viewer.getNextVisible(currentTarget)) || isTemplate(currentTarget)) {
					return false;
				}
			} else {
				if (isAttributeOrNamespace(currentTarget) || isTemplate(currentTarget)) {
					return false;
				}
			}
			return true;
		} else {
			return validateCopy();
		}
	}

	/**
	 * Validate the mapping operation
	 * 
	 * @return true if the drop operation is valid, else false
	 */
	private boolean validateMapping() {
		if (currentTarget == null) {
			return false;
		}

		if (!isInEvaluableContext(currentTarget)) {
			return false;
		}

		// value-of and for-each can only be inserted into an Attribute or Element.
		if ((currentTarget instanceof Attribute || currentTarget instanceof Element)) {
			return true;
		}
		return false;
	}

	/**
	 * Performs the drop operation
	 * 
	 * @param data
	 *            TreeSelection
	 */
	@Override
	public boolean performDrop(Object data) {
		switch (currentOperation) {
		case MAP_VALUEOF:
			return performMapping(data, Operation.MAP_VALUEOF);
		case SCHEMA_ASSOCIATION:
			return performSchemaAssociation(data);
		case MAP_FOREACH:
			return performMapping(data, Operation.MAP_FOREACH);
		case MOVE:
			return performMove(data);
		case COPY_OF:
			return performCopyOf(data);
		}
		return false;
	}

	private boolean performMapping(Object data, Operation operation) {
		// Only the first dragged node is used as mapping source.
		Node source = (Node) ((TreeSelection) data).getFirstElement();
		Node target = currentTarget;

		// Mapping needs a source from another document; a drag within one document is refused.
		if (source.getOwnerDocument() == target.getOwnerDocument()) {
			return false;
		}

		if (operation == Operation.MAP_FOREACH) {
			// Posted with asyncExec so the action runs after the drag event completes;
			// Display.getCurrent is only non-null on the UI thread.
			Display.getCurrent().asyncExec(new ForEach(target, source));
		} else {
			Display.getCurrent().asyncExec(new ValueOf(target, source));
		}

		// Selects the target so the new mapping is shown.
		getViewer().setSelection(new StructuredSelection(target));
		return true;
	}

	/**
	 * Performs a schema association
	 * 
	 * @param data
	 *            schemaDefinitionPath to associate with the document
	 * @return true if an association was executed
	 */
	public boolean performSchemaAssociation(Object data) {

		// FileTransfer data is an array of paths; only the first is assigned.
		String[] sourceFiles = (String[]) data;

		if (AssignSchema.isSupportedSchemaDefinition(sourceFiles)) {
			Document doc = (Document) getViewer().getInput();
			Display.getCurrent().asyncExec(new AssignSchema(doc, sourceFiles[0]));
			return true;
		}
		return false;
	}

	/**
	 * Performs a node move in an document
	 * 
	 * @param data
	 *            TreeSelection
	 * @return true if the drop operation was successfully performed
	 */
	private boolean performMove(Object data) {
		// Uses currentTarget and currentLocation as possibly adjusted by validateMove.
		Display.getCurrent().asyncExec(new MoveNodes(currentTarget, data, currentLocation));
		return true;
	}

	/**
	 * Performs a node copy in the own or another document
	 * 
	 * @param data
	 *            TreeSelection
	 * @return true if the drop operation was successfully performed
	 */
	private boolean performCopyOf(Object data) {
		Node source = (Node) ((TreeSelection) data).getFirstElement();
		Node target = currentTarget;
		// Within one document the whole selection is copied; from another document only the first
		// node.
		if (source.getOwnerDocument() == target.getOwnerDocument()) {
			Display.getCurrent().asyncExec(new CopyNodes(target, data, currentLocation));
		} else {
			Display.getCurrent().asyncExec(new CopyOf(target, source, currentLocation));
		}

		return true;
	}

	private void initSelection() {
		Object[] treeSel = ((TreeSelection) viewer.getSelection()).toArray();
		// Every selected element must be a Node, or Arrays.copyOf throws ArrayStoreException.
		currentSelection = ViewAs.independentBranchRoots(Arrays.copyOf(treeSel, treeSel.length, Node[].class));
	}

	private List<Node> getSelection() {
		return currentSelection;
	}

	private Location getLocation(int location) {
		switch (location) {
		case LOCATION_BEFORE:
			return Location.BEFORE;
		case LOCATION_AFTER:
			return Location.AFTER;
		case LOCATION_ON:
			return Location.ON;
		default:
			// Any other value, such as LOCATION_NONE, counts as ON.
			return Location.ON;
		}
	}

	private boolean selectionContains(List<Node> nodes, Class<?>... classes) {
		for (Node n : nodes) {
			for (Class<?> c : classes) {
				// Exact class match; subclasses do not count.
				if (n.getClass().equals(c)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when every node has one of the exact classes, and also for an empty list. Example:
	 * Attribute and Comment against Attribute leaves Comment, so false.
	 */
	private boolean selectionContainsOnly(List<Node> nodes, Class<?>... classes) {
		ArrayList<Node> newNodes = new ArrayList<Node>(nodes);
		for (Node n : nodes) {
			for (Class<?> c : classes) {
				if (n.getClass().equals(c)) {
					newNodes.remove(n); // remove the matching node from the list
				}
			}
		}
		return newNodes.isEmpty();
	}

	private boolean containsIntAttrOfTarget(Element target, List<Node> nodes) {
		boolean result = false;

		for (Node n : nodes) {
			if (n instanceof Attribute && target.isInternalAttribute((Attribute) n)) {
				result = true;
				break;
			}
		}
		return result;
	}

	private boolean nodeIs(Node n, Class<?>... classes) {
		// the neighbour of the first or last visible node is null
		if (n == null) {
			return false;
		}
		for (Class<?> c : classes) {
			if (n.getClass().equals(c)) {
				return true;
			}
		}
		return false;
	}

	private boolean isSelfDrag() {
		return viewer.isDragging();
	}

	private boolean isInEvaluableContext(Object target) {
		// A target qualifies if it has an XPath parent or is an EvaluableElement itself.
		if (XPathContentProvider.getParent((Node) target) == null && !(target instanceof EvaluableElement)) {
			return false;
		}
		return true;
	}

	private boolean hasExpandedChildren(Node target) {
		// True only for a row that is expanded and has at least one child item.
		if (viewer.find(target).getExpanded() && viewer.find(target).getItemCount() > 0) {
			return true;
		}
		return false;
	}

	private boolean isTemplate(Node node) {
		return nodeIs(node, Template.class);
	}

	private boolean isAttributeOrNamespace(Node node) {
		return nodeIs(node, Attribute.class, Namespace.class);
	}
}
