/*
 * Tests for blanks, trims, detects bullets and chunks text, treating every Unicode space, such as
 * U+00A0, as blank. All string methods rely on isBlank(char), so changing it changes trimming and
 * bullet detection alike.
 */
package com.lanreren.util.helpers;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * String helpers that treat every Unicode space (no-break space included) as blank.
 */
@NullMarked
public final class StringHelper {
	/** Characters that mark a bullet item when a blank follows them. */
	private static final String BULLETS = "•◦▪▫‣⁃∙·○●■□►–—-*+";

	private StringHelper() {
	}

	/**
	 * @param pChar The character.
	 * @return True for a whitespace or Unicode space character.
	 */
	public static boolean isBlank(char pChar) {
		// isWhitespace misses no-break spaces and isSpaceChar misses tab and line breaks; together
		// they cover both.
		return Character.isWhitespace(pChar) || Character.isSpaceChar(pChar);
	}

	/**
	 * @param pText The text, or null.
	 * @return True when the text is null, empty or only blank characters.
	 */
	public static boolean isBlank(@Nullable String pText) {
		// Empty text gives true, since allMatch over no characters is true; characters are tested
		// as UTF-16 units.
		return pText == null || pText.chars().allMatch(c -> isBlank((char) c));
	}

	/**
	 * @param pText The text.
	 * @return The text without its leading and trailing blank characters.
	 */
	public static String trim(String pText) {
		int lStart = 0;
		int lEnd = pText.length();
		// Unlike String.trim, which removes only characters up to U+0020, this also removes
		// no-break and other Unicode spaces.
		while (lStart < lEnd && isBlank(pText.charAt(lStart))) {
			lStart++;
		}
		while (lEnd > lStart && isBlank(pText.charAt(lEnd - 1))) {
			lEnd--;
		}
		return pText.substring(lStart, lEnd);
	}

	/**
	 * Tells whether a text already starts with a bullet marker, such as "• " or "- ".
	 *
	 * @param pChar The character.
	 * @param pNext The character after it.
	 * @return True when the character is a bullet marker and the next one is blank.
	 */
	public static boolean isBullet(char pChar, char pNext) {
		return BULLETS.indexOf(pChar) >= 0 && isBlank(pNext);
	}

	/**
	 * @param pLine One line of text.
	 * @return True when the line starts, after blanks, with a bullet marker and a blank.
	 */
	public static boolean isBulletLine(String pLine) {
		int lIndex = 0;
		while (lIndex < pLine.length() && isBlank(pLine.charAt(lIndex))) {
			lIndex++;
		}
		// A marker needs a character after it: "- x" and "  • x" pass, while "-" alone and "-5"
		// fail.
		return lIndex + 1 < pLine.length() && isBullet(pLine.charAt(lIndex), pLine.charAt(lIndex + 1));
	}

	/**
	 * Cuts a text into pieces and joins them, e.g. ("abcde", 2, "|") gives "ab|cd|e".
	 *
	 * @param pText The text.
	 * @param pLength The length of every piece but the last, at least 1.
	 * @param pSeparator The text put between two pieces.
	 * @return The joined pieces.
	 */
	public static String chunkAndJoin(String pText, int pLength, String pSeparator) {
		StringBuilder lResult = new StringBuilder(pText.length());
		// pLength must be positive, since 0 never advances lStart. Empty text gives "". No
		// separator ends the result, so ("abcd", 2, "|") gives "ab|cd".
		for (int lStart = 0; lStart < pText.length(); lStart += pLength) {
			if (lStart > 0) {
				lResult.append(pSeparator);
			}
			lResult.append(pText, lStart, Math.min(pText.length(), lStart + pLength));
		}
		return lResult.toString();
	}
}
