/*
 * Names each icon image of the editor and loads it through the plugin activator. Each constant
 * carries a file name that the constructor prefixes with the icon folder, and both provider
 * methods pass that full path to CoreActivator to get either a descriptor or a ready image.
 */
package de.lanritro.xslteditor.core.img;

import de.lanritro.common.IconProvider;
import de.lanritro.xslteditor.core.CoreActivator;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public enum XSLTEditorIcon implements IconProvider {
	ABSOLUTE_LOCATION_PATH("AbsoluteLocationPath.gif"),
	COMMENT("Comment.gif"),
	ELEMENT("Element.gif"),
	ERROR("Error.gif"),
	FOLDER("folder.png"),
	FUNCTION("Function.gif"),
	NAMESPACE("Namespace.gif"),
	PROCESSING_INSTRUCTION("ProcessingInstruction.gif"),
	TEXT("Text.png"),
	ATTRIBUTE("Attribute.gif"),
	RECURSIVE_ELEMENT("RecursiveElement.gif"),
	RECURSIVE_VIRTUAL_ELEMENT("RecursiveVirtualElement.gif"),
	TYPED_ATTRIBUTE("TypedAttribute.gif"),
	TYPED_ELEMENT("TypedElement.gif"),
	VIRTUAL_ATTRIBUTE("VirtualAttribute.gif"),
	VIRTUAL_ELEMENT("VirtualElement.gif"),
	WARNING_SMALL("warning_small.gif"),
	XPATH("XPath.gif"),
	XSL_ATTRIBUTE("XSLAttribute.png"),
	XSL_CHOOSE("XSLChoose.png"),
	XSL_COPY_OF("XSLCopyOf.png"),
	XSL_ELEMENT("XSLElement.png"),
	XSL_FOR_EACH("XSLForEach.png"),
	XSL_IF("XSLIf.png"),
	XSL_INSTRUCTION("XSLInstruction.png"),
	XSL_OTHERWISE("XSLOtherwise.png"),
	XSL_STYLESHEET("XSLStylesheet.png"),
	XSL_TEMPLATE("XSLTemplate.png"),
	XSL_VALUE_OF("XSLValueOf.png"),
	XSL_VARIABLE("XSLVariable.png"),
	XSL_WHEN("XSLWhen.png"),
	XSL_EASY_ICON("xsl-easy-32.png"),
	XSLT("XSLT.gif"),
	X4("X4.gif");
	
	private final String path;
	/**
	 * This instance field is initialised before the constructor body runs, so the prefix is
	 * already set when path is built; for example XPATH ends up with "/icons/XPath.gif".
	 */
	private final String iconsPath = "/icons/"; 
	
	//private enum constructor		
	XSLTEditorIcon(final String path) {
		this.path = iconsPath + path;  
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return CoreActivator.getImageDescriptor(path);
	}
	
	@Override
	public Image getImage() {
		return CoreActivator.getImage(path);
	}
	
	/**
	 * Returns the same prefixed path that the activator lookups receive.
	 */
	public String getPath() {
		return path;
	}
}
