package com.lanreren.report.common;

import com.lanreren.reader.common.api.DocSlice;
import com.lanreren.util.helpers.StringHelper;

import java.awt.Image;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.NullMarked;

/**
 * Build a neutral text/table tree from a {@link DocSlice}.
 * This model keeps table structure as positioned cell content and does not apply rendering format.
 */
public final class DocSliceTableModel {
	/** A block of plain text or table content. */
	public sealed interface Block permits TextBlock, TableBlock {
	}

	/** Records text content outside table cells. */
	public record TextBlock(@NonNull Content content) implements Block {
	}

	/** Records visual table rows built from cell-separator characters in the source slice. */
	public record TableBlock(List<List<@NonNull Content>> rows) implements Block {
	}

	private DocSliceTableModel() {
	}

	/**
	 * Convert document slice to structured block representation.
	 * Separates continuous text blocks from table regions based on cell markers in the slice.
	 * Groups adjacent cell-marked characters into rows and tables.
	 *
	 * @param pSlice input document slice with character metadata
	 * @return immutable list of blocks (text and table instances in document order)
	 */
	public static List<Block> of(final DocSlice pSlice) {
		// A null or empty slice yields no blocks.
		if (pSlice == null || pSlice.length() == 0) {
			return List.of();
		}

		final var logicalLines = new ArrayList<LogicalLine>();
		var current = new LogicalLine();
		for (var i = 0; i < pSlice.length(); i++) {
			final var info = pSlice.getCharInfoAt(i);
			final var nextInfo = (i + 1 < pSlice.length()) ? pSlice.getCharInfoAt(i + 1) : null;
			if (info.isNewSection() || info.isNewLine()) {
				if (info.isSameCell()) {
					// The break goes only into the cell; raw text, used for text blocks, gets just
					// the character.
					current.cell().append('\n');
				} else {
					// Lines with no text that are not table rows are dropped, so repeated breaks
					// leave no empty lines.
					if (current.hasContent()) {
						// Terminated lines get a newline when joined into a text block; the last
						// line never does.
						current.terminated = true;
						logicalLines.add(current);
					}
					current = new LogicalLine();
				}
				if (info.isNewCell()) {
					current.table = true;
				}
			} else if (info.isNewCell()) {
				current.table = true;
				// A cell marker at line start reuses the initial empty cell instead of adding an
				// empty leading one.
				if (current.raw.text.length() > 0) {
					current.cells.add(new MutableContent());
				}
			}
			if (info.isNewBullet() && nextInfo != null
					&& !StringHelper.isBullet(info.getCharacter(), nextInfo.getImage() != null ? ' ' : nextInfo.getCharacter())) {
				current.cell().append('\u2022').append(' ');
				current.raw.append('\u2022').append(' ');
			}
			final var image = info.getImage();
			if (image != null) {
				// The image is keyed by the offset its own character is about to take, in both the
				// cell and the raw text.
				current.cell().images.put(current.cell().text.length(), image);
				current.raw.images.put(current.raw.text.length(), image);
			}
			current.cell().append(info.getCharacter());
			current.raw.append(info.getCharacter());
		}
		if (current.hasContent()) {
			logicalLines.add(current);
		}

		final List<DocSliceTableModel.Block> blocks = new ArrayList<>();
		var lineIndex = 0;
		while (lineIndex < logicalLines.size()) {
			if (!logicalLines.get(lineIndex).table) {
				var text = new MutableContent();
				while (lineIndex < logicalLines.size() && !logicalLines.get(lineIndex).table) {
					final var line = logicalLines.get(lineIndex++);
					text.append(line.raw);
					if (line.terminated) {
						text.append('\n');
					}
				}
				blocks.add(new TextBlock(text.freeze()));
			} else {
				final var tableRows = new ArrayList<List<Content>>();
				var width = 0;
				while (lineIndex < logicalLines.size() && logicalLines.get(lineIndex).table) {
					final var row = new ArrayList<Content>();
					for (var cell : logicalLines.get(lineIndex++).cells) {
						final var frozen = cell.freeze();
						// Cells without images that hold only whitespace or no-break spaces become empty.
						row.add(frozen.images().isEmpty() && frozen.text().replace('\u00A0', ' ').isBlank()
								? new Content("", Map.of()) : frozen);
					}
					width = Math.max(width, row.size());
					tableRows.add(row);
				}
				for (var row : tableRows) {
					// Short rows are padded with empty cells, e.g. rows of 3 and 1 cells both end
					// with 3.
					while (row.size() < width) {
						row.add(new Content("", Map.of()));
					}
				}
				var frozenRows = List.copyOf(tableRows.stream().map(row -> List.copyOf(row)).toList());
				blocks.add(new TableBlock(frozenRows));
			}
		}
		return List.copyOf(blocks);
	}

	/** Immutable text with images keyed by plain-text offset. */
	@NullMarked
	public record Content(String text, Map<Integer,@NonNull Image> images) {
	}

	@NullMarked
	private static final class MutableContent {
		private final StringBuilder text = new StringBuilder();
		private final Map<Integer,@NonNull Image> images = new LinkedHashMap<>();

		MutableContent append(char pCharacter) {
			text.append(pCharacter);
			return this;
		}

		MutableContent append(MutableContent pContent) {
			for (var entry : pContent.images.entrySet()) {
				// Image offsets shift by the current length, e.g. offset 2 appended after 5
				// characters becomes 7.
				images.put(text.length() + entry.getKey(), entry.getValue());
			}
			text.append(pContent.text);
			return this;
		}

		Content freeze() {
			return new Content(text.toString(), Collections.unmodifiableMap(new LinkedHashMap<>(images)));
		}
	}

	private static final class LogicalLine {
		/**
		 * A line starts with one cell, so cell() always has a cell to return.
		 */
		private final List<MutableContent> cells = new ArrayList<>(List.of(new MutableContent()));
		private final @NonNull MutableContent raw = new MutableContent();
		private boolean table;
		private boolean terminated;

		MutableContent cell() {
			return cells.get(cells.size() - 1);
		}

		boolean hasContent() {
			// Table rows count as content even without text.
			return table || raw.text.length() > 0;
		}
	}
}
