package com.lanreren.report.common;

import com.lanreren.reader.common.api.DocSlice;
import com.lanreren.shared.PropertyID;
import com.lanreren.shared.LanrerenProject;

import org.jspecify.annotations.Nullable;

/**
 * Selects the renderer used to project document slices into
 * string-with-format representations.
 */
public enum TableFormatting {
    /** Tab table rendering. */
    TAB,
    /** RC table rendering. */
    RC,
    /** Grid table rendering. */
    GRID;

    /**
     * Decodes table-format option value with safe default.
     *
     * @param pValue option value
     * @return matching table format, defaulting to {@link #TAB}
     */
    public static TableFormatting decode(@Nullable String pValue) {
        // Matches constant names regardless of case; a null or unknown value matches nothing and
        // falls through to TAB.
        for (TableFormatting tableFormatting : TableFormatting.values()) {
            if (tableFormatting.name().equalsIgnoreCase(pValue)) {
                return tableFormatting;
            }
        }
        return TAB;
    }

    /**
     * Derives the selected table format from a project configuration.
     *
     * @param pProject project to inspect
     * @return configured table format or {@link #TAB} when unavailable
     */
    public static TableFormatting from(LanrerenProject pProject) {
        if (pProject == null) {
            return TAB;
        }
        // A project without this option set gets TAB through decode.
        return decode(pProject.getString(PropertyID.OPTION_REPORT_TABLE_FORMAT));
    }

    /**
     * Applies this formatting to a slice and limits output length.
     *
     * @param pSlice slice to render
     * @param pMaxLength maximum character count for rendered output
     * @return rendered text with position metadata
     */
    public StringWithFormat project(DocSlice pSlice, int pMaxLength) {
        // Switch expression with no default, so a new constant fails to compile until it gets a
        // renderer here.
        return switch (this) {
            case RC -> DocSliceToStringWithFormatRC.of(pSlice, pMaxLength);
            case TAB -> DocSliceToStringWithFormatTab.of(pSlice, pMaxLength);
            case GRID -> DocSliceToStringWithFormat.of(pSlice, pMaxLength);
        };
    }

    /**
     * Any string conversion of a value, including concatenation and String.valueOf, throws;
     * callers must use name().
     */
    @Override
    public String toString() {
        throw new UnsupportedOperationException("Use name() for table formatting values");
    }

}
