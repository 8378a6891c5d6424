/*
 * Holds the application's fixed colours as public Color constants and turns CSS templates into
 * real CSS by filling ${NAME} placeholders with them. resolveCss finds each name by reflection
 * among the public fields, so a new public Color constant can be used in templates at once, with
 * no list to update.
 */
package com.lanreren.shared;

import java.awt.Color;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.NullMarked;

/**
 * The application's colours, used by the reports.
 */
@NullMarked
public final class ColorScheme {
	/**
	 * Each constant is built from a 0xRRGGBB integer, so it is fully opaque; resolveCss emits only
	 * its red, green and blue parts.
	 */
	public static final Color REPORT_TITLE_BACKGROUND = new Color(0x1F4E79);
	public static final Color REPORT_TITLE_TEXT = new Color(0xFFFFFF);
	public static final Color REPORT_NOTE_BACKGROUND = new Color(0xFFF2CC);
	public static final Color REPORT_TABLE_BORDER = new Color(0xBFBFBF);
	public static final Color REPORT_TABLE_BACKGROUND = new Color(0xFFFFFF);
	public static final Color REPORT_TABLE_HEADER = new Color(0xDDEBF7);
	public static final Color REPORT_SOFT_BACKGROUND = new Color(0xEAF1F8);
	public static final Color REPORT_TEXT = new Color(0x202020);
	public static final Color REPORT_MUTED_TEXT = new Color(0x707070);
	public static final Color REPORT_LINK = new Color(0x8B4513);
	public static final Color REPORT_LINK_TEXT = new Color(0x0563C1);
	public static final Color REPORT_PRINTED_LINK = new Color(0x202020);
	public static final Color REPORT_LEGEND_BORDER = new Color(0x404040);
	public static final Color REPORT_PIE_OUTLINE = new Color(0x404040);
	public static final Color REPORT_DELETED_BACKGROUND = new Color(0xD9D9D9);
	public static final Color REPORT_MODIFIED_BACKGROUND = new Color(0xFFEB9C);
	public static final Color REPORT_COMPARISON_REMOVED = new Color(0xC00000);
	public static final Color REPORT_COMPARISON_ADDED = new Color(0x00B050);
	public static final Color MESSAGE_ERROR = new Color(0xC00000);
	public static final Color STATUS_CORRECT = new Color(0x339933);
	public static final Color TABLE_COORDINATE = new Color(0x7F7F7F);

	/** A colour placeholder: ${NAME} with NAME a constant of this class. */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([A-Z][A-Z0-9_]*)\\}");

	private ColorScheme() {
		// private constructor to prevent instantiation.
	}

	/**
	 * Replaces each ${NAME} by the colour constant NAME in CSS form, e.g. "#1F4E79".
	 *
	 * @param pCss The CSS text.
	 * @return The CSS text with its colours.
	 * @throws IllegalArgumentException When NAME is no colour of this class.
	 */
	public static String resolveCss(String pCss) {
		Matcher lMatcher = PLACEHOLDER.matcher(pCss);
		StringBuilder lResult = new StringBuilder();
		while (lMatcher.find()) {
			Color lColor;
			try {
				// getField sees only public fields, so the name of a private member such as
				// PLACEHOLDER fails with NoSuchFieldException. A public field of another type
				// fails the cast. get(null) works because the fields are static.
				lColor = (Color) ColorScheme.class.getField(lMatcher.group(1)).get(null);
			} catch (ReflectiveOperationException | ClassCastException e) {
				throw new IllegalArgumentException("Unknown colour: " + lMatcher.group(1), e);
			}
			// Writes each channel as two upper-case hex digits: REPORT_TITLE_BACKGROUND gives
			// 0x1F, 0x4E and 0x79, hence "#1F4E79". The result holds no $ or backslash, so
			// appendReplacement takes it literally.
			lMatcher.appendReplacement(lResult, String.format(Locale.ROOT, "#%02X%02X%02X",
					lColor.getRed(), lColor.getGreen(), lColor.getBlue()));
		}
		// Copies the text after the last match. A text with no placeholder comes back unchanged,
		// and lower-case names such as ${red} never match and stay as written.
		return lMatcher.appendTail(lResult).toString();
	}
}
