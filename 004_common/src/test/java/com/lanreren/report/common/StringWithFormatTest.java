/*
 * Checks the index map of the StringWithFormat that TableFormatting.project builds. Offsets in the
 * plain slice text map to offsets in the rendered text, and a range maps to several rendered
 * ranges where labels or borders split it. A length limit cuts the rendering, adds an ellipsis,
 * and unmaps every origin index past the cut. Out-of-range or reversed input gives -1 instead of
 * an exception.
 */
package com.lanreren.report.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanreren.reader.common.api.DocSlice;
import com.lanreren.report.common.StringWithFormat.MappedRange;
import com.lanreren.report.common.StringWithFormat.ParagraphType;
import com.lanreren.report.common.StringWithFormat.Part;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

class StringWithFormatTest {

	// origin text "Reqa1b1a2\uFFFCEnd": 'a' of a1 is at 3, 'b' of b1 at 5, 'E' at 10
	private final DocSlice slice =
			SliceBuilder.tableWithImage(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB));

	@Test
	void originIndexesMapToRenderedPositions() {
		// "Req\n[R1C1] a1\n[R1C2] b1\n[R2C1] a2\n[R2C2] \uFFFC\nEnd"
		var lRc = TableFormatting.RC.project(slice, Integer.MAX_VALUE);
		// Origin 3 lands after "Req", a line break, "[R1C1]" and a space: 4 + 6 + 1 = 11.
		assertEquals(11, lRc.getNewIndex(3));
		// Each of the first three labelled lines takes 10 characters and the image line takes 9,
		// so End starts at 4 + 10 + 10 + 10 + 9 = 43.
		assertEquals(43, lRc.getNewIndex(10));
		assertEquals(-1, lRc.getNewIndex(-1));
		// The origin has 13 characters, so 13 is one past the end and unmapped, like a negative
		// index.
		assertEquals(-1, lRc.getNewIndex(13));
		// Both ends are mapped separately: origin 6 is the "1" of b1, and since "b" is rendered at
		// 21, it maps to 22.
		assertArrayEquals(new int[] { 11, 22 }, lRc.getNewIndex(3, 6));
		// A start after the end unmaps both.
		assertArrayEquals(new int[] { -1, -1 }, lRc.getNewIndex(6, 3));
		// cells a1 and b1 are contiguous in the origin but split by a coordinate label
		assertEquals(List.of(new MappedRange(11, 13), new MappedRange(21, 23)), lRc.getNewRanges(3, 7));
		// A negative start is clamped to 0, so only the "Req" prefix maps; an empty range maps to
		// no range.
		assertEquals(List.of(new MappedRange(0, 3)), lRc.getNewRanges(-5, 3));
		assertEquals(List.of(), lRc.getNewRanges(3, 3));

		// grid: "Req\n" + border line of 12, then "| a1"
		var lGrid = TableFormatting.GRID.project(slice, Integer.MAX_VALUE);
		// The "a" follows "Req" with its line break (4), the border (12) and the "| " before the
		// cell (2): 18.
		assertEquals(18, lGrid.getNewIndex(3));
		// Checked through charAt, so the test does not depend on the cell padding.
		assertEquals('b', lGrid.charAt(lGrid.getNewIndex(5)));
	}

	@Test
	void truncationAppendsEllipsisAndUnmapsCutIndexes() {
		// A limit of 8 keeps 5 characters plus "...". Origin 3 survives at 4; origin 4 and
		// everything after it are cut.
		var lTab = TableFormatting.TAB.project(slice, 8);
		assertEquals("Req\na...", lTab.toText());
		assertEquals(4, lTab.getNewIndex(3));
		assertEquals(-1, lTab.getNewIndex(4));
		assertEquals(-1, lTab.getNewIndex(10));

		// 16 keeps 13 characters plus the ellipsis. The cut TABLE part loses its line break, and
		// the ellipsis is a STANDARD part of its own.
		var lRc = TableFormatting.RC.project(slice, 16);
		assertEquals("Req\n[R1C1] a1...", lRc.toText());
		assertEquals(List.of(new Part("Req\n", ParagraphType.STANDARD),
				new Part("[R1C1]", ParagraphType.TABLE_COORDINATE), new Part(" a1", ParagraphType.TABLE),
				new Part("...", ParagraphType.STANDARD)), lRc.parts());
		// Origin 4, the "1" of a1, is the last kept character, at 12; origin 5 lies past the cut.
		assertEquals(12, lRc.getNewIndex(4));
		assertEquals(-1, lRc.getNewIndex(5));

		// 20 keeps 17 characters: "Req", its line break, the border and the first pipe. No cell
		// text survives, so even origin 3 is unmapped.
		var lGrid = TableFormatting.GRID.project(slice, 20);
		assertEquals("Req\n-----------\n|...", lGrid.toText());
		assertEquals(List.of(new Part("Req\n", ParagraphType.STANDARD),
				new Part("-----------\n|", ParagraphType.TABLE), new Part("...", ParagraphType.STANDARD)),
				lGrid.parts());
		// Origin 2, the "q" of Req, is still kept at 2.
		assertEquals(2, lGrid.getNewIndex(2));
		assertEquals(-1, lGrid.getNewIndex(3));

		// a text that fits keeps all its characters
		for (var lFormat : TableFormatting.values()) {
			var lFull = lFormat.project(slice, Integer.MAX_VALUE).toText();
			assertEquals(lFull, lFormat.project(slice, lFull.length()).toText(), lFormat.name());
		}

		// below four characters the text is cut without ellipsis
		for (var lFormat : TableFormatting.values()) {
			// A limit of 3 leaves no room for the ellipsis, so only the first three characters
			// remain.
			assertEquals("Req", lFormat.project(slice, 3).toText(), lFormat.name());
		}
	}
}
