package com.lanreren.report.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.NonNull;

/**
 * Text with rendering-position mapping metadata.
 * <p>
 * The object carries the rendered text together with:
 * <ul>
 *   <li>an immutable sequence of {@link Part Parts}</li>
 *   <li>a 0-based origin-to-new-index map</li>
 * </ul>
 */
public final class StringWithFormat implements CharSequence {

    /** Marker used to keep table-cell line breaks in the same cell. */
    public static final char SAME_CELL_NEWLINE_MARKER = '\u2060';

    /** Rendering strategy for a part. */
    public enum ParagraphType {
        /** Standard paragraph. */
        STANDARD,
        /** Paragraph inside a table cell. */
        TABLE,
        /** Logical table-coordinate paragraph. */
        TABLE_COORDINATE
    }

    /** Immutable segment of rendered text. */
    public record Part(String text, ParagraphType paragraphType) {
    }

    /**
     * Half-open mapped range in rendered text coordinates.
     *
     * @param startInclusive start index in rendered text
     * @param endExclusive exclusive end index in rendered text
     */
    public record MappedRange(int startInclusive, int endExclusive) {
    }

    private final List<@NonNull Part> parts;
    private final boolean hasTable;
    private final String formattedText;
    private final String originText;
    private final int[] originToNewIndex;

    /**
     * Internal constructor.
     *
     * @param pParts rendered parts
     * @param pOriginToNewIndex origin-to-new-index map or {@code null}
     * @param pFormattedText rendered text
     * @param pOriginText original text
     */
    StringWithFormat(List<@NonNull Part> pParts, int[] pOriginToNewIndex, String pFormattedText,
            String pOriginText) {
        // Copies the list so later changes to the caller's list never show through; null entries
        // are kept in the list but skipped when scanning for tables.
        parts = Collections.unmodifiableList(new ArrayList<>(pParts));
        boolean lHasTable = false;
        for (Part part : parts) {
            if (part == null) {
                continue;
            }
            if (part.paragraphType() == ParagraphType.TABLE
                    || part.paragraphType() == ParagraphType.TABLE_COORDINATE) {
                lHasTable = true;
                // One TABLE or TABLE_COORDINATE part is enough to set the flag, so the scan stops
                // at the first one.
                break;
            }
        }
        hasTable = lHasTable;
        // A null rendered text becomes empty, so length, charAt and toString never see null; the
        // origin text is stored as given and may be null.
        formattedText = pFormattedText == null ? "" : pFormattedText;
        originText = pOriginText;
        // Cloned so later writes to the caller's array cannot change the mapping.
        originToNewIndex = pOriginToNewIndex == null ? null : pOriginToNewIndex.clone();
    }

    /** Returns immutable rendered parts. */
    public List<@NonNull Part> parts() {
        return parts;
    }

    /** Returns rendered text. */
    public String toText() {
        return toString();
    }

    /**
     * Maps an origin 0-based index to rendered text index.
     *
     * @param pOriginIndex origin index
     * @return rendered index, or {@code -1} when unavailable
     */
    public int getNewIndex(int pOriginIndex) {
        if (originToNewIndex == null) {
            return -1;
        }
        // A negative or past-the-end origin index yields -1 instead of throwing.
        try {
            return originToNewIndex[pOriginIndex];
        } catch (IndexOutOfBoundsException ex) {
            return -1;
        }
    }

    /**
     * Maps an origin inclusive range to rendered inclusive range.
     *
     * @param pIndex1 origin start index (inclusive)
     * @param pIndex2 origin end index (inclusive)
     * @return rendered range, or {@code [-1, -1]} when unavailable
     */
    public int[] getNewIndex(int pIndex1, int pIndex2) {
        if (pIndex2 < pIndex1) {
            return new int[] { -1, -1 };
        }
        int mappedStart = getNewIndex(pIndex1);
        int mappedEnd = getNewIndex(pIndex2);
        // Only the two endpoints are checked, so the origin positions between them may map outside
        // the returned range.
        if (mappedStart < 0 || mappedEnd < 0 || mappedEnd < mappedStart) {
            return new int[] { -1, -1 };
        }
        return new int[] { mappedStart, mappedEnd };
    }

    /**
     * Maps an origin half-open range to rendered half-open range(s).
     * <p>
     * A mapped origin range can be split in several rendered ranges when the
     * mapped rendered indexes are not contiguous.
     *
     * @param pOriginStartInclusive origin start index (inclusive, 0-based)
     * @param pOriginEndExclusive origin end index (exclusive, 0-based)
     * @return mapped rendered ranges, empty when unavailable
     */
    public List<MappedRange> getNewRanges(int pOriginStartInclusive, int pOriginEndExclusive) {
        if (originToNewIndex == null || formattedText.isEmpty()) {
            return List.of();
        }
        if (pOriginEndExclusive <= pOriginStartInclusive) {
            return List.of();
        }

        // Clamps the request to the map bounds, e.g. start -3 and end 10 with a 5-entry map become
        // 0 and 5.
        int originStart = Math.max(0, pOriginStartInclusive);
        int originEnd = Math.min(originToNewIndex.length, pOriginEndExclusive);
        if (originStart >= originEnd) {
            return List.of();
        }

        // One flag per rendered character, so several origin indexes mapping to the same position
        // count once and the ranges come out in ascending rendered order.
        boolean[] mappedRenderedIndexes = new boolean[formattedText.length()];
        for (int originIndex = originStart; originIndex < originEnd; originIndex++) {
            int renderedIndex = originToNewIndex[originIndex];
            // Negative or out-of-text map entries mark origin characters with no rendered position
            // and are ignored.
            if (renderedIndex < 0 || renderedIndex >= mappedRenderedIndexes.length) {
                continue;
            }
            mappedRenderedIndexes[renderedIndex] = true;
        }

        List<MappedRange> ranges = new ArrayList<>();
        int rangeStart = -1;
        // Turns runs of flagged positions into half-open ranges, e.g. origin 0..3 mapped to 2, 3
        // and 7 gives [2,4) and [7,8).
        for (int renderedIndex = 0; renderedIndex < mappedRenderedIndexes.length; renderedIndex++) {
            if (mappedRenderedIndexes[renderedIndex] && rangeStart < 0) {
                rangeStart = renderedIndex;
                continue;
            }
            if (!mappedRenderedIndexes[renderedIndex] && rangeStart >= 0) {
                ranges.add(new MappedRange(rangeStart, renderedIndex));
                rangeStart = -1;
            }
        }
        // Closes a run that reaches the end of the rendered text.
        if (rangeStart >= 0) {
            ranges.add(new MappedRange(rangeStart, mappedRenderedIndexes.length));
        }
        return List.copyOf(ranges);
    }

    @Override
    /** {@inheritDoc} */
    public int length() {
        // All CharSequence methods read the rendered text, never the origin text.
        return toText().length();
    }

    @Override
    /** {@inheritDoc} */
    public char charAt(int pIndex) {
        return toText().charAt(pIndex);
    }

    @Override
    /** {@inheritDoc} */
    public CharSequence subSequence(int pStart, int pEnd) {
        return toText().subSequence(pStart, pEnd);
    }

    @Override
    /** Returns rendered text. */
    public String toString() {
        return formattedText;
    }

    /** Indicates whether rendered parts include table content. */
    public boolean hasTable() {
        return hasTable;
    }

    /** Returns the original text used to build this rendered object. */
    public String getUnformattedText() {
        return originText;
    }

}
