package com.lanreren.report.common;

import com.lanreren.reader.common.api.CharInfo;
import com.lanreren.reader.common.api.DocSlice;
import com.lanreren.reader.common.api.DocSliceProjection;
import com.lanreren.reader.common.api.DocSliceToText;
import com.lanreren.util.helpers.StringHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jspecify.annotations.NonNull;

/**
 * Static class for DocSlice to string conversion that use \t as cell separator.
 */
public final class DocSliceToStringWithFormatTab implements DocSliceProjection<StringWithFormat> {

    private DocSliceToStringWithFormatTab () {
        // private constructor to prevent instantiation.
    }

    /**
     * Create string representation of the DocSlice.
     *
     * Cell separators are reported as tabs.
     *
     * @param pSlice The slice object (can be null).
     * @return The textual representation.
     */
    public static StringWithFormat of (final DocSlice pSlice) {
        return of (pSlice, Integer.MAX_VALUE);
    }

    /**
     * Create string representation of the DocSlice with maximum length.
     *
     * Cell separators are reported as tabs.
     *
     * @param pSlice The slice object (can be null).
     * @param pMaxLength The maximum length of the string (negative values count as zero).
     * @return The textual representation.
     */
    public static StringWithFormat of (final DocSlice pSlice, final int pMaxLength) {
        // A null slice yields one part with null text, no position map and empty strings instead
        // of throwing.
        if (pSlice == null) { return new StringWithFormat(List.of(new StringWithFormat.Part(null,
                StringWithFormat.ParagraphType.STANDARD)), null, "", ""); }
        var stringFull = DocSliceToText.of(pSlice);
        // Maps each slice index to the offset of its character in the result; -1 marks an index
        // with no visible output.
        var mapAbsolute = new int[stringFull.length()];
        Arrays.fill(mapAbsolute, -1);
        var result = new StringBuilder(stringFull.length());
        for (var index = 0; index < pSlice.length(); index++) {
            var charInfo = pSlice.getCharInfoAt(index);
            // The character after index, null for the last one.
            var nextCharInfo = index + 1 < pSlice.length() ? pSlice.getCharInfoAt(index + 1) : null;

            // add new line
            if (charInfo.isNewSection() || charInfo.isNewLine()) {
                if (charInfo.isSameCell()) {
                    result.append(StringWithFormat.SAME_CELL_NEWLINE_MARKER); // Use word joiner (U+2060) to separate an empty cell from the next cell.
                }
                result.append('\n');
            } else if (charInfo.isNewCell()) {
                result.append('\t');
            }

            // add bullet
            if (charInfo.isNewBullet() && nextCharInfo != null
                    && !StringHelper.isBullet(charInfo.getCharacter(), nextCharInfo.getImage() != null ? ' ' : nextCharInfo.getCharacter())) {
                // A bullet marker is inserted only when StringHelper.isBullet rejects this
                // character paired with the next one (an image counts as a space), and never on
                // the last character.
                result.append('\u2022').append(' '); // • = Bullet (U+2022), space (U+0020)
            }

            // standard character
            mapAbsolute[index] = result.length();
            result.append(charInfo.getCharacter());
        }
        int maxLength = Math.max(0, pMaxLength);
        boolean isLimited = result.length() > maxLength;
        // With maxLength 10 and 25 characters, 7 are kept plus "..." for 10 in total; below 4 the
        // text is cut to maxLength with no ellipsis.
        int length = isLimited && maxLength >= 4
                ? maxLength - 3
                : Math.min(result.length(), maxLength);
        String stringThis = result.substring(0, length);
        if (isLimited && maxLength >= 4) stringThis += "...";
        // Offsets cut off, including those hidden under the ellipsis, become unmapped.
        for (int i = 0; i < mapAbsolute.length; i++) {
            if (mapAbsolute[i] >= length)
                mapAbsolute[i] = -1;
        }
        List<StringWithFormat.@NonNull Part> parts = new ArrayList<>();
        parts.add(new StringWithFormat.Part(stringThis, StringWithFormat.ParagraphType.STANDARD));
        return new StringWithFormat(parts, mapAbsolute, stringThis, stringFull);
    }
}
