/*
 * Test helper that builds DocSlice values one character at a time, adding one CharInfo per
 * character. Calls chain, so the order of the calls is the order of the text, and build wraps the
 * collected list.
 */
package com.lanreren.report.common;

import com.lanreren.reader.common.api.CharInfo;
import com.lanreren.reader.common.api.DocSlice;

import java.awt.Image;
import java.util.ArrayList;
import java.util.List;

/** Builds slices the way readers mark them: flags sit on the first character of a line or cell. */
final class SliceBuilder {
	/**
	 * Shared by every call on one builder; build hands this list to DocSlice.
	 */
	private final List<CharInfo> chars = new ArrayList<>();

	/**
	 * The flags are set only at index 0, so an empty text adds nothing and sets no flag.
	 */
	private SliceBuilder add(String pText, boolean pNewLine, boolean pNewCell, boolean pSameCell) {
		for (int lIndex = 0; lIndex < pText.length(); lIndex++) {
			boolean lFirst = lIndex == 0;
			// The second and sixth flags are always false and no image is attached to text
			// characters.
			chars.add(new CharInfo(pText.charAt(lIndex), false, lFirst && pNewLine, lFirst && pNewCell,
					lFirst && pSameCell, false, null));
		}
		return this;
	}

	/** Plain characters continuing the current line or cell. */
	SliceBuilder text(String pText) {
		return add(pText, false, false, false);
	}

	/** A new line outside any table. */
	SliceBuilder line(String pText) {
		return add(pText, true, false, false);
	}

	/** A new table row: its first cell. */
	SliceBuilder row(String pText) {
		return add(pText, true, true, false);
	}

	/** A further cell of the current row. */
	SliceBuilder cell(String pText) {
		return add(pText, false, true, false);
	}

	/** A line break kept inside the current cell. */
	SliceBuilder cellBreak(String pText) {
		return add(pText, true, false, true);
	}

	/** An image character, optionally opening a new cell. */
	SliceBuilder image(Image pImage, boolean pNewCell) {
		// The object replacement character holds the image's place in the text; it never starts a
		// line.
		chars.add(new CharInfo('\uFFFC', false, false, pNewCell, false, false, pImage));
		return this;
	}

	/** "Req", a two-row table whose last cell is an image, then "End". */
	static DocSlice tableWithImage(Image pImage) {
		// The rows are a1|b1 and a2|image, so the unformatted text is Req, a1b1a2, the image
		// character, then End: 13 characters.
		return new SliceBuilder().text("Req").row("a1").cell("b1").row("a2").image(pImage, true).line("End").build();
	}

	DocSlice build() {
		return new DocSlice(chars);
	}
}
