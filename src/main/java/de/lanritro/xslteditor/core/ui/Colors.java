/*
 * Holds seven shared SWT colors created when the class loads; dispose releases all seven, so no
 * figure may paint with them afterwards.
 */
package de.lanritro.xslteditor.core.ui;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

public class Colors {
	public static final Color DEFAULT = 
		new Color(Display.getDefault(), 255, 255, 255);

	public static final Color ALIAS_COLOR = 
		new Color(Display.getDefault(), 204, 204, 204);
	
//	Farbe zum markieren von Elementen
	public static final Color SELECTION_COLOR = 
		new Color(Display.getDefault(), 135, 144, 255);
	
	public static final Color BROWN = 
		new Color(Display.getDefault(), 136, 41, 0);
	
	/**
	 * These three use Display.getCurrent, so the class must first be loaded on a thread that owns
	 * a display.
	 */
	public static final Color SELECT_COLOR = 
		new Color(Display.getCurrent(), 0, 100, 0);
	
	public static final Color MATCH_COLOR = 
		new Color(Display.getCurrent(), 246, 139, 30);
	
	public static final Color TEST_COLOR = 
		new Color(Display.getCurrent(), 255, 228, 0);
	
	
	/**
	 * The fields are final, so once this runs the colors stay disposed for as long as the class is
	 * loaded.
	 */
	public static void dispose() {
		ALIAS_COLOR.dispose();
		BROWN.dispose();
		SELECT_COLOR.dispose();
		MATCH_COLOR.dispose();
		TEST_COLOR.dispose();
		DEFAULT.dispose();
		SELECTION_COLOR.dispose();
	}
	
}
