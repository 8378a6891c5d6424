/*
 * Stores a document part's formatted characters as an immutable list, read by index.
 */
package com.lanreren.reader.common.api;

import java.util.List;

import org.jspecify.annotations.NullMarked;

/**
 * Formatted text of a document part: one {@link CharInfo} per character.
 */
@NullMarked
public final class DocSlice {
	private final List<CharInfo> chars;

	/**
	 * Constructor.
	 *
	 * @param pChars The characters in document order.
	 */
	public DocSlice(List<CharInfo> pChars) {
		// List.copyOf takes an unmodifiable copy, so later changes to the caller's list do not
		// reach the slice; a null element throws NullPointerException.
		chars = List.copyOf(pChars);
	}

	/** @return The number of characters. */
	public int length() {
		return chars.size();
	}

	/**
	 * @param pIndex The character index.
	 * @return The character with its marks.
	 */
	public CharInfo getCharInfoAt(int pIndex) {
		return chars.get(pIndex);
	}
}
