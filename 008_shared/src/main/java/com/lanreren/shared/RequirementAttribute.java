/*
 * Immutable description of a user-defined tag: its name, its description, the text a user types
 * for it, and the Type that says how a value is entered. The constructor checks nothing, so empty
 * strings are kept as given.
 */
package com.lanreren.shared;

import org.jspecify.annotations.NullMarked;

/**
 * A custom tag that users add to statements or coverage links.
 */
@NullMarked
public class RequirementAttribute {

	/** How the tag's value is entered. */
	public enum Type {
		CELL_TEXT, LIST, TEXT, MULTILINE_TEXT, YESNO
	}

	private final String name;
	private final String desc;
	private final String syntaxPreview;
	private final Type type;

	/**
	 * Constructor.
	 *
	 * @param pName The tag name.
	 * @param pDesc The description.
	 * @param pSyntaxPreview The text a user types for this tag.
	 * @param pType The value type.
	 */
	public RequirementAttribute(String pName, String pDesc, String pSyntaxPreview, Type pType) {
		name = pName;
		desc = pDesc;
		syntaxPreview = pSyntaxPreview;
		type = pType;
	}

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}

	public String getSyntaxPreview() {
		return syntaxPreview;
	}

	public Type getType() {
		return type;
	}
}
