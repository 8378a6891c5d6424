/*
 * Checks how DocSliceTableModel splits a slice into table and text blocks. Short rows are padded
 * with empty cells up to the widest row, and text blocks record where each image sits.
 */
package com.lanreren.report.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanreren.report.common.DocSliceTableModel.Content;
import com.lanreren.report.common.DocSliceTableModel.TableBlock;
import com.lanreren.report.common.DocSliceTableModel.TextBlock;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DocSliceTableModelTest {

	/**
	 * Content with no images, used for plain cells and text.
	 */
	private static Content content(String pText) {
		return new Content(pText, Map.of());
	}

	@Test
	void splitsTextAndTableBlocksAndPadsRows() {
		var lImage = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
		// Row x has three cells, the second a non-breaking space plus a space that the model turns
		// into an empty string. Row y has only one cell and is padded to three.
		var lSlice = new SliceBuilder()
				.row("x").cell("\u00A0 ").cell("z")
				.row("y")
				.line("after").line("c").image(lImage, false)
				.row("p").cellBreak("q")
				.build();

		// The image lands at offset 7 of the text block: "after" takes 0 to 4, the line break 5,
		// and "c" 6.
		var lBlocks = DocSliceTableModel.of(lSlice);

		assertEquals(List.of(
				new TableBlock(List.of(List.of(content("x"), content(""), content("z")),
						List.of(content("y"), content(""), content("")))),
				new TextBlock(new Content("after\nc\uFFFC\n", Map.of(7, lImage))),
				new TableBlock(List.of(List.of(content("p\nq"))))), lBlocks);
		// An empty slice gives no blocks at all, not one empty text block.
		assertEquals(List.of(), DocSliceTableModel.of(new SliceBuilder().build()));
	}
}
