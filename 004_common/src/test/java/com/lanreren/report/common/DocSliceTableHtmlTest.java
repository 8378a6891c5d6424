/*
 * Renders one table slice holding an image to HTML in the RC and GRID layouts and compares the
 * markup exactly. The generated SVG is masked so that the cell text, coordinate labels and wrapper
 * tags can be compared on their own. Both renders share one HtmlImageRegistry, so their order
 * matters: the first render embeds the image data and the second only refers back to it.
 */
package com.lanreren.report.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.Locale;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class DocSliceTableHtmlTest {
	/**
	 * Matches the inline SVG of a requirement image up to the first closing tag, non-greedily, so
	 * that each image is replaced on its own.
	 */
	private static final Pattern SVG = Pattern.compile("<svg [^>]*class=\"requirement-image\".*?</svg>");

	@Test
	void rcAndGridRenderCellsAndImage() {
		var lSlice = SliceBuilder.tableWithImage(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB));
		// Upper-casing shows in the output which strings went through the text converter, for
		// example "Req" becomes "REQ" and "a1" becomes "A1".
		UnaryOperator<String> lText = pText -> pText.toUpperCase(Locale.ROOT);
		var lImages = new HtmlImageRegistry();

		// The pre tags do not appear in the expected result, while the div pair wraps the whole
		// output around the text before, inside and after the table.
		var lRc = DocSliceTableHtml.of("unused", lSlice, TableFormatting.RC, lText, "<pre>", "</pre>", "<div>",
				"</div>", lImages);
		var lSpan = "<span class=\"table-coordinate\" style=\"color:#7F7F7F\">";
		assertEquals("<div>REQ\n<div class=\"embedded-table-rc\">" + lSpan + "[R1C1]</span> A1<br>" + lSpan
				+ "[R1C2]</span> B1<br>" + lSpan + "[R2C1]</span> A2<br>" + lSpan + "[R2C2]</span> <IMG></div>END</div>",
				SVG.matcher(lRc).replaceAll("<IMG>"));
		var lSvg = SVG.matcher(lRc).results().findFirst().orElseThrow().group();
		// The SVG keeps the 4 by 2 pixel size of the source image as its width, height and
		// viewBox.
		assertTrue(lSvg.contains("width=\"4\" height=\"2\" viewBox=\"0 0 4 2\""), lSvg);
		assertTrue(lSvg.contains("xlink:href=\"data:image/png;base64,"), lSvg);

		// This call uses the same registry as the RC render, so it finds the image already
		// registered.
		var lGrid = DocSliceTableHtml.of("unused", lSlice, TableFormatting.GRID, lText, "<pre>", "</pre>", "<div>",
				"</div>", lImages);
		assertEquals("<div>REQ\n<table class=\"rc-table embedded-table\"><tbody><tr><td>A1</td><td>B1</td></tr>"
				+ "<tr><td>A2</td><td><IMG></td></tr></tbody></table>END</div>", SVG.matcher(lGrid).replaceAll("<IMG>"));
		// the registry already embedded this image, so the grid only references it
		assertFalse(lGrid.contains("base64"));
		assertTrue(lGrid.contains("<use href=\"#req-image-"));
	}
}
