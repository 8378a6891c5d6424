/*
 * Builds one sample text that a pattern matches, in a single left-to-right scan that appends
 * literal text to a buffer. lAtom is where the last atom's text starts. The stack holds the buffer
 * position at each open group, so a quantifier allowing zero can cut off the last atom or group.
 */
package com.lanreren.util.helpers;

import java.util.ArrayDeque;

import org.jspecify.annotations.NullMarked;

/**
 * Regular expression helpers.
 */
@NullMarked
public final class RegexpHelper {
	private RegexpHelper() {
	}

	/**
	 * Returns the literal text a user types to match a configured pattern, e.g. "\[COVER\]"
	 * gives "[COVER]". A plain-text pattern is returned unchanged. In a regular expression,
	 * escaped and quoted (\Q...\E) characters are kept, \s becomes a space and \t a tab, other
	 * escapes (\d, \b...), anchors and group marks are dropped, "." is kept, a class gives its
	 * first member, an alternation its first branch, and an atom or group is kept once unless its
	 * quantifier allows zero.
	 *
	 * @param pAdvancedRegexp True when the pattern is a regular expression.
	 * @param pPattern The configured pattern.
	 * @return The text that matches the pattern.
	 */
	public static String reverseRegex(boolean pAdvancedRegexp, String pPattern) {
		if (!pAdvancedRegexp) {
			return pPattern;
		}
		int lLength = pPattern.length();
		StringBuilder lText = new StringBuilder();
		ArrayDeque<Integer> lGroups = new ArrayDeque<>();
		int lAtom = 0;
		int i = 0;
		while (i < lLength) {
			char lChar = pPattern.charAt(i++);
			int lStart = lText.length();
			// A backslash ending the pattern fails this test, and the last branch keeps it as
			// text.
			if (lChar == '\\' && i < lLength) {
				char lEscaped = pPattern.charAt(i++);
				if (lEscaped == 'Q') {
					int lEnd = pPattern.indexOf("\\E", i);
					lEnd = lEnd < 0 ? lLength : lEnd;
					lText.append(pPattern, i, lEnd);
					i = Math.min(lLength, lEnd + 2);
				} else if (lEscaped == 's' || lEscaped == 't') {
					lText.append(lEscaped == 's' ? ' ' : '\t');
				} else if (!Character.isLetterOrDigit(lEscaped)) {
					lText.append(lEscaped);
				}
			} else if (lChar == '[') {
				// first member of the class, none for a negated one; then skip to the closing ']'
				boolean lNegated = i < lLength && pPattern.charAt(i) == '^';
				i += lNegated ? 1 : 0;
				if (i < lLength && pPattern.charAt(i) == '\\') {
					i++;
				}
				if (i < lLength && !lNegated) {
					lText.append(pPattern.charAt(i));
				}
				// Starts after the first member and skips escaped characters, so "[a\]b]" ends at
				// its last ']'.
				for (i++; i < lLength && pPattern.charAt(i) != ']'; i++) {
					i += pPattern.charAt(i) == '\\' ? 1 : 0;
				}
				i++;
			} else if (lChar == '*' || lChar == '?' || lChar == '+' || lChar == '{') {
				// quantifier of the last atom
				boolean lOptional = lChar == '*' || lChar == '?';
				if (lChar == '{') {
					int lEnd = pPattern.indexOf('}', i);
					lEnd = lEnd < 0 ? lLength : lEnd;
					// The bounds count as optional when the minimum is zero or empty: "0,3" and
					// ",3" are, "2" and "1,4" are not.
					lOptional = pPattern.substring(i, lEnd).matches("0*(,.*)?");
					i = Math.min(lLength, lEnd + 1);
				}
				if (lOptional) {
					// For "ab?c", lAtom is 1 after b, so '?' cuts the buffer to "a", and c then
					// gives "ac".
					lText.setLength(lAtom);
				}
				i += i < lLength && (pPattern.charAt(i) == '?' || pPattern.charAt(i) == '+') ? 1 : 0;
				continue;
			} else if (lChar == '(') {
				lGroups.push(lStart);
				// Skips the two characters after "(", such as "?:" in "(?:ab)".
				i += i + 1 < lLength && pPattern.charAt(i) == '?' ? 2 : 0;
			} else if (lChar == ')') {
				// The group's start becomes this token's start. For "(ab)*c", lAtom falls back to
				// 0, '*' empties the buffer and the result is "c".
				lStart = lGroups.isEmpty() ? lStart : lGroups.pop();
			} else if (lChar == '|') {
				// keep the first branch: skip to the end of the enclosing group
				for (int lDepth = 0; i < lLength && (lDepth > 0 || pPattern.charAt(i) != ')'); i++) {
					char lSkipped = pPattern.charAt(i);
					lDepth += lSkipped == '(' ? 1 : lSkipped == ')' ? -1 : 0;
					i += lSkipped == '\\' ? 1 : 0;
				}
			} else if (lChar != '^' && lChar != '$') {
				lText.append(lChar);
			}
			lAtom = lStart;
		}
		return lText.toString();
	}
}
