/*
 * Projects a slice to a String holding each slice character in order, without layout marks.
 */
package com.lanreren.reader.common.api;

import org.jspecify.annotations.NullMarked;

/**
 * Plain text of a document slice, one character per slice index.
 */
@NullMarked
public final class DocSliceToText implements DocSliceProjection<String> {

	private DocSliceToText() {
		// private constructor to prevent instantiation.
	}

	/**
	 * @param pSlice The slice.
	 * @return The characters of the slice without their marks.
	 */
	public static String of(DocSlice pSlice) {
		var sb = new StringBuilder(pSlice.length());
		for (var i = 0; i < pSlice.length(); i++) {
			// Marks are dropped, not turned into characters. A slice built from "ab\ncd" yields
			// "abcd", and an image yields its placeholder character.
			sb.append(pSlice.getCharInfoAt(i).getCharacter());
		}
		return sb.toString();
	}
}
