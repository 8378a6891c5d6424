/*
 * Turns a DocSlice into a StringWithFormat in which plain lines keep their text and each run of
 * consecutive table rows becomes a list of "[RnCm] cell text" entries. SliceSource first walks the
 * slice's character flags once, splitting it into SliceLines that hold raw characters for plain
 * output and per-cell contents for table output. of then renders the lines in order, records for
 * each slice character its offset in the rendered text, and tags the pieces as STANDARD, TABLE or
 * TABLE_COORDINATE. Finally it cuts the parts, the text and the offset map together to the length
 * limit.
 */
package com.lanreren.report.common;

import com.lanreren.reader.common.api.CharInfo;
import com.lanreren.reader.common.api.DocSlice;
import com.lanreren.reader.common.api.DocSliceProjection;
import com.lanreren.reader.common.api.DocSliceToText;
import com.lanreren.report.common.StringWithFormat.ParagraphType;
import com.lanreren.report.common.StringWithFormat.Part;
import com.lanreren.util.helpers.StringHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jspecify.annotations.NonNull;

/** Converts a document slice into table-aware string parts with coordinate annotations. */
public final class DocSliceToStringWithFormatRC implements DocSliceProjection<StringWithFormat> {
	private DocSliceToStringWithFormatRC() {
	}

	/** Converts the slice to table-aware rendered text without truncation. */
	public static StringWithFormat of(final DocSlice pSlice) {
		// With Integer.MAX_VALUE the rendered length can never exceed the limit, so nothing is cut
		// and no ellipsis is added.
		return of(pSlice, Integer.MAX_VALUE);
	}

	/** Converts the slice to table-aware rendered text, truncating at pMaxLength code units. */
	public static StringWithFormat of(final DocSlice pSlice, final int pMaxLength) {
		if (pSlice == null) {
			// A null slice yields one part with null text, no offset map and empty rendered and
			// origin strings.
			final var emptyParts = new ArrayList<StringWithFormat.@NonNull Part>();
			emptyParts.add(new Part(null, ParagraphType.STANDARD));
			return new StringWithFormat(emptyParts, null, "", "");
		}

		final var originText = DocSliceToText.of(pSlice);
		final var originToRendered = new int[originText.length()];
		// -1 marks an origin character with no rendered position, such as one in a skipped blank
		// cell or one cut off by truncation.
		Arrays.fill(originToRendered, -1);
		if (originText.isEmpty()) {
			final var emptyPart = new StringWithFormat.Part(originText, ParagraphType.STANDARD);
			final var emptyParts = List.of(emptyPart);
			return new StringWithFormat(emptyParts, originToRendered, originText, originText);
		}

		final var source = SliceSource.from(pSlice);
		final var renderedParts = new ArrayList<RenderedPart>();
		final var renderedText = new StringBuilder();

		final var lines = source.lines();
		var lineIndex = 0;
		while (lineIndex < lines.size()) {
			final var line = lines.get(lineIndex);
			if (!line.isTableRow()) {
				// Offsets are absolute in the rendered text, so the current rendered length is
				// added to each position within the paragraph.
				final var base = renderedText.length();
				final var paragraph = new StringBuilder();
				for (var ch : line.rawCharacters()) {
					paragraph.append(ch.character());
					// Synthetic bullet characters and the synthetic line end carry -1 and are
					// rendered without a mapping.
					if (ch.originIndex() >= 0) {
						originToRendered[ch.originIndex()] = base + paragraph.length() - 1;
					}
				}
				final var text = paragraph.toString();
				renderedParts.add(new RenderedPart(text, ParagraphType.STANDARD));
				renderedText.append(text);
				lineIndex++;
				continue;
			}

			final var tableRows = new ArrayList<SliceLine>();
			var eol = System.lineSeparator();
			var tableEnd = lineIndex;
			// Only the last row of the run decides emitTrailingEol, while eol becomes the last
			// non-empty line end seen and otherwise stays the system separator.
			var emitTrailingEol = false;
			while (tableEnd < lines.size() && lines.get(tableEnd).isTableRow()) {
				final var row = lines.get(tableEnd++);
				tableRows.add(row);
				emitTrailingEol = !row.eolText().isEmpty();
				if (!row.eolText().isEmpty()) {
					eol = row.eolText();
				}
			}

			final var base = renderedText.length();
			final var tableText = new StringBuilder();
			final List<CoordinateRange> coordinates = new ArrayList<>();
			for (var row = 0; row < tableRows.size(); row++) {
				final var rowLine = tableRows.get(row);
				for (var col = 0; col < rowLine.cells().size(); col++) {
					final var cell = rowLine.cells().get(col);
					// Blank cells produce no entry, but col still advances, so later cells keep
					// their true column number.
					if (cell.isEmpty()) {
						continue;
					}
					// Entries are separated by one eol; none is added if the previous cell already
					// ended with an in-cell line break.
					if (tableText.length() > 0 && !endsWith(tableText, eol)) {
						tableText.append(eol);
					}
					final var start = tableText.length();
					// Coordinates are 1-based: the second cell of the third row gets "[R3C2]",
					// followed by one space before its content.
					tableText.append("[R").append(row + 1).append('C').append(col + 1).append(']');
					coordinates.add(new CoordinateRange(start, tableText.length()));
					tableText.append(' ');
					for (var content : cell.contents()) {
						// An in-cell line break is written as the table's eol and maps to no
						// origin character.
						if (content.logicalLineBreak()) {
							tableText.append(eol);
							continue;
						}
						final var renderedOffset = base + tableText.length();
						tableText.append(content.character());
						if (content.originIndex() >= 0) {
							originToRendered[content.originIndex()] = renderedOffset;
						}
					}
				}
			}
			// The table ends with a line end only when its last row ended with one in the slice.
			if (emitTrailingEol && tableText.length() > 0 && !endsWith(tableText, eol)) {
				tableText.append(eol);
			}
			final var table = tableText.toString();
			var start = 0;
			// Coordinate ranges are ascending, so the table text splits into alternating TABLE and
			// TABLE_COORDINATE parts with no gaps or overlap.
			for (var coordinate : coordinates) {
				if (coordinate.startInclusive() > start) {
					renderedParts.add(new RenderedPart(table.substring(start, coordinate.startInclusive()), ParagraphType.TABLE));
				}
				renderedParts.add(new RenderedPart(table.substring(coordinate.startInclusive(), coordinate.endExclusive()),
						ParagraphType.TABLE_COORDINATE));
				start = coordinate.endExclusive();
			}
			if (start < table.length()) {
				renderedParts.add(new RenderedPart(table.substring(start), ParagraphType.TABLE));
			}
			renderedText.append(table);
			lineIndex = tableEnd;
		}

		final var validMaxLength = Math.max(0, pMaxLength);
		// Example: a limit of 10 on a 15-character text copies 7 characters and adds "...", giving
		// 10; a limit of 3 copies 3 characters with no ellipsis; a negative limit copies nothing.
		final boolean appendEllipsis = validMaxLength >= 4;
		final var copyLimit = appendEllipsis ? validMaxLength - 3 : validMaxLength;
		final var truncated = renderedText.length() > validMaxLength;
		final var copiedLength = truncated ? copyLimit : renderedText.length();

		final List<StringWithFormat.@NonNull Part> parts = new ArrayList<>();
		var remainingLength = copiedLength;
		// Parts are kept in order and the one crossing the limit is cut; later parts are dropped.
		for (var renderedPart : renderedParts) {
			if (remainingLength <= 0) {
				break;
			}
			final var partLength = Math.min(renderedPart.text().length(), remainingLength);
			if (partLength > 0) {
				parts.add(new Part(renderedPart.text().substring(0, partLength), renderedPart.type()));
			}
			remainingLength -= partLength;
		}

		var finalText = renderedText.substring(0, copiedLength);
		if (truncated && appendEllipsis) {
			parts.add(new Part("...", ParagraphType.STANDARD));
			finalText = finalText + "...";
		}

		// Offsets pointing into the removed tail are cleared, so no origin character maps into the
		// ellipsis or beyond.
		for (var i = 0; i < originToRendered.length; i++) {
			final var rendered = originToRendered[i];
			if (rendered < 0 || rendered >= copiedLength) {
				originToRendered[i] = -1;
			}
		}

		return new StringWithFormat(parts, originToRendered, finalText, originText);
	}

	/**
	 * Compares character by character so the builder is not turned into a String.
	 */
	private static boolean endsWith(final StringBuilder pBuilder, final String pSuffix) {
		if (pSuffix.length() > pBuilder.length()) {
			return false;
		}
		final var offset = pBuilder.length() - pSuffix.length();
		for (var i = 0; i < pSuffix.length(); i++) {
			if (pBuilder.charAt(offset + i) != pSuffix.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	private record RenderedPart(String text, ParagraphType type) {
	}

	private record CoordinateRange(int startInclusive, int endExclusive) {
	}

	private record SourceCharacter(char character, int originIndex) {
	}

	/**
	 * logicalLineBreak entries carry '\0' and -1 as placeholders; picture keeps an image cell from
	 * counting as blank.
	 */
	private record CellContent(char character, int originIndex, boolean picture, boolean logicalLineBreak) {
	}

	private static final class SliceCell {
		private final List<CellContent> contents = new ArrayList<>();

		void add(final char pCharacter, final int pOriginIndex, final boolean pPicture) {
			contents.add(new CellContent(pCharacter, pOriginIndex, pPicture, false));
		}

		void addLogicalLineBreak() {
			contents.add(new CellContent('\0', -1, false, true));
		}

		/**
		 * True for a cell with no contents or only whitespace, no-break spaces and in-cell line
		 * breaks.
		 */
		boolean isEmpty() {
			for (var content : contents) {
				if (content.picture()) {
					return false;
				}
				if (!content.logicalLineBreak() && !Character.isWhitespace(content.character())
						&& content.character() != '\u00A0') {
					return false;
				}
			}
			return true;
		}

		List<CellContent> contents() {
			return contents;
		}
	}

	/**
	 * Each ordinary character goes both to the last cell and to rawCharacters; line-end characters
	 * go only to rawCharacters and eol, so table rendering replaces them with its own eol.
	 */
	private static final class SliceLine {
		private final List<SliceCell> cells = new ArrayList<>();
		private final List<SourceCharacter> rawCharacters = new ArrayList<>();
		private final List<SourceCharacter> eol = new ArrayList<>();
		private boolean tableRow;

		SliceLine() {
			cells.add(new SliceCell());
		}

		void addCharacter(final char pCharacter, final int pOriginIndex, final boolean pPicture) {
			cells.get(cells.size() - 1).add(pCharacter, pOriginIndex, pPicture);
			rawCharacters.add(new SourceCharacter(pCharacter, pOriginIndex));
		}

		void addSyntheticCharacter(final char pCharacter) {
			cells.get(cells.size() - 1).add(pCharacter, -1, false);
			rawCharacters.add(new SourceCharacter(pCharacter, -1));
		}

		/**
		 * Marks the line as a table row and opens a new cell that receives the following
		 * characters.
		 */
		void startNextCell() {
			tableRow = true;
			cells.add(new SliceCell());
		}

		void markTableRow() {
			tableRow = true;
		}

		void addLogicalCellLineBreak() {
			cells.get(cells.size() - 1).addLogicalLineBreak();
		}

		void addEol(final char pCharacter, final int pOriginIndex) {
			final var sourceCharacter = new SourceCharacter(pCharacter, pOriginIndex);
			eol.add(sourceCharacter);
			rawCharacters.add(sourceCharacter);
		}

		boolean isTableRow() {
			return tableRow;
		}

		List<SliceCell> cells() {
			return cells;
		}

		List<SourceCharacter> rawCharacters() {
			return rawCharacters;
		}

		String eolText() {
			final var result = new StringBuilder(eol.size());
			for (var sourceCharacter : eol) {
				result.append(sourceCharacter.character());
			}
			return result.toString();
		}

		boolean hasContent() {
			return tableRow || !rawCharacters.isEmpty();
		}
	}

	/** Adapts raw DocSlice characters into logical lines and table cells. */
	private static final class SliceSource {
		private final List<SliceLine> lines = new ArrayList<>();
		private SliceLine currentLine = new SliceLine();

		/**
		 * Flags are read before the character itself, so a line break or new cell takes effect
		 * before that character is placed.
		 */
		static SliceSource from(final DocSlice pSlice) {
			final var source = new SliceSource();
			var index = 0;
			while (index < pSlice.length()) {
				final CharInfo charInfo = pSlice.getCharInfoAt(index);
				final CharInfo nextInfo = index + 1 < pSlice.length() ? pSlice.getCharInfoAt(index + 1) : null;
				if (charInfo.isNewSection() || charInfo.isNewLine()) {
					// A break inside the same cell stays within the current line as an in-cell
					// break instead of starting a new line.
					if (charInfo.isSameCell()) {
						source.currentLine.addLogicalCellLineBreak();
					} else {
						// A break that opens a table cell at the very start of the slice does not end a line
						boolean isPhantomTableStart =
								charInfo.isNewCell() && source.lines.isEmpty() && !source.currentLine.hasContent();
						if (!isPhantomTableStart) {
							// The closing line end is synthetic, with origin -1, because the break
							// comes from a flag rather than from a character.
							source.currentLine.addEol('\n', -1);
							source.lines.add(source.currentLine);
						}
						source.currentLine = new SliceLine();
					}
					if (charInfo.isNewCell()) {
						source.currentLine.markTableRow();
					}
				} else if (charInfo.isNewCell()) {
					// When a row starts with a cell flag, the line's existing first cell is used,
					// so no empty leading cell appears.
					if (source.currentLine.rawCharacters().isEmpty()) {
						source.currentLine.markTableRow();
					} else {
						source.currentLine.startNextCell();
					}
				}
				final var character = charInfo.getCharacter();
				// Two synthetic characters, a bullet and a space, are added unless
				// StringHelper.isBullet says the character and the next one already form a bullet;
				// an image as the next character is treated as a space.
				if (charInfo.isNewBullet() && nextInfo != null
						&& !StringHelper.isBullet(character, nextInfo.getImage() != null ? ' ' : nextInfo.getCharacter())) {
					source.currentLine.addSyntheticCharacter('\u2022');
					source.currentLine.addSyntheticCharacter(' ');
				}
				// A carriage return followed by an unflagged line feed is one line end: both
				// characters map to their own origin indices and index skips past the pair.
				if (character == '\r' && nextInfo != null && nextInfo.getCharacter() == '\n'
						&& !nextInfo.isNewLine() && !nextInfo.isNewSection() && !nextInfo.isNewCell()
						&& !nextInfo.isSameCell() && !nextInfo.isNewBullet()) {
					source.currentLine.addEol('\r', index);
					source.currentLine.addEol('\n', index + 1);
					source.lines.add(source.currentLine);
					source.currentLine = new SliceLine();
					index += 2;
					continue;
				}
				// A single line-break character ends the current line.
				if (character == '\n' || character == '\r') {
					source.currentLine.addEol(character, index);
					source.lines.add(source.currentLine);
					source.currentLine = new SliceLine();
				} else {
					source.currentLine.addCharacter(character, index, charInfo.getImage() != null);
				}
				index++;
			}
			// A last line without a line end is kept only if it has characters or is marked as a
			// table row.
			if (source.currentLine.hasContent()) {
				source.lines.add(source.currentLine);
			}
			return source;
		}

		List<SliceLine> lines() {
			return lines;
		}
	}
}
