package com.lanreren.util.helpers;

import org.jspecify.annotations.NullMarked;

/**
 * XML text helpers.
 */
@NullMarked
public final class XmlHelper {
	private XmlHelper() {
	}

	/**
	 * Makes a text safe for an XML writer, which escapes the markup itself: see
	 * {@link #escapeNonPrintable(CharSequence)}.
	 *
	 * @param pText The text.
	 * @return The text with only characters XML 1.0 allows.
	 */
	public static String escape(CharSequence pText) {
		return escapeNonPrintable(pText);
	}

	/**
	 * Makes a text acceptable to XML 1.0 writers, which do not escape the characters XML 1.0
	 * forbids. Each such character (a control character other than tab, LF and CR, U+FFFE,
	 * U+FFFF or a lone surrogate) becomes a backslash, "u" and its four hexadecimal digits, as in
	 * Java source; other characters, markup characters included, are kept.
	 *
	 * @param pText The text.
	 * @return The text with only characters XML 1.0 allows.
	 */
	public static String escapeNonPrintable(CharSequence pText) {
		StringBuilder lResult = new StringBuilder(pText.length());
		pText.codePoints().forEach(c -> {
			// codePoints joins surrogate pairs into values above 0xFFFF, which are kept. A lone
			// surrogate arrives as 0xD800–0xDFFF and is escaped.
			if (c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD)
					|| c >= 0x10000) {
				lResult.appendCodePoint(c);
			} else {
				lResult.append(String.format("\\u%04X", c));
			}
		});
		return lResult.toString();
	}
}
