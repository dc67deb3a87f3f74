package de.lanritro.xslteditor.core;

/**
 * Where a new or moved node goes relative to a target node.
 */
public enum Location {
	/**
	 * Into the target: as a child, or as attribute or namespace of the element.
	 */
	ON("On"),
	/**
	 * As the sibling before the target.
	 */
	BEFORE("Before"),
	/**
	 * As the sibling after the target.
	 */
	AFTER("After"),
	/**
	 * No valid location.
	 */
	NONE("None");

	private final String label;

	private Location(String label) {
		this.label = label;
	}

	/**
	 * The menu wording; its first letter serves as mnemonic.
	 */
	public String getLabel() {
		return label;
	}
}
