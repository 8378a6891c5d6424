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
	 * @param pText The text.
	 * @return The text with &amp;, &lt;, &gt;, &quot; and &apos; replaced by their entities.
	 */
	public static String escape(CharSequence pText) {
		StringBuilder lResult = new StringBuilder(pText.length());
		for (int i = 0; i < pText.length(); i++) {
			char lChar = pText.charAt(i);
			switch (lChar) {
			case '&' -> lResult.append("&amp;");
			case '<' -> lResult.append("&lt;");
			case '>' -> lResult.append("&gt;");
			case '"' -> lResult.append("&quot;");
			case '\'' -> lResult.append("&apos;");
			default -> lResult.append(lChar);
			}
		}
		return lResult.toString();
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
