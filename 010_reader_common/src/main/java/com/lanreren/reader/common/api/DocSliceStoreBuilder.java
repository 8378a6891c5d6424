/*
 * Collects CharInfo entries from plain text and from existing slices, in call order, and turns
 * them into a new DocSlice. Each call returns the builder, so calls can be chained.
 */
package com.lanreren.reader.common.api;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NullMarked;

/**
 * Builds a new {@link DocSlice} from plain text and existing slices.
 */
@NullMarked
public final class DocSliceStoreBuilder {
	private final List<CharInfo> chars = new ArrayList<>();

	private DocSliceStoreBuilder() {
	}

	/** @return An empty builder. */
	public static DocSliceStoreBuilder create() {
		return new DocSliceStoreBuilder();
	}

	/**
	 * Appends plain characters; a '\n' starts a new line at the next character.
	 *
	 * @param pText The text.
	 * @return This.
	 */
	public DocSliceStoreBuilder addText(String pText) {
		// The flag marks the next non-'\n' character. So "ab\ncd" gives four characters with 'c'
		// starting a line, and "a\n\nb" marks 'b' once. A '\n' ending pText marks nothing, since
		// the flag resets per call.
		var newLine = false;
		for (var i = 0; i < pText.length(); i++) {
			var c = pText.charAt(i);
			if (c == '\n') {
				newLine = true;
			} else {
				chars.add(new CharInfo(c, false, newLine, false, false, false, null));
				newLine = false;
			}
		}
		return this;
	}

	/**
	 * Appends the characters of a slice with their marks.
	 *
	 * @param pSlice The slice.
	 * @return This.
	 * @throws IOException When the slice cannot be read.
	 */
	public DocSliceStoreBuilder addSlice(DocSlice pSlice) throws IOException {
		for (var i = 0; i < pSlice.length(); i++) {
			chars.add(pSlice.getCharInfoAt(i));
		}
		return this;
	}

	/** @return The built slice. */
	public DocSlice toSlice() {
		// The slice copies the list, so later appends change only later slices.
		return new DocSlice(chars);
	}
}
