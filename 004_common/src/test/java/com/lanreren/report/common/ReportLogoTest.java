/*
 * Checks ReportLogo.readDataUri, which reads a logo file and returns it as a base64 data URI after
 * checking its type and size. SVG sizes come from width and height or from a viewBox. A wrong
 * size, a missing size, a non-SVG root, a DOCTYPE, content that does not match the extension, or
 * an unsupported extension each throw an IOException naming the reason.
 */
package com.lanreren.report.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportLogoTest {
	/**
	 * The shared part of the size rejection messages, matched with contains so the exact limits in
	 * the message stay outside the test.
	 */
	private static final String SIZE_ERROR = "dimensions must be";

	@TempDir
	Path dir;

	/**
	 * Writes an empty SVG element with the SVG namespace and the given attributes; every call
	 * overwrites the same logo.svg.
	 */
	private File svg(String pAttributes) throws IOException {
		var lFile = dir.resolve("logo.svg");
		Files.writeString(lFile, "<svg xmlns=\"http://www.w3.org/2000/svg\" " + pAttributes + "/>");
		return lFile.toFile();
	}

	/**
	 * Writes a blank PNG of the given size under any name, so an extension that differs from the
	 * content can be tested.
	 */
	private File png(String pName, int pWidth, int pHeight) throws IOException {
		var lFile = dir.resolve(pName).toFile();
		ImageIO.write(new BufferedImage(pWidth, pHeight, BufferedImage.TYPE_INT_RGB), "png", lFile);
		return lFile;
	}

	private static void assertRejected(File pFile, String pReason) {
		// The call must throw IOException with a message containing the reason; the full message
		// is shown on failure.
		var lMessage = assertThrows(IOException.class, () -> ReportLogo.readDataUri(pFile)).getMessage();
		assertTrue(lMessage.contains(pReason), lMessage);
	}

	@Test
	void svgSizeComesFromAttributesOrViewBox() throws Exception {
		var lValid = svg("width=\"1200\" height=\"200\"");
		// An accepted SVG comes back byte for byte in base64, behind the svg+xml media type.
		assertEquals("data:image/svg+xml;base64," + Base64.getEncoder().encodeToString(Files.readAllBytes(lValid.toPath())),
				ReportLogo.readDataUri(lValid));
		// With a width in inches or percent, the accepted size comes from the viewBox, whose
		// numbers may be separated by spaces or by commas.
		ReportLogo.readDataUri(svg("width=\"12.5in\" viewBox=\"0 0 600 100\""));
		ReportLogo.readDataUri(svg("width=\"100%\" viewBox=\"0,0,1200,200\""));

		assertRejected(svg("width=\"1200\" height=\"180\""), SIZE_ERROR);
		assertRejected(svg("width=\"1200\" viewBox=\"0 0 600 200\""), SIZE_ERROR);
		assertRejected(svg("viewBox=\"0 0 900 150\""), SIZE_ERROR);
		assertRejected(svg("width=\"1200\""), "Missing SVG report logo dimensions");
	}

	@Test
	void svgWithOtherRootIsRejected() throws Exception {
		var lFile = dir.resolve("logo.svg");
		Files.writeString(lFile, "<html xmlns=\"http://www.w3.org/1999/xhtml\" width=\"1200\" height=\"200\"/>");
		assertRejected(lFile.toFile(), "not an SVG image");
		// The right root name without the SVG namespace is still not an SVG image.
		Files.writeString(lFile, "<svg width=\"1200\" height=\"200\"/>");
		assertRejected(lFile.toFile(), "not an SVG image");
		// a DOCTYPE could pull external content, so it is refused
		Files.writeString(lFile, "<!DOCTYPE svg [<!ENTITY w \"1200\">]>"
				+ "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"&w;\" height=\"200\"/>");
		assertRejected(lFile.toFile(), "Invalid SVG report logo");
	}

	@Test
	void rasterSizeAndFormatAreChecked() throws Exception {
		var lValid = png("logo.png", 1200, 200);
		assertEquals("data:image/png;base64," + Base64.getEncoder().encodeToString(Files.readAllBytes(lValid.toPath())),
				ReportLogo.readDataUri(lValid));

		assertRejected(png("narrow.png", 900, 150), SIZE_ERROR);
		assertRejected(png("square.png", 1200, 1200), SIZE_ERROR);
		// PNG content under a .jpg name is refused as a mismatch, and a .bmp name is refused as
		// unsupported even though the bytes are a valid PNG.
		assertRejected(png("logo.jpg", 1200, 200), "does not match its extension");
		assertRejected(png("logo.bmp", 1200, 200), "Unsupported report logo format");
	}
}
