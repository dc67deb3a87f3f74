/*
 * Label strings that context-menu actions compare to pick their behaviour; schema labels come from
 * localized CommonMessages.
 */
package de.lanritro.xslteditor.core.actions.contextmenu;

import de.lanritro.common.lang.CommonMessages;

/**
 * Constants for the context menu actions.
 */
public class Constants {
	
	public static final String SEPARATOR = "Separator";
	public static final String ASSIGN_SCHEMA = CommonMessages.Constants_AssignSchema;
	public static final String REMOVE_SCHEMA = CommonMessages.Constants_RemoveSchema;
	
}
