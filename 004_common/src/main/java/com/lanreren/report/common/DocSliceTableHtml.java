package com.lanreren.report.common;

import com.lanreren.reader.common.api.DocSlice;
import com.lanreren.shared.ColorScheme;
import com.lanreren.util.helpers.StringHelper;

import java.awt.Image;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.UnaryOperator;

import org.jspecify.annotations.NonNull;

/** Format DocSlice with table into html */
public final class DocSliceTableHtml {
	private DocSliceTableHtml() {
	}

	/**
	 * Render DocSlice to HTML, using appropriate formatting based on table layout.
	 * <p>
	 * If table formatting is disabled or no tables exist, wraps plain text in the appropriate HTML block.
	 * Otherwise, renders structured table content using either RC (coordinate) or generic table formatting.
	 *
	 * @param pHistoricalText text to render when tab formatting is used and the slice has no images
	 * @param pSlice document slice containing text, image, and table metadata
	 * @param pFormatting table rendering mode
	 * @param pTextRenderer formatter for individual text spans
	 * @param pTabStart opening HTML tag when returning tab-formatted text
	 * @param pTabEnd closing HTML tag when returning tab-formatted text
	 * @param pStructuredStart opening HTML tag when returning structured table content
	 * @param pStructuredEnd closing HTML tag when returning structured table content
	 * @param pImages registry used to render text together with its images
	 * @return HTML rendering
	 */
	public static String of(final String pHistoricalText, final DocSlice pSlice, final TableFormatting pFormatting,
			final @NonNull UnaryOperator<String> pTextRenderer, final String pTabStart, final String pTabEnd,
			final String pStructuredStart, final String pStructuredEnd, final HtmlImageRegistry pImages) {
		// The block model is built once and serves both the table check and the structured
		// rendering.
		final List<DocSliceTableModel.Block> blocks = DocSliceTableModel.of(pSlice);
		final boolean hasTable = blocks.stream().anyMatch(block -> block instanceof DocSliceTableModel.TableBlock);
		// Tab mode, and any slice without table blocks, takes the flat path below and ignores the
		// structured tags.
		if (pFormatting == TableFormatting.TAB || !hasTable) {
			final var builtText = new StringBuilder();
			final var imagePositions = new LinkedHashMap<Integer,@NonNull Image>();

			for (var i = 0; i < pSlice.length(); i++) {
				final var info = pSlice.getCharInfoAt(i);
				if (info.isNewSection() || info.isNewLine()) {
					if (info.isSameCell()) {
						// A word joiner precedes a break that stays inside the same cell, so
						// in-cell breaks differ from row breaks in the text.
						builtText.append(StringWithFormat.SAME_CELL_NEWLINE_MARKER);
					}
					builtText.append('\n');
				} else if (info.isNewCell()) {
					builtText.append('\t');
				}
				final var nextInfo = (i + 1 < pSlice.length()) ? pSlice.getCharInfoAt(i + 1) : null;
				// A bullet is added only when the character is not already a bullet; a following
				// image counts as a space.
				if (info.isNewBullet() && nextInfo != null &&
						!StringHelper.isBullet(info.getCharacter(), nextInfo.isImage() ? ' ' : nextInfo.getCharacter())) {
					builtText.append('\u2022').append(' ');
				}
				if (info.isImage()) {
					// The key is the offset the image's own character gets in the built text.
					imagePositions.put(builtText.length(), Objects.requireNonNull(info.getImage()));
				}
				builtText.append(info.getCharacter());
			}

			if (imagePositions != null && !imagePositions.isEmpty()) {
				return pTabStart + pImages.render(new DocSliceTableModel.Content(builtText.toString(), imagePositions), pTextRenderer)
						+ pTabEnd;
			}

			// Without images the built text is discarded and the historical text is rendered
			// instead.
			return pTabStart + pTextRenderer.apply(pHistoricalText) + pTabEnd;
		}

		final var sb = new StringBuilder(pStructuredStart);
		if (pFormatting == TableFormatting.RC) {
			appendRc(sb, blocks, pTextRenderer, pImages);
		} else {
			appendTables(sb, blocks, pTextRenderer, pImages);
		}
		sb.append(pStructuredEnd);
		return sb.toString();
	}

	private static void appendRc(final StringBuilder pOut, final List<DocSliceTableModel.Block> pBlocks,
			final @NonNull UnaryOperator<String> pTextRenderer, final HtmlImageRegistry pImages) {
		// Uppercase hex with Locale.ROOT, e.g. red 255, green 0, blue 16 gives "#FF0010".
		final String coordinateColor = String.format(Locale.ROOT, "#%02X%02X%02X",
				ColorScheme.TABLE_COORDINATE.getRed(),
				ColorScheme.TABLE_COORDINATE.getGreen(),
				ColorScheme.TABLE_COORDINATE.getBlue());
		for (var block : pBlocks) {
			if (block instanceof DocSliceTableModel.TextBlock text) {
				pOut.append(pImages.render(text.content(), pTextRenderer));
			} else {
				final var table = (DocSliceTableModel.TableBlock) block;
				// Empty cells emit nothing, and a line break goes only between emitted cells,
				// never before the first one.
				var hasPrimary = false;
				pOut.append("<div class=\"embedded-table-rc\">");
				for (var r = 0; r < table.rows().size(); r++) {
					final var row = table.rows().get(r);
					for (var c = 0; c < row.size(); c++) {
						final var cell = row.get(c);
						if (!cell.text().isEmpty() || !cell.images().isEmpty()) {
							if (hasPrimary) {
								pOut.append("<br>");
							}
							pOut.append("<span class=\"table-coordinate\" style=\"color:")
									.append(coordinateColor)
									.append("\">[R").append(r + 1).append('C').append(c + 1).append("]</span> ")
									.append(pImages.render(cell, pTextRenderer));
							hasPrimary = true;
						}
					}
				}
				pOut.append("</div>");
			}
		}
	}

	private static void appendTables(final StringBuilder pOut, final List<DocSliceTableModel.Block> pBlocks,
			final @NonNull UnaryOperator<String> pTextRenderer, final HtmlImageRegistry pImages) {
		for (var block : pBlocks) {
			if (block instanceof DocSliceTableModel.TextBlock text) {
				pOut.append(pImages.render(text.content(), pTextRenderer));
			} else {
				final var table = (DocSliceTableModel.TableBlock) block;
				pOut.append("<table class=\"rc-table embedded-table\"><tbody>");
				for (var row : table.rows()) {
					pOut.append("<tr>");
					for (var cell : row) {
						// Every cell is emitted, including empty ones, so the grid keeps the
						// padded width from the model.
						pOut.append("<td>").append(pImages.render(cell, pTextRenderer)).append("</td>");
					}
					pOut.append("</tr>");
				}
				pOut.append("</tbody></table>");
			}
		}
	}
}
