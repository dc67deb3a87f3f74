/*
 * Context-menu action that inserts a node of one Type at a Location relative to the selection. The
 * constructor takes the label and icon from the Type. For inserts ON the selection, it binds the
 * command id built from the prefix and the Type. An element inserted AFTER gets the sibling
 * command id instead. run maps the Type to the matching key-action class, builds it with the
 * Location and runs it. The action is enabled only while the tree viewer is editable.
 */
package de.lanritro.xslteditor.core.actions.contextmenu;

import de.lanritro.xslteditor.core.Location;
import de.lanritro.xslteditor.core.actions.keyactions.popupmenu.AddAttribute;
import de.lanritro.xslteditor.core.actions.keyactions.popupmenu.AddComment;
import de.lanritro.xslteditor.core.actions.keyactions.popupmenu.AddElement;
import de.lanritro.xslteditor.core.actions.keyactions.popupmenu.AddNamespace;
import de.lanritro.xslteditor.core.actions.keyactions.popupmenu.AddProcessingInstruction;
import de.lanritro.xslteditor.core.actions.keyactions.popupmenu.AddText;
import de.lanritro.xslteditor.core.actions.keyactions.popupmenu.XSLCopyOf;
import de.lanritro.xslteditor.core.actions.keyactions.popupmenu.XSLattribute;
import de.lanritro.xslteditor.core.actions.keyactions.popupmenu.XSLchoose;
import de.lanritro.xslteditor.core.actions.keyactions.popupmenu.XSLelement;
import de.lanritro.xslteditor.core.actions.keyactions.popupmenu.XSLforeach;
import de.lanritro.xslteditor.core.actions.keyactions.popupmenu.XSLif;
import de.lanritro.xslteditor.core.actions.keyactions.popupmenu.XSLotherwise;
import de.lanritro.xslteditor.core.actions.keyactions.popupmenu.XSLvalueof;
import de.lanritro.xslteditor.core.actions.keyactions.popupmenu.XSLvariable;
import de.lanritro.xslteditor.core.actions.keyactions.popupmenu.XSLwhen;
import de.lanritro.xslteditor.core.model.Type;
import de.lanritro.xslteditor.core.ui.lineviewer.SearchableTreeViewer;

import org.eclipse.ui.actions.SelectionProviderAction;

/**
 * Inserts nodes.
 */
public class Insert extends SelectionProviderAction {
	/**
	 * Suffix of the command id used for adding an element after the selection.
	 */
	private static final String ELEMENTSIBLING = "ELEMENTSIBLING";

	/**
	 * Command ids are this prefix followed by the Type's string form; with the default enum
	 * toString, Type.ELEMENT gives de.lanritro.xe.ELEMENT.
	 */
	private static final String prefix = "de.lanritro.xe.";
	private final Type type;
	private final Location location;
	
	public boolean isEnabled() {
		return ((SearchableTreeViewer) getSelectionProvider()).isEditable();
	}
	
	/**
	 * type and location must be non-null, since both are dereferenced at once.
	 */
	public Insert(SearchableTreeViewer treeViewer, Location location, Type type) {
		super(treeViewer, type.getLabel());
		this.location = location;
		this.type = type;
		setImageDescriptor(type.getIcon().getImageDescriptor());
		
		// Locations other than ON get no command id, except an element inserted AFTER.
		if(location.equals(Location.ON)) {
			setActionDefinitionId(prefix+type);
		}
		
		if(location.equals(Location.AFTER) && type.equals(Type.ELEMENT)) {
			setActionDefinitionId(prefix+ELEMENTSIBLING);
		}
	}

	public void run() {
		// Each case creates a new key action on every run and passes this action's Location on to
		// it.
		switch (type) {
			case ATTRIBUTE:
				new AddAttribute(location).run(); break;
			case COMMENT:
				new AddComment(location).run(); break;
			case ELEMENT:			
				new AddElement(location).run(); break;
			case NAMESPACE:
				new AddNamespace(location).run(); break;
			case PROCESSING_INSTRUCTION:
				new AddProcessingInstruction(location).run(); break;
			case TEXT:
				new AddText(location).run(); break;
			case XSL_ATTRIBUTE:
				new XSLattribute(location).run(); break;
			case XSL_ELEMENT:
				new XSLelement(location).run(); break;
			case XSL_COPYOF:
				new XSLCopyOf(location).run(); break;
			case XSL_FOREACH:
				new XSLforeach(location).run(); break;
			case XSL_IF:
				new XSLif(location).run(); break;
			case XSL_VALUEOF:
				new XSLvalueof(location).run(); break;
			case XSL_VARIABLE:
				new XSLvariable(location).run(); break;
			case XSL_WHEN:
				new XSLwhen(location).run(); break;
			case XSL_CHOOSE:
				new XSLchoose(location).run(); break;
			case XSL_OTHERWISE:
				new XSLotherwise(location).run(); break;
			// A Type without a case fails only when assertions are enabled; otherwise run does
			// nothing.
			default: assert false;
		}
	}
	
}
