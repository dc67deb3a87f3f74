/*
 * Shows an XSLT mapping as three side-by-side panes in a sash: a source-structure tree, a Draw2d
 * canvas in the middle, and a stylesheet tree, with a polyline drawn from a source item to a
 * target item for each node an evaluable stylesheet element currently selects. Model change events
 * arrive through xpathChanged and structureChanged. These re-evaluate templates, rebuild
 * Connection objects per evaluable element, and hand them to addLine and removeLine. Those two
 * methods keep connectionMap, lineMap, lines, sourceMap, targetMap and evalTree consistent with
 * each other. Several connections share one Line when they resolve to the same pair of visible
 * items, as happens after a collapse. Expand, collapse, scroll and resize events re-point or shift
 * the lines, and full repaints are batched through scheduleRepaint on the display thread.
 */
package de.lanritro.xslteditor.core.ui.lineviewer;

import de.lanritro.common.CommonActivator;
import de.lanritro.common.document.IDocument;
import de.lanritro.common.lang.CommonMessages;
import de.lanritro.common.viewer.IGraphicalViewer;
import de.lanritro.xslteditor.core.TreeUtils;
import de.lanritro.xslteditor.core.XPathMarker;
import de.lanritro.xslteditor.core.actions.contextmenu.AssignSchemaMenu;
import de.lanritro.xslteditor.core.actions.contextmenu.Constants;
import de.lanritro.xslteditor.core.actions.keyactions.popupmenu.EditAD;
import de.lanritro.xslteditor.core.actions.keyactions.popupmenu.RenameAD;
import de.lanritro.xslteditor.core.event.ViewListener;
import de.lanritro.xslteditor.core.model.ViewAs;
import de.lanritro.xslteditor.core.model.xml.Document;
import de.lanritro.xslteditor.core.model.xml.Element;
import de.lanritro.xslteditor.core.model.xml.Node;
import de.lanritro.xslteditor.core.model.xslt.CopyOf;
import de.lanritro.xslteditor.core.model.xslt.Doc;
import de.lanritro.xslteditor.core.model.xslt.EvaluableElement;
import de.lanritro.xslteditor.core.model.xslt.EvaluationContext;
import de.lanritro.xslteditor.core.model.xslt.ForEach;
import de.lanritro.xslteditor.core.model.xslt.If;
import de.lanritro.xslteditor.core.model.xslt.Stylesheet;
import de.lanritro.xslteditor.core.model.xslt.Template;
import de.lanritro.xslteditor.core.model.xslt.ValueOf;
import de.lanritro.xslteditor.core.model.xslt.When;
import de.lanritro.xslteditor.core.model.xslt.XSLTDocument;
import de.lanritro.xslteditor.core.ui.AntialiasedFigure;
import de.lanritro.xslteditor.core.ui.Colors;
import de.lanritro.xslteditor.core.ui.dialog.FindDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.Polyline;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 *
 *         LineViewer shows a mapping on multiple linked JFace TreeViewer's. It
 *         shows the source structure on the left side and the target structure
 *         on the right side. The middle section is reserved for drawing the
 *         lines between items of the trees.
 *
 */
@SuppressWarnings("restriction")
public class LineViewer implements IGraphicalViewer, ViewListener, ISelectionProvider, TraverseListener{
	
	/**
	 * Offset returned by the source label provider's getToolTipShift, placing source-tree tooltips
	 * 14 pixels right of and 5 pixels below the pointer.
	 */
	public static final Point SHIFT_TOOLTIP_POINT = new Point(14, 5);
	private Canvas canvas;
	/**
	 * Root Draw2d figure of the middle canvas; every drawn Line is added to and removed from it,
	 * and setRedraw(false) hides it.
	 */
	final IFigure figure = new AntialiasedFigure();
	/**
	 * Stylesheet model shown in the target tree; setInput replaces it with the document's Doc.
	 */
	public Doc xsltDoc = Doc.createEmptyDoc();
	/**
	 * Source-structure model shown in the left tree; setInput keeps this same object and only
	 * changes its URL and schema locator.
	 */
	public Document sourceDoc = new Document();
	/**
	 * Editor document given to setInput; its resource, when not null, receives error and warning
	 * markers. xpathChanged and structureChanged dereference it, so setInput must run before model
	 * events arrive.
	 */
	public XSLTDocument sourceDocument;
	/**
	 * Connection whose line is drawn at width 3; null when nothing is highlighted.
	 */
	public Connection selectedCon;
	public SearchableTreeViewer sourceViewer, targetViewer;
	public XSLTContentProvider xsltProvider = new XSLTContentProvider();
	/**
	 * True while a repaintMiddle runnable is queued, so scheduleRepaint posts at most one at a
	 * time.
	 */
	private boolean isRepaintPending = false;
	/**
	 * Used by the target tree's MouseUp listener, which takes the icon to span ICON_WIDTH pixels
	 * starting TREE_INDENT_X pixels left of the first root item's text.
	 */
	public static final int ICON_WIDTH = 16;
	public static final int TREE_INDENT_X = 44;
	public SelectionHistory selectionHistory;
	/**
	 * Set while redraw is off; repaintMiddle then queues itself again instead of recomputing line
	 * positions.
	 */
	private boolean isDirty = false;
	/**
	 * Connections per target evaluable element, one for each node in its current node list up to
	 * the first Document node.
	 */
	public HashMap<EvaluableElement, List<Connection>> connectionMap = new HashMap<EvaluableElement, List<Connection>>();
	/**
	 * Lines ending at each source or target tree item. An item's entry is removed once its list
	 * empties, so containsKey means the item has at least one line.
	 */
	public final HashMap<TreeItem, List<Line>> sourceMap = new HashMap<TreeItem, List<Line>>();
	public final HashMap<TreeItem, List<Line>> targetMap = new HashMap<TreeItem, List<Line>>();
	/**
	 * Connections sharing each drawn line; a line stays in the figure only while this list is
	 * non-empty.
	 */
	public HashMap<Line, List<Connection>> lineMap = new HashMap<Line, List<Connection>>();
	/**
	 * Canonical instance of each drawn line, keyed by itself. Line equality compares only the two
	 * tree items, so a freshly built probe Line can find the one already drawn.
	 */
	final HashMap<Line, Line> lines = new HashMap<Line, Line>();
	/**
	 * Evaluable children recorded per parent at the last refreshConnections; used to tear down old
	 * connections and to walk a subtree on target expand and collapse.
	 */
	public final HashMap<EvaluableElement, List<EvaluableElement>> evalTree = new HashMap<EvaluableElement, List<EvaluableElement>>();
	/**
	 * While true, both decorators return only the bare 'f' postfix; see forceUpdate(Object,
	 * Object).
	 */
	boolean forceUpdate = false;
	private boolean editable;

	/**
	 * @wbp.parser.entryPoint
	 */
	public LineViewer(Composite parent) {
		
		// Children are added to the sash in creation order, so the weights below give source 35,
		// canvas 25 and target 40 parts of the width.
		final SashForm sashForm = new SashForm(parent, SWT.HORIZONTAL | SWT.SMOOTH);
		sashForm.setSashWidth(1);
		createSourceTreeControl(sashForm);
		createLineViewerControl(sashForm);
		createTargetTreeControl(sashForm);

		CommonActivator.helpSystem.setHelp(sashForm, "de.lanritro.xe.help.help_XSLTEditor");
		sashForm.setWeights(new int[] { 35, 25, 40 });
		// Paint listeners and decorators need both viewers, so they are set up only after all
		// three controls exist.
		addPaintListeners();
		setDecorators(sourceViewer, targetViewer);
		
	}
	
	/**
	 * Detaches every drawn line from the figure, drops the highlight and empties all bookkeeping
	 * maps; used when a new input is set and when no template is left.
	 */
	private void clearAll() {
		isDirty = false;
		selectedCon = null;
		for (final Line line : lines.keySet()) {
			figure.remove(line);
		}
		connectionMap.clear();
		sourceMap.clear();
		targetMap.clear();
		lineMap.clear();
		lines.clear();
		evalTree.clear();
	}

	/**
	 *
	 * @param parent
	 *            Parent component
	 */
	@SuppressWarnings("unchecked")
	public void createSourceTree(Composite parent) {
		// Builds the left tree, wires selection, expand and collapse handling, and sets sourceDoc
		// as its input.
		final Tree tree = new Tree(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		tree.addTraverseListener(this);
		tree.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// Highlights the first connection whose source is exactly this item's node. An
				// item whose lines all stand for collapsed descendants has no such connection, so
				// nothing is highlighted.
				final TreeItem item = (TreeItem) e.item;
				if (sourceMap.containsKey(item)) {						
					final Node source = (Node) item.getData();
					final List<Line> l = sourceMap.get(item);
					for (final Line line : l) {
						for (final Connection c : lineMap.get(line)) {
							if (c.source.equals(source)) {
								setSelectedConnection(c, targetViewer, source, false);
								return;
							}
						}
					}
				}
				// Reached only when no connection was highlighted above, because a match returns
				// early.
				FindDialog.getInstance().setSearchInTarget(false);
			}
		});
		tree.addTreeListener(new TreeListener() {
			
			public void treeExpanded(final TreeEvent e) {
				// Deferred to the display queue, so the expansion has been applied before items
				// are looked up again.
				Display.getCurrent().asyncExec(new Runnable() {				
					public void run() {
						if (sourceMap != null) {
							if (e != null) {
								// Every affected connection is removed before any is re-resolved.
								// Otherwise findLine could reuse a line that a not-yet-removed
								// connection still holds, and the two would merge.
								final List<Connection> connectionsToUpdate = new LinkedList<Connection>();
								final List<TreeItem> linesUnder = new LinkedList<TreeItem>();
								linesUnder.add((TreeItem) e.item);
								findAllLinesUnder((TreeItem) e.item, linesUnder);
								for (final TreeItem ti : linesUnder) {
									final List<Line> sourceLines = sourceMap.get(ti);
									if (sourceLines != null) {
										for (final Line line : sourceLines) {
											connectionsToUpdate.addAll(lineMap.get(line));
										}
									}
								}
								// Redraw stays off during the rebuild; setRedraw(true) followed by
								// scheduleRepaint then recomputes every line position.
								setRedraw(false);
								for (final Connection c : connectionsToUpdate) {
									removeLine(c);
								}
								for (final Connection c : connectionsToUpdate) {
									c.findLine();
									addLine(c);
								}
								setRedraw(true);
								scheduleRepaint();
							}
						}
					}
				});
			}
			
			// Depth-first walk that appends each descendant present in sourceMap. It recurses into
			// every item with children, collapsed ones included, and returns the list it was
			// given.
			List<TreeItem> findAllLinesUnder(final TreeItem item, final List<TreeItem> list) {
				for (final TreeItem ti : item.getItems()) {
					if (sourceMap.containsKey(ti)) {
						list.add(ti);
					}
					if (ti.getItemCount() > 0) {
						findAllLinesUnder(ti, list);
					}
				}
				return list;
			}
			
			@Override
			public void treeCollapsed(final TreeEvent e) {
				final List<Connection> connectionsToUpdate = new LinkedList<Connection>();
				final List<TreeItem> linesUnder = new LinkedList<TreeItem>();
				// Only descendants are collected, now: Collapse All disposes them right after this
				// event. Their lines are re-pointed to the collapsed item, and equal lines merge
				// through findLine.
				findAllLinesUnder((TreeItem) e.item, linesUnder);
				for (final TreeItem ti : linesUnder) {
					final List<Line> sourceLines = sourceMap.get(ti);
					if (sourceLines != null) {
						for (final Line line : sourceLines) {
							connectionsToUpdate.addAll(lineMap.get(line));
						}
					}
				}
				// Connections are gathered now, while the descendant items still exist, but are
				// re-resolved later on the display queue. Each is removed and re-added in turn;
				// when two resolve to the same collapsed item pair, the second joins the first's
				// line and addLine gives it the alias color.
				Display.getCurrent().asyncExec(new Runnable() {				
					@Override
					public void run() {
						setRedraw(false);
						for (final Connection c : connectionsToUpdate) {
							removeLine(c);
							c.findLine();
							addLine(c);
						}
						setRedraw(true);
						scheduleRepaint();
					}
				});	
			}
		});
		sourceViewer = new SearchableTreeViewer(tree);
		sourceViewer.getControl().setLayoutData(createViewerLayout());
		final XSLTContentProvider sourceProvider = new XSLTContentProvider();
		// Source model changes reach this viewer's ViewListener methods through this registration.
		sourceProvider.notification.addModelChangeListener(this);
		sourceViewer.setContentProvider(sourceProvider);
		sourceViewer.setLabelProvider(new SourceTreeLabelProvider() {
			@Override
			public Point getToolTipShift(Object object) {
			    return SHIFT_TOOLTIP_POINT;
			}
		});
		// The same sourceDoc instance stays the input for the viewer's lifetime.
		sourceViewer.setInput(sourceDoc);
		final ContextMenuSourceSchema sourceContextMenu = new ContextMenuSourceSchema();
		sourceContextMenu.create(sourceViewer);
		ColumnViewerToolTipSupport.enableFor(sourceViewer);
	}

	public void createSourceTreeControl(Composite parent) {
		createSourceTree(parent);
		// Drags carry the local selection only; drops also accept files.
		sourceViewer.addDragSupport(DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK, new Transfer[] { LocalSelectionTransfer.getTransfer() }, new TreeDragAdapter(sourceViewer));
		sourceViewer.addDropSupport(DND.DROP_DEFAULT | DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK, new Transfer[] { LocalSelectionTransfer.getTransfer(),FileTransfer.getInstance() },
									new SourceTreeDropAdapter(sourceViewer));
	}

	/**
	 *
	 * @param parent
	 *            Parent component. Creates the canvas in which the lines
	 *            are drawn.
	 */
	public void createLineViewerControl(Composite parent) {
		// Double buffering keeps the canvas from flickering while many lines are re-laid out.
		canvas = new Canvas(parent, SWT.DOUBLE_BUFFERED);
		// A resize changes the figure width, which Line.update uses as the x of each line end, so
		// all lines are recomputed.
		canvas.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				scheduleRepaint();
			}
		});

		final LightweightSystem system = new LightweightSystem(canvas);
		system.setContents(figure);
		
		// A press on the background figure clears the highlighted connection.
		figure.addMouseListener(new MouseListener() {
			@Override
			public void mouseDoubleClicked(MouseEvent event) {
	
			}
			@Override
			public void mousePressed(MouseEvent event) {
				setSelectedConnection(null);
			}
			@Override
			public void mouseReleased(MouseEvent event) {
				
			}
		});
		
		canvas.setBackground(ColorConstants.white);
		canvas.setLayoutData(createViewerLayout());
		LineViewerContextMenu.create(canvas.getAccessible().getControl());
	}

	/**
	 * Builds the right tree for the stylesheet model, with selection, expand and collapse handling
	 * and mouse shortcuts for the edit actions.
	 */
	public void createTargetTree(Composite parent) {
		final Tree tree = new Tree(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		tree.addTraverseListener(this);
		tree.addSelectionListener(new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				// With more than one item selected, the selection is widened to also cover the
				// visible descendants of each selected item.
				if(getTreeSelection().length > 1 ){
					expandSelectionToVisibleChildren(getTreeSelection());
				}
				// Highlights the first connection whose target is this item's node; a match
				// returns before the find dialog is switched to the target tree.
				final TreeItem item = (TreeItem) e.item;
				if (targetMap.containsKey(item)) {
						final Node target = (Node) item.getData();
						final List<Line> l = targetMap.get(item);
						for (final Line line : l) {
							for (final Connection c : lineMap.get(line)) {
								if (target.equals(c.target)) {
									setSelectedConnection(c, sourceViewer, target, false);
									return;
								}
							}
						}
					}
				FindDialog.getInstance().setSearchInTarget(true);
			}
		});
		
		targetViewer = new SearchableTreeViewer(tree);
		targetViewer.getControl().setLayoutData(createViewerLayout());
		selectionHistory = new SelectionHistory(targetViewer);
		// Stylesheet model changes reach xpathChanged and structureChanged through this
		// registration.
		xsltProvider.notification.addModelChangeListener(this);
		targetViewer.setContentProvider(xsltProvider);
		targetViewer.setLabelProvider(new XSLTLabelProvider());
		targetViewer.setInput(xsltDoc);
		final ContextMenuTargetSchema targetContextMenu = new ContextMenuTargetSchema();
		targetContextMenu.create(targetViewer);
		ColumnViewerToolTipSupport.enableFor(targetViewer);
		tree.addTreeListener(new TreeListener() {
			
			public void treeExpanded(final TreeEvent e) {
				// Deferred like the source-side handler. The selection widening is repeated here
				// so that newly shown children of selected items join the selection.
				Display.getCurrent().asyncExec(new Runnable() {				
					
					public void run() {
						if(getTreeSelection().length > 1 ){
							expandSelectionToVisibleChildren(getTreeSelection());
						}
						final List<Connection> connectionsToUpdate = findConnToUpdate((TreeItem) e.item);
						setRedraw(false);
						for (final Connection c : connectionsToUpdate) {
							removeLine(c);
						}
						for (final Connection c : connectionsToUpdate) {
							c.findLine();
							addLine(c);
						}
						setRedraw(true);
						scheduleRepaint();
					}					
				});
			}
			
			// Gathers the connections of the node and of every evaluable below it as recorded in
			// evalTree. A plain element is not evaluable itself, so the walk starts from its
			// evaluable children. For example, a for-each with a value-of child recorded in
			// evalTree yields the connections of both.
			List<Connection> findConnToUpdate(final TreeItem ti) {
				final List<Connection> conns = new ArrayList<Connection>();
				final List<EvaluableElement> evals = new ArrayList<EvaluableElement>();
				final Node node = (Node) ti.getData();
				if (!(node instanceof EvaluableElement)) {
					for (final EvaluableElement eval : ViewAs.evaluableChildren(node)) {
						evals.add(eval);
						findEvaluables(eval, evals);
					}
				} else {
					evals.add((EvaluableElement) node);
					findEvaluables((EvaluableElement) node, evals);
				}
				for (final EvaluableElement eval : evals) {
					if (connectionMap.get(eval) != null) {
						conns.addAll(connectionMap.get(eval));
					}
				}
				return conns;
			}
			
			@Override
			public void treeCollapsed(final TreeEvent e) {
				// Collapse is handled entirely on the display queue here, after the widget state
				// has changed.
				Display.getCurrent().asyncExec(new Runnable() {				
					@Override
					public void run() {
						final List<Connection> connectionsToUpdate = findConnToUpdate((TreeItem) e.item);
						setRedraw(false);
						for (final Connection c : connectionsToUpdate) {
							removeLine(c);
							c.findLine();
							addLine(c);
						}
						setRedraw(true);
						scheduleRepaint();
					}
				});
			}
			
			// Recursive walk of evalTree that appends every recorded descendant; an element with
			// no entry or an empty list ends its branch.
			private void findEvaluables(final EvaluableElement e1, final List<EvaluableElement> evals) {
				if (evalTree.get(e1) != null && evalTree.get(e1).size() > 0) {
					for (final EvaluableElement eval : evalTree.get(e1)) {
						evals.add(eval);
						findEvaluables(eval, evals);
					}
				}
			}		
			
		});
		
		// A double click right of the first column's image x opens rename for a real,
		// non-evaluable element and the edit action otherwise. Both actions use the viewer's
		// current selection, not the clicked item.
		tree.addListener(SWT.MouseDoubleClick, new Listener() {
			
			public void handleEvent(final Event event) {
				final Tree targetTree = (Tree) event.widget;
				final TreeItem item = targetTree.getItem(new Point(event.x, event.y));
				if (item != null) {
					if (event.x > (item.getImageBounds(0).x)) {
						final IStructuredSelection selection = (IStructuredSelection)targetViewer.getSelection();
						final Node elm = (Node) selection.getFirstElement();
						if (elm instanceof Element && !(elm instanceof EvaluableElement) && !(elm.isVirtual())) {
							new RenameAD().run(null);
						} else {
							new EditAD().run(null);
						}
					} 
				}
			}
		});
		tree.addListener(SWT.MouseUp, new Listener() {
			
			@Override
			public void handleEvent(final Event event) {
				final Tree targetTree = (Tree) event.widget;
				// The row at the click's height, asked at its right end: GTK finds no item left of a
				// row's cell, where the icon lies.
				final TreeItem item = targetTree.getItem(new Point(targetTree.getClientArea().width - 1, event.y));
				if (item == null) return;
				// Icon range is derived from the first root item's text start. With that text at x
				// 60, clicks strictly between x 16 and 32 on an evaluable element open the edit
				// action.
				final int rootX = targetTree.getItem(0).getTextBounds(0).x;
				final int currentIconX = rootX - TREE_INDENT_X;
				if (currentIconX< event.x && event.x < currentIconX + ICON_WIDTH && item != null && item.getData() instanceof EvaluableElement) {
					new EditAD().run(null);
				}
			}
		});
	}

	public void createTargetTreeControl(Composite parent) {
		createTargetTree(parent);
		// Same drag and drop setup as the source tree, with the target drop adapter.
		targetViewer.addDragSupport(DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK, new Transfer[] { LocalSelectionTransfer.getTransfer() }, new TreeDragAdapter(targetViewer));
		targetViewer.addDropSupport(DND.DROP_DEFAULT | DND.DROP_COPY | DND.DROP_MOVE | DND.DROP_LINK, new Transfer[] { LocalSelectionTransfer.getTransfer(),FileTransfer.getInstance() },
									new TargetTreeDropAdapter(targetViewer));
	}
	
	/**
	 * Builds the new selection in order: each selected item, then, if expanded, its visible
	 * descendants depth-first. A top-level item already added is skipped, so a selected child of a
	 * selected expanded parent appears once. The items are then turned into nodes and set on the
	 * target viewer.
	 */
	public void expandSelectionToVisibleChildren(final TreeItem[] selection){
		final LinkedList<TreeItem> newSelection = new LinkedList<TreeItem>();
		for (final TreeItem treeItem : selection) {
			if(!newSelection.contains(treeItem)){
				newSelection.add(treeItem);
				if(treeItem.getExpanded()){
					selectVisibleChildren(treeItem, newSelection);					
				}
			}
		}
		targetViewer.setSelection(new StructuredSelection(TreeUtils.getNodes(newSelection)));
	}
	
	/**
	 * Adds every child and recurses only into expanded children, so rows hidden under a collapsed
	 * child are left out while the child itself is included.
	 */
	private void selectVisibleChildren(final TreeItem treeItem, final LinkedList<TreeItem> newSelection) {
		for (final TreeItem child : treeItem.getItems()) {
			newSelection.add(child);
				if(child.getExpanded()){
					selectVisibleChildren(child, newSelection);					
				}
		}
		
	}

	public TreeItem[] getTreeSelection() {
		return targetViewer.getTree().getSelection();
	}

	/**
	 * Returns a new GridData on each call, since SWT layout data must not be shared between
	 * controls.
	 */
	public GridData createViewerLayout() {
		final GridData layoutData = new GridData();
		layoutData.horizontalAlignment = GridData.FILL_HORIZONTAL;
		layoutData.verticalAlignment = GridData.FILL_VERTICAL;
		return layoutData;
	}

	@SuppressWarnings("restriction")
	private void updateConnections(EvaluableElement node) {
		removeConnections(node);
		createConnections(node);
		if (node instanceof EvaluationContext) {
			refresh(node);
		}
	}

	@SuppressWarnings("restriction")
	private void refresh(Node node) {
		assert node == null || node.getOwnerDocument() instanceof Doc;
		if (node instanceof EvaluableElement) {
			evaluateAndRefresh((EvaluableElement) node);
		} else {
			EvaluableElement parent = null;
			if (node != null) {
				parent = XPathContentProvider.getParent(node);
			}
			if (node == null || parent == null) {
				final List<Template> templates = XPathContentProvider.getTemplates(xsltDoc);
				if (templates.size() > 0) {
					for (final Template template : templates) {
						evaluateAndRefresh(template);
					}
				} else {
					clearAll();
				}
			} else {
				evaluateAndRefresh(parent);
			}
		}
	}

	@SuppressWarnings("restriction")
	private void evaluateAndRefresh(EvaluableElement parent) {
		// Evaluation must come first, because createConnections reads the current node and
		// predicate lists that evaluate fills.
		parent.evaluate();
		refreshConnections(parent);
	}

	@SuppressWarnings({ "unchecked", "restriction" })
	private void refreshConnections(EvaluableElement parent) {
		final List<EvaluableElement> children = XPathContentProvider.getChildren(parent);
		final List<EvaluableElement> newChildren = new ArrayList<EvaluableElement>(children);
		final List<EvaluableElement> oldChildren = evalTree.get(parent);
		if (oldChildren != null) {
			removeAllSubConnections(oldChildren);
		}
		for (final EvaluableElement eval : newChildren) {
			createConnections(eval);
		}
		evalTree.put(parent, children);
		for (final EvaluableElement eval : children) {
			if (XPathContentProvider.hasChildren(eval)) {
				refreshConnections(eval);
			}
		}
	}

	@SuppressWarnings("restriction")
	private void removeAllSubConnections(List<EvaluableElement> oldChildren) {
		for (final EvaluableElement eval : oldChildren) {
			final List<EvaluableElement> children = evalTree.get(eval);
			if (children != null) {
				removeAllSubConnections(children);
			}
			removeConnections(eval);
			evalTree.remove(eval);
		}
	}

	@SuppressWarnings("unchecked")
	private void createConnections(EvaluableElement target) {
		for (final Node source : target.getCurrentNodeList()) {
			if (source instanceof Document) {
				return;
			}
			// The predicate flag comes from the same index as the node; indexOf finds the first
			// equal node, so a node listed twice takes the first entry's flag.
			final Connection c = new Connection(source, target, target.getPredicateList().get(target.getCurrentNodeList().indexOf(source)));
			if (connectionMap.containsKey(c.target)) {
				connectionMap.get(c.target).add(c);
			} else {
				final ArrayList<Connection> connections = new ArrayList<Connection>();
				connections.add(c);
				connectionMap.put(c.target, connections);
			}
			addLine(c);
		}
	}

	private void removeConnections(EvaluableElement node) {
		if (connectionMap.containsKey(node)) {
			final List<Connection> remList = connectionMap.get(node);
			for (final Connection c : remList) {
				removeLine(c);
			}
			connectionMap.remove(node);
		}
	}

	@SuppressWarnings({ "restriction", "unchecked" })
	public void addLine(Connection c) {
		if (lineMap.containsKey(c.line)) {
			lineMap.get(c.line).add(c);
			lines.get(c.line).lineColor = Colors.ALIAS_COLOR;
			forceUpdate(c.line.sourceItem.getData(), c.line.targetItem.getData());
		} else {
			final ArrayList<Connection> connections = new ArrayList<Connection>();
			connections.add(c);
			lineMap.put(c.line, connections);
			c.line.update();
			figure.add(c.line);
			lines.put(c.line, c.line);
			addTreeItem(c.line.sourceItem, c.line, sourceMap);
			addTreeItem(c.line.targetItem, c.line, targetMap);
			c.line.lineColor = c.lineColor;
			sourceViewer.update(c.line.sourceItem.getData(), null);
			targetViewer.update(c.line.targetItem.getData(), null);
		}
	}

	/**
	 * Refreshes both labels while the flag is set, so both decorators return the bare 'f' postfix
	 * for this pass; the flag is cleared right after.
	 */
	private void forceUpdate(Object node1, Object node2) {
		forceUpdate = true;
		sourceViewer.update(node1, null);
		targetViewer.update(node2, null);
		forceUpdate = false;
	}

	/**
	 * Appends the line to the item's list, creating the list on first use.
	 */
	private void addTreeItem(TreeItem item, Line line, HashMap<TreeItem, List<Line>> map) {
		if (map.containsKey(item)) {
			map.get(item).add(line);
		} else {
			@SuppressWarnings("unchecked")
			final ArrayList<Line> arrayList = new ArrayList<Line>();
			arrayList.add(line);
			map.put(item, arrayList);
		}
	}

	@SuppressWarnings("restriction")
	public void removeLine(Connection c) {
		final List<Connection> l = lineMap.get(c.line);
		if (l != null) {
			l.remove(c);
			if (l.size() == 0) {
				lineMap.remove(c.line);
				figure.remove(c.line);
				lines.remove(c.line);
				removeLine(c.line.sourceItem, c.line, sourceMap);
				removeLine(c.line.targetItem, c.line, targetMap);
			}
		}
	}

	/**
	 * Precondition: the item has an entry in map, which holds for lines registered by addLine.
	 * Labels are refreshed only for items that are not disposed and still carry data.
	 */
	private void removeLine(TreeItem item, Line line, HashMap<TreeItem, List<Line>> map) {
		final List<Line> l = map.get(item);
		l.remove(line);
		if (l.size() == 0) {
			map.remove(item);
		}
		if ((map == targetMap && !line.targetItem.isDisposed() && line.targetItem.getData() != null)) {
			targetViewer.update(line.targetItem.getData(), null);
		}
		if ((map == sourceMap && !line.sourceItem.isDisposed() && line.sourceItem.getData() != null)) {
			sourceViewer.update(line.sourceItem.getData(), null);
		}
	}

	/**
	 * Each decorator returns a postfix of a NUL character followed by flags: 's' when the item
	 * carries the selected connection's line, and 'd' when shouldPaint holds. Items without lines
	 * get an empty string, and during forceUpdate the result is NUL plus 'f'. For example, an item
	 * carrying the selected line whose lines all have predicates gets NUL, 's', 'd'.
	 */
	private void setDecorators(final SearchableTreeViewer sourceViewer, final SearchableTreeViewer targetViewer) {
		((SourceTreeLabelProvider) sourceViewer.getLabelProvider()).setDecorator(new LinePropertiesDecorator() {
			public String linePropertiesPostfix(final Node node) {
				final StringBuilder sb = new StringBuilder();
				final List<Line> sourceLines = sourceMap.get(sourceViewer.find(node));
				if (forceUpdate) {
					sb.append('\0');
					sb.append('f');
					return sb.toString();
				}	
				if (sourceLines != null) {
					sb.append('\0');
					if (selectedCon != null) {
						if (sourceLines.contains(selectedCon.line)) {
							sb.append('s');
						}
					}
					if (shouldPaint(node, sourceViewer)) {
						sb.append('d');
					}
				}
				return sb.toString();
			}
		});
		((XSLTLabelProvider) targetViewer.getLabelProvider()).setDecorator(new LinePropertiesDecorator() {
			// Same scheme as the source decorator, with lines looked up in targetMap.
			public String linePropertiesPostfix(final Node node) {
				final StringBuilder sb = new StringBuilder();
				final List<Line> targetLines = targetMap.get(targetViewer.find(node));
				if (forceUpdate) {
					sb.append('\0');
					sb.append('f');
					return sb.toString();
				}
				if (targetLines != null) {
					sb.append('\0');
					if (selectedCon != null) {
						if (targetLines.contains(selectedCon.line)) {
							sb.append('s');
						}
					}
					if (shouldPaint(node, targetViewer)) {
						sb.append('d');
					}
				}
				return sb.toString();
			}
		});
	}

	/**
	 * False only when the node's item is in sourceMap and at least one of its lines has no
	 * predicate. Unknown nodes, and target items, which are never keys of sourceMap, get true.
	 */
	boolean shouldPaint(Node node, SearchableTreeViewer viewer) {
		final TreeItem ti = viewer.find(node);
		if (ti == null) {
			return true;
		}
		if (sourceMap.containsKey(ti)) {
			final List<Line> l = sourceMap.get(ti);
			for (final Line line : l) {
				if (!line.hasPredicate) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Registers a SourcePaintListener and TargetPaintListener to call lines update().
	 * 
	 */
	public void addPaintListeners() {
		final Tree sourceTree = sourceViewer.getTree();
		final Tree targetTree = targetViewer.getTree();
		// Per-item painting is delegated to the two listener classes.
		sourceTree.addListener(SWT.PaintItem,new SourcePaintListener(this, sourceTree));
		targetTree.addListener(SWT.PaintItem, new TargetPaintListener(this));

		// Scroll tracking: when the top visible item changes, the change in item 0's y is the
		// scroll distance, and it shifts the start of every line without reading bounds again. For
		// example, item 0 moving from y 0 to y -54 moves all line starts 54 pixels up.
		sourceTree.addPaintListener(new PaintListener() {

			TreeItem oldTopItem = sourceTree.getTopItem();
			int oldTopY = 0;

			@Override
			public void paintControl(final PaintEvent e) {
				final TreeItem topItem = sourceTree.getTopItem();
				if (topItem == oldTopItem || topItem == null) {
					return;
				}
				oldTopItem = topItem;
				// getItem(0) throws IllegalArgumentException on an empty tree; the catch below
				// then skips the shift, with oldTopItem already updated.
				try {
					final int topY = sourceTree.getItem(0).getBounds().y;
					update(topY - oldTopY, 0);
					oldTopY = topY;
				} catch (final IllegalArgumentException e1) {
				}
			}
		});

		// Same scroll tracking for the target tree, shifting line ends instead of starts.
		targetTree.addPaintListener(new PaintListener() {
			TreeItem oldTopItem = targetTree.getTopItem();
			int oldTopY = 0;

			@Override
			public void paintControl(final PaintEvent e) {
				final TreeItem topItem = targetTree.getTopItem();
				if (topItem == oldTopItem || topItem == null) {
					return;
				}
				oldTopItem = topItem;
				try {

					final int topY = targetTree.getItem(0).getBounds().y;
					update(0, topY - oldTopY);
					oldTopY = topY;
				} catch (final IllegalArgumentException e1) {
				}
			}
		});
	}

	/**
	 * Sets a LineViewer.Connection in highlight and shows the source and target
	 * element in the LineViewer.TreeViewers.
	 *
	 * @param c
	 *            The new source and target connection.
	 */
	public void setSelectedConnection(final Connection c) {
		// Selects and reveals both nodes before highlighting. Passing null only clears the current
		// highlight.
		deselectConnection();
		if (c != null) {
			sourceViewer.setSelection(new StructuredSelection(c.source),true);
			targetViewer.setSelection(new StructuredSelection(c.target),true);
			selectedCon = c;
			selectNewConnection(c);
		}
	}

	/**
	 * 
	 * Sets a LineViewer.Connection in highlight.
	 *
	 * @param c
	 * @param viewer
	 */
	public void setSelectedConnection(final Connection c, final TreeViewer viewer, final Node node, final boolean setSelection) {
		// Unlike the one-argument form, the trees are left alone unless setSelection is true; even
		// then only the given viewer gets the node, without revealing it.
		deselectConnection();
		if (c != null) {
			selectNewConnection(c);
			if (setSelection) {
				viewer.setSelection(new StructuredSelection(node), false);
			}
		}
	}
	
	/**
	 * Widening is deferred to the display queue and rechecks selectedCon, so it applies to
	 * whatever connection is selected when the runnable runs, or to none.
	 */
	private void selectNewConnection(final Connection c) {
		selectedCon = c;
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (selectedCon != null) {
					selectedCon.line.setLineWidth(3);
					sourceViewer.update(selectedCon.line.sourceItem.getData(), null);
					targetViewer.update(selectedCon.line.targetItem.getData(), null);
				}
			}
		});
	}

	/**
	 * Narrows the old line and refreshes labels of end items that are not disposed, so their 's'
	 * flag disappears.
	 */
	private void deselectConnection() {
		if (selectedCon != null) {
			final Line oldLine = selectedCon.line;
			oldLine.setLineWidth(1);
			selectedCon = null;
			if (!oldLine.sourceItem.isDisposed() && oldLine.sourceItem.getData() != null) {
				sourceViewer.update(oldLine.sourceItem.getData(), null);
			}
			if (!oldLine.targetItem.isDisposed() && oldLine.targetItem.getData() != null) {
				targetViewer.update(oldLine.targetItem.getData(), null);
			}
		}
	}

	/**
	 * If redraw was turned off again before this ran, another pass is queued; otherwise every line
	 * is recomputed from item bounds. The figure is shown afterward.
	 */
	void repaintMiddle() {
		isRepaintPending = false;
		if (isDirty) {
			scheduleRepaint();
		} else {
			if (!sourceViewer.getTree().isDisposed() && !targetViewer.getTree().isDisposed()) {
				updateAllLines();
			}
		}
		figure.setVisible(true);
	}

	/**
	 * Schedules an asynchronous update of all connection lines.
	 */
	public void scheduleRepaint() {
		// Calls made before the queued pass runs are merged into that one pass.
		if (!isRepaintPending) {
			isRepaintPending = true;
			Display.getDefault().asyncExec(new Runnable() {
				@Override
				public void run() {
					repaintMiddle();
				}
			});
		}
	}

	/**
	 * Full recompute from current item bounds and the figure width.
	 */
	private void updateAllLines() {
		for (final Line line : lines.values()) {
			line.update();
		}
	}

	/**
	 * Cheap shift used while scrolling; positions are not read from the trees.
	 */
	void update(int sourceOffset, int targetOffset) {
		for (final Line line : lines.values()) {
			line.update(sourceOffset, targetOffset);
		}
	}
	
	/**
	 * Triggers removing old connections related to the target EvaluableElement,
	 * finds new source connections and draws those in updateConnections() and
	 * updates the markers in updateMarkers().
	 *
	 * @param node
	 *            The target EvaluableElement
	 */
	@SuppressWarnings("restriction")
	@Override
	public void xpathChanged(EvaluableElement node) {
		// A changed template restarts evaluation from the root template before connections are
		// rebuilt. Markers are then refreshed for the element and its direct children only.
		if (node instanceof Template) {
			evaluateStylesheet();
		}
		updateConnections(node);
		if (sourceDocument.resource != null) {
			updateMarkers(sourceDocument.resource, node);
		}
	}
	
	private void updateMarkers(IResource resource, EvaluableElement node) {
		updateErrorMarkers(resource, node);
		updateWarningMarkers(resource, node);
		for (final EvaluableElement element : XPathContentProvider.getChildren(node)) {
			updateErrorMarkers(resource, element);
			updateWarningMarkers(resource, element);
		}
	}

	/**
	 * Markers are keyed by the element's absolute XPath and a severity, so clearing an error
	 * leaves warnings at the same path in place.
	 */
	private void updateErrorMarkers(IResource resource, EvaluableElement node) {
		if (node.getErrorMessage() != null) {
			XPathMarker.create(resource, ViewAs.absoluteXPath(node), node.getErrorMessage(), IMarker.SEVERITY_ERROR);
		} else {
			XPathMarker.delete(resource, ViewAs.absoluteXPath(node), IMarker.SEVERITY_ERROR);
		}
	}

	private void updateWarningMarkers(IResource resource, EvaluableElement node) {
		if (node.getWarningMessage()!= null) {
			XPathMarker.create(resource, ViewAs.absoluteXPath(node), node.getWarningMessage(), IMarker.SEVERITY_WARNING);
		} else {
			XPathMarker.delete(resource, ViewAs.absoluteXPath(node), IMarker.SEVERITY_WARNING);
		}
	}
	
	/**
	 * Re-evaluates the whole stylesheet or only the branch under the given
	 * parent node and redraws the lines.
	 */
	@SuppressWarnings("restriction")
	@Override
	public void structureChanged(Node parent) {
		// Handles three cases. A Stylesheet parent re-evaluates all templates. A parent outside
		// the stylesheet model first copies the source schema locator into the stylesheet and then
		// re-evaluates everything. Any other parent refreshes only its branch. Redraw is turned
		// back on afterward, pairing with preStructureChanged.
		if(parent instanceof Stylesheet) {
			evaluateStylesheet();
			refresh(null);
		} else if (!(parent.getOwnerDocument() instanceof Doc)) {
			xsltDoc.setSource(sourceDoc.getSchemaLocator());
			evaluateStylesheet();
			refresh(null);
		} else {
			refresh(parent);
		}
		setRedraw(true);
		if (sourceDocument.resource != null) {
			XPathMarker.createAllErrorMarkers(sourceDocument.resource, xsltDoc);
			XPathMarker.createAllWarningMarkers(sourceDocument.resource, xsltDoc);
		}
		scheduleRepaint();
	}


	@Override
	public void preStructureChanged() {
		setRedraw(false);		
	}
	
	/**
	 * Turning redraw off hides the figure and marks the view dirty. Turning it on only clears the
	 * flag, and the figure stays hidden until repaintMiddle runs.
	 */
	public void setRedraw(boolean redraw) {
		isDirty = !redraw;
		if (isDirty) {
			figure.setVisible(false);
		}
		sourceViewer.getTree().setRedraw(redraw);
		targetViewer.getTree().setRedraw(redraw);
	}
	
	/**
	 * Clears the current node of every template, then gives the root template the source root
	 * element, so only the root template starts with a context.
	 */
	private void evaluateStylesheet() {
		Document source = (Document) sourceViewer.getInput();
		for (Template template : XPathContentProvider.getTemplates(xsltDoc)) {
			template.setCurrentNode(null);
		}
		if (xsltDoc != null && xsltDoc.getRootTemplate() != null) {
			xsltDoc.getRootTemplate().setCurrentNode(source.getRootElement());
		}
	}

	/**
	 * A polyline between a source and a target tree item, drawn in the color
	 * assigned to the target element type and dashed if it has a predicate.
	 */
	public class Line extends Polyline {
		public TreeItem sourceItem;
		public TreeItem targetItem;
		public boolean hasPredicate;
		public Color lineColor;
		/**
		 * Row height taken from the target tree at construction; both line ends sit half of it
		 * below their item's top.
		 */
		final int itemHeight;

		public Line(TreeItem sourceItem, TreeItem targetItem) {
			itemHeight = targetViewer.getTree().getItemHeight();
			this.sourceItem = sourceItem;
			this.targetItem = targetItem;
			setForegroundColor(Colors.SELECT_COLOR);
			addMouseListener(new MouseListener() {
				@Override
				public void mouseDoubleClicked(MouseEvent event) {

				}
				@Override
				public void mousePressed(MouseEvent e) {
					// Pressing a line highlights the first connection sharing it and selects and
					// reveals both of its nodes.
					Line line = (Line) e.getSource();
					List<Connection> list = lineMap.get(line);
					setSelectedConnection(list.get(0));
				}
				@Override
				public void mouseReleased(MouseEvent event) {

				}
			});
		}

		@Override
		public void paint(Graphics graphics) {
			// Predicate lines are dashed 6 on, 2 off; the single MAX_VALUE dash draws other lines
			// effectively solid.
			final int[] pattern = {6, 2};
			if (hasPredicate) {
				graphics.setLineDash(pattern);
			} else {
				graphics.setLineDash(new int[] { Integer.MAX_VALUE });
			}
			setForegroundColor(lineColor);
			super.paint(graphics);
		}

		@Override
		public boolean equals(Object obj) {
              // Lines are equal when both tree items are equal, whatever their color or predicate
              // flag; hashCode combines the same two items to match.
              if (!(obj instanceof Line)) {
				return false;
			}
			final Line l = (Line) obj;
			if (sourceItem.equals(l.sourceItem) && targetItem.equals(l.targetItem)) {
				return true;
			}
			return false;
		}

		@Override
		public int hashCode() {
			return sourceItem.hashCode() ^ targetItem.hashCode();
		}

		/**
		 * Start at x 0 on the source row's middle and end at the figure's width on the target
		 * row's middle. With rows 18 high, an item at y 36 maps to y 45.
		 */
		public void update() {
			if (sourceItem != null && targetItem != null && !targetItem.isDisposed()) {
				setStart(new org.eclipse.draw2d.geometry.Point(0, sourceItem.getBounds().y + (itemHeight/2)));
				setEnd(new org.eclipse.draw2d.geometry.Point(figure.getBounds().width, targetItem.getBounds().y + (itemHeight/2)));
			}
		}

		/**
		 * Shifts existing endpoints by scroll deltas; a line without points yet is left for the
		 * next full update.
		 */
		public void update(int sourceOffset, int targetOffset) {
			if (sourceItem != null && targetItem != null) {
				if (getPoints().size() > 0) {
					if (sourceOffset != 0) {
						final org.eclipse.draw2d.geometry.Point start = getStart();
						start.y = start.y + sourceOffset;
						setStart(start);
					}
					if (targetOffset != 0) {
						final org.eclipse.draw2d.geometry.Point end = getEnd();
						end.y = end.y + targetOffset;
						setEnd(end);
					}
				}
			}
		}
	}

	/**
	 * Links a source node with a target EvaluableElement; line holds the
	 * drawn line between the matching source and target tree items.
	 */
	public class Connection {
		public final Node source;
		public final EvaluableElement target;
		public Line line;
		private final boolean hasPredicate;
		final Color lineColor;

		public Connection(Node source, EvaluableElement target, boolean hasPredicate) {
			this.source = source;
			this.target = target;
			this.hasPredicate = hasPredicate;
			// Color depends on the target's element type; a shared line later overrides it with
			// the alias color.
			this.lineColor = assignColor(target);
			findLine();
		}

		/**
		 * value-of, copy-of and any unlisted type get SELECT_COLOR; for-each gets MATCH_COLOR; if
		 * and when get TEST_COLOR.
		 */
		private Color assignColor(Node element) {
			if (element instanceof ValueOf || element instanceof CopyOf) {
				return Colors.SELECT_COLOR;
			} else if (element instanceof ForEach) {
				return Colors.MATCH_COLOR;
			} else if (element instanceof If || element instanceof When) {
				return Colors.TEST_COLOR;
			}
			return Colors.SELECT_COLOR;
		}

		/**
		 * Finds the drawn line between source and target item or creates it.
		 * An existing line is reused and gets the alias color if it is shared
		 * by more than one connection. Keeps the line highlighted if this
		 * connection is the selected one.
		 */
		public void findLine() {
			final TreeItem sourceItem = findItem(source, sourceViewer);
			final TreeItem targetItem = findItem(target, targetViewer);
			assert sourceItem != null : CommonMessages.LineViewer_SourceItemIsNull + source;
			assert targetItem != null : CommonMessages.LineViewer_TargetItemIsNull + target;
			// The probe line is kept only if no equal line is drawn yet.
			final Line searchLine = new Line(sourceItem, targetItem);
			// The old line of a highlighted connection is narrowed here and the resolved line
			// widened at the end, so the highlight follows the connection.
			if (this.equals(selectedCon)) {
				line.setLineWidth(1);
			}
			if (lines.containsKey(searchLine)) {
				line = lines.get(searchLine);
				// A reused line is drawn solid. This connection is not yet in lineMap at this
				// point, so the count covers only the others, and addLine sets the alias color
				// anyway when the connection joins.
				line.hasPredicate = false;
				if (lineMap.get(line).size() > 1) {
					line.lineColor = Colors.ALIAS_COLOR;
				} else {
					line.lineColor = lineColor;
				}
			} else {
				line = searchLine;
				line.hasPredicate = hasPredicate;
				line.lineColor = lineColor;
			}
			if (this.equals(selectedCon)) {
				line.setLineWidth(3);
			}
		}

		/**
		 * Gets the visible tree item for the given node, using the nearest
		 * ancestor that is shown and its outermost collapsed ancestor.
		 * 
		 * @param data
		 *            the node to look up
		 * @param viewer
		 *            the viewer to search in
		 */
		private TreeItem findItem(Node data, SearchableTreeViewer viewer) {
			Node copy = data;
			assert copy != null : CommonMessages.LineViewer_NodeIsNull;
			while (copy != null) {
				final TreeItem item = viewer.find(copy);
				if (item != null) {
					return findCollapsedAncestor(item);
				}
				copy = copy.getParent();
			}
			return null;
		}
		
		/**
		 * Walks up through all ancestors, the item itself included, and keeps the outermost
		 * collapsed one. For the chain root (collapsed), A (expanded), item, it returns root; with
		 * none collapsed, it returns the item.
		 */
		private TreeItem findCollapsedAncestor(final TreeItem s) {
			TreeItem copy = s;
			TreeItem collapsedItem = copy;
			while (copy != null) {
				if (!copy.getExpanded()) {
					collapsedItem = copy;
				}
				copy = copy.getParentItem();
			}
			return collapsedItem;
		}
	}
	
	/**
	 * Returns the current document
	 */
	@Override
	public IDocument getInput() {        
		// Copies the current stylesheet model into the editor document before returning it.
		sourceDocument.setContent(xsltDoc);
		return sourceDocument;
	}
	
	/**
	 * Shows the given document in the viewer.
	 * 
	 * @param sourceDocument
	 *            the XSLT document to show
	 */
	public void setInput(final IDocument sourceDocument) {
		// Order of steps: bookkeeping is cleared before the models change; the target schema is
		// set before the target tree gets its input and expands four levels; the source schema
		// follows, and the source model's listeners are then notified. Schema load failures are
		// reported last.
		clearAll();
		this.sourceDocument = (XSLTDocument) sourceDocument;
		this.xsltDoc = this.sourceDocument.getDoc();
		sourceDoc.setURL(xsltDoc.getURL());
	
		if (this.sourceDocument.resource != null) {
			XPathMarker.createAllErrorMarkers(this.sourceDocument.resource, xsltDoc);
		}
      
		final IOException targetEx = setSchema(xsltDoc, xsltDoc.getTarget());	
		final SearchableTreeViewer targetTree = targetViewer;
		targetTree.setInput(xsltDoc);
		targetTree.expandToLevel(4);

		final IOException sourceEx = setSchema(sourceDoc, xsltDoc.getSource());
		if (xsltDoc.getSource() != null) {
			sourceDoc.notification.fireAll();
		}
		if (this.sourceDocument.resource != null) {
		    XPathMarker.createAllWarningMarkers(this.sourceDocument.resource, xsltDoc);
		}
		fixSchemas(sourceEx, targetEx, sourceViewer, targetViewer);
	}
	
	 /**
	 * Show user if there are missing schemas.
	 */
	public void fixSchemas(final IOException sourceEx, final IOException targetEx,
		      final SearchableTreeViewer sourceTree, final SearchableTreeViewer targetTree) {
		// Deferred so the dialogs open after setInput returns. For each schema that failed to
		// load, the user is asked whether to assign a new one, and a yes runs the assign-schema
		// action on that tree.
		Display.getCurrent().asyncExec(new Runnable() {
			@Override
			public void run() {
				if (sourceEx != null) {
					askUser(sourceTree, sourceEx, CommonMessages.Missing_Source_Schema);
				}
				if (targetEx != null) {
					askUser(targetTree, targetEx, CommonMessages.Missing_Stylesheet_Schema);
				}
			}
			
			private void askUser(SearchableTreeViewer viewer, IOException e, String title) {
				boolean assignSchema = MessageDialog.openQuestion(Display.getDefault().getActiveShell(),
						title, e.getMessage() + "\n\n" + CommonMessages.Assign_New_Schema);
				if (assignSchema) {
					new AssignSchemaMenu(viewer, Constants.ASSIGN_SCHEMA, true).run();
				} 
			}
		});
	}
      
	/** 
	 * Sets the schema in document, may be null. If the schema cannot be
	 * loaded, the schema locator is reset and the exception is returned.
	 */
	private IOException setSchema(Document document, String schemaLocator) { 
		if (schemaLocator != null) {
			try {
				document.setSchemaLocator(schemaLocator, true);
				return null;
			} catch (IOException e) {					
				try {					
					// On failure the locator is reset to null; if even the reset fails, null is
					// returned and no dialog follows.
					document.setSchemaLocator(null, false);
					return e;
				} catch (IOException e1) {
					return null;
				}
			}
		}
		return null;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
		sourceViewer.setEditable(editable);
		targetViewer.setEditable(editable);
		
	}

	public boolean isEditable() {
		return editable;
	}
	
	public void setFocus() {
		targetViewer.getTree().setFocus();
	}

	/**
	 * As a selection provider this viewer exposes only the target tree, so listeners see
	 * stylesheet nodes.
	 */
	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		targetViewer.addSelectionChangedListener(listener);		
	}

	@Override
	public ISelection getSelection() {
		return targetViewer.getSelection();
	}

	@Override
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		targetViewer.removeSelectionChangedListener(listener);	
	}

	@Override
	public void setSelection(ISelection selection) {
		targetViewer.setSelection(selection);		
	}

	@Override
	public void keyTraversed(TraverseEvent e) {
		  if (e.keyCode == SWT.TAB) {
			  if (e.stateMask == SWT.SHIFT && e.widget.equals(targetViewer.getTree())) {
				  sourceViewer.getTree().setFocus();
				  e.doit = false;
			      return;
			  } else if (e.stateMask == SWT.SHIFT && e.widget.equals(sourceViewer.getTree())) {
				  e.doit = true;
				  return;
			  } else if (e.widget.equals(sourceViewer.getTree())) {
				  targetViewer.getTree().setFocus();
				  e.doit = false;
				  return;
			  }
		 } 	
	}
}
