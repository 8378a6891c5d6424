/*
 * Checks the three TableFormatting layouts and how a layout is chosen: from the project setting,
 * or by decoding a name. Decoding ignores case and falls back to TAB for null or unknown names.
 * One table slice is rendered as tab-separated lines, as coordinate-labelled cells and as a
 * bordered grid. Each result is compared as text, and RC is also compared as typed parts.
 */
package com.lanreren.report.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanreren.report.common.StringWithFormat.ParagraphType;
import com.lanreren.report.common.StringWithFormat.Part;
import com.lanreren.shared.LanrerenProject;
import com.lanreren.shared.PropertyID;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

class TableFormattingTest {

	@Test
	void projectSettingSelectsFormatWithTabDefault() {
		var lProject = new LanrerenProject(null);
		// A fresh project without the setting gives TAB.
		assertEquals(TableFormatting.TAB, TableFormatting.from(lProject));
		lProject.set(PropertyID.OPTION_REPORT_TABLE_FORMAT, "rc");
		assertEquals(TableFormatting.RC, TableFormatting.from(lProject));

		// Case is ignored when decoding.
		assertEquals(TableFormatting.GRID, TableFormatting.decode("Grid"));
		assertEquals(TableFormatting.TAB, TableFormatting.decode(null));
		// An unknown name falls back to TAB instead of failing.
		assertEquals(TableFormatting.TAB, TableFormatting.decode("columns"));
	}

	@Test
	void projectionsRenderCellsCoordinatesAndImage() {
		var lSlice = SliceBuilder.tableWithImage(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB));

		var lTab = TableFormatting.TAB.project(lSlice, Integer.MAX_VALUE);
		// TAB joins the cells of a row with tabs and the rows with line breaks, and hasTable
		// reports no table for it.
		assertEquals("Req\na1\tb1\na2\t\uFFFC\nEnd", lTab.toText());
		assertFalse(lTab.hasTable());

		var lRc = TableFormatting.RC.project(lSlice, Integer.MAX_VALUE);
		assertEquals("Req\n[R1C1] a1\n[R1C2] b1\n[R2C1] a2\n[R2C2] \uFFFC\nEnd", lRc.toText());
		// Labels are TABLE_COORDINATE parts, each cell's space, text and line break form a TABLE
		// part, and the text around the table is STANDARD.
		assertEquals(List.of(new Part("Req\n", ParagraphType.STANDARD),
				new Part("[R1C1]", ParagraphType.TABLE_COORDINATE), new Part(" a1\n", ParagraphType.TABLE),
				new Part("[R1C2]", ParagraphType.TABLE_COORDINATE), new Part(" b1\n", ParagraphType.TABLE),
				new Part("[R2C1]", ParagraphType.TABLE_COORDINATE), new Part(" a2\n", ParagraphType.TABLE),
				new Part("[R2C2]", ParagraphType.TABLE_COORDINATE), new Part(" \uFFFC\n", ParagraphType.TABLE),
				new Part("End", ParagraphType.STANDARD)), lRc.parts());
		assertTrue(lRc.hasTable());

		var lGrid = TableFormatting.GRID.project(lSlice, Integer.MAX_VALUE);
		var lBorder = "-----------\n";
		// Each cell is padded to the width of its widest entry, two characters here, with a space
		// on each side. That makes every row and every border 11 characters long.
		assertEquals("Req\n" + lBorder + "| a1 | b1 |\n" + lBorder + "| a2 | \uFFFC  |\n" + lBorder + "End",
				lGrid.toText());
		assertTrue(lGrid.hasTable());

		// every projection keeps the plain slice text as origin
		for (var lFormat : List.of(lTab, lRc, lGrid)) {
			// The unformatted text drops labels, borders and separators, keeping only the 13
			// origin characters.
			assertEquals("Reqa1b1a2\uFFFCEnd", lFormat.getUnformattedText());
		}
	}

	@Test
	void gridRendersTabSeparatedTextAsTable() {
		// No table flags are set here; the second line holds a literal tab between a1 and b1.
		var lSlice = new SliceBuilder().text("Req").line("a1\tb1").line("End").build();

		var lGrid = TableFormatting.GRID.project(lSlice, Integer.MAX_VALUE);
		var lBorder = "-----------\n";
		// GRID treats the tab-separated line as a one-row table and draws the same borders as for
		// a flagged table.
		assertEquals("Req\n" + lBorder + "| a1 | b1 |\n" + lBorder + "End", lGrid.toText());
		// the tab shows as the pipe between the cells
		assertEquals('|', lGrid.charAt(lGrid.getNewIndex(5)));
	}
}
