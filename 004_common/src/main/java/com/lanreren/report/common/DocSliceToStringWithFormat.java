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
import org.jspecify.annotations.Nullable;

/**
 Projects flat document slices to {@link StringWithFormat} with basic table formatting.

 <p>The projection keeps regular text one-to-one with the flat document slice. Tab separated
 lines are emitted as monospaced ASCII tables.</p>
 */
public final class DocSliceToStringWithFormat implements DocSliceProjection<StringWithFormat> {
    /** Maximum total visible width of the table columns, also bounds the number of columns. */
    private static int staticTableMaxColWidth = 100;

    /** Disable the default constructor of the helper class. */
    private DocSliceToStringWithFormat() {
    }

    /**
     Set the maximum total visible width of the table columns.

     @param pWidth maximum table column width, values below one are clamped to one
     */
    public static void setTableMaxColWidth(int pWidth) {
        // The width is static and shared by every projection made afterwards. Clamping keeps
        // tableComputeWidths from seeing a zero or negative limit.
        staticTableMaxColWidth = Math.max(1, pWidth);
    }

    /**
     Return the maximum total visible width of the table columns.

     @return maximum table column width
     */
    public static int getTableMaxColWidth() {
        return staticTableMaxColWidth;
    }

    /**
     * Without a limit the visible budget is Integer.MAX_VALUE minus the three characters reserved
     * for the ellipsis.
     */
    public static StringWithFormat of(DocSlice pSlice) {
        return of(pSlice, Integer.MAX_VALUE);
    }

    public static StringWithFormat of(DocSlice pSlice, int pMaxLength) {
        // A text that fits is kept whole; only a longer one gives up three characters to "...".
        StringWithFormat full = format(pSlice, Integer.MAX_VALUE);
        return full.length() <= Math.max(0, pMaxLength) ? full : format(pSlice, pMaxLength);
    }

    /**
     Format the given document slice including basic table formatting.

     <p>The slice is first converted to a list of lines with cells. This is used to calculate
     the table columns and table widths if it is a table.</p>

     <p>Standard blocks between tables are kept linear and one-to-one with the document slice.
     Tables are represented as fresh ASCII output lines. The mapping table connects original
     characters to visible characters where possible.</p>

     @param pSlice document slice, may be null for an empty value
     @param pMaxLength maximum length of the generated visible text
     @return formatted data
     */
    private static StringWithFormat format(DocSlice pSlice, int pMaxLength) {
        // A null slice yields one STANDARD part with null text, a null mapping table and empty
        // visible and origin text.
        if (pSlice == null) {
            List<StringWithFormat.@NonNull Part> out = new ArrayList<>();
            out.add(new StringWithFormat.Part(null, StringWithFormat.ParagraphType.STANDARD));
            return new StringWithFormat(out, null, "", "");
        }
        SliceSource source = SliceSource.from(pSlice);
        String originText = DocSliceToText.of(pSlice);
        // Indexes into originText. An entry of -1 means the origin character has no visible
        // counterpart.
        int[] originToNewIndex = new int[originText.length()];
        Arrays.fill(originToNewIndex, -1);

        List<StringWithFormat.@NonNull Part> out = new ArrayList<>();
        StringBuilder visibleBuilder = new StringBuilder();
        int maxLength = Math.max(0, pMaxLength);
        // Limits of four or more reserve three characters for "...", e.g. a limit of 10 keeps 7
        // characters plus the ellipsis. Limits of 0 to 3 cut hard without an ellipsis.
        boolean withEllipsis = maxLength >= 4;
        int plainBudget = withEllipsis ? maxLength - 3 : maxLength;
        boolean truncated = false;
        // Empty text returns an empty mapping table without splitting into lines.
        if (originText.isEmpty()) {
            out.add(new StringWithFormat.Part(originText, StringWithFormat.ParagraphType.STANDARD));
            return new StringWithFormat(out, originToNewIndex, originText, originText);
        }

        List<SliceLine> lines = source.lines();
        int i = 0;
        while (i < lines.size()) {
            // Checked before each line, so a line that starts exactly at the budget still marks
            // the output as truncated.
            if (visibleBuilder.length() >= plainBudget) {
                truncated = true;
                break;
            }
            SliceLine line = lines.get(i);
            if (!line.isTabular()) {
                AppendResult result = appendStandardLine(out, visibleBuilder, originToNewIndex, line, plainBudget);
                if (result.truncated()) {
                    truncated = true;
                    break;
                }
                i++;
                continue;
            }

            List<SliceLine> tableLines = new ArrayList<>();
            // A table takes the line ending of its first row, or the platform separator when that
            // row has none. A later row with its own line ending overrides it.
            String eol = line.eolText().isEmpty() ? System.lineSeparator() : line.eolText();
            int j = i;
            boolean hasFinalEol = false;
            while (j < lines.size() && lines.get(j).isTabular()) {
                SliceLine current = lines.get(j);
                tableLines.add(current);
                // Only the last row decides whether the rendered table ends with a line ending.
                hasFinalEol = !current.eolText().isEmpty();
                if (!current.eolText().isEmpty()) {
                    eol = current.eolText();
                }
                j++;
            }

            // The table is rendered in full before the budget check because its mapping entries
            // need absolute visible positions. Entries that fall past a later cut are cleared by
            // tableNormalizeMapping.
            String formatted = tableFormatBlock(tableLines, eol, hasFinalEol, originToNewIndex, visibleBuilder.length());
            // Null means the block has too many columns for the width limit, so its lines are
            // emitted raw with their tabs kept.
            if (formatted == null) {
                for (SliceLine raw : tableLines) {
                    AppendResult result = appendStandardLine(out, visibleBuilder, originToNewIndex, raw, plainBudget);
                    if (result.truncated()) {
                        truncated = true;
                        break;
                    }
                }
                if (truncated) {
                    break;
                }
                i = j;
                continue;
            }
            // A table larger than the remaining budget is cut at the budget, which may be in the
            // middle of a row.
            int allowed = plainBudget - visibleBuilder.length();
            int appendLen = Math.min(formatted.length(), allowed);
            if (appendLen > 0) {
                String appendText = formatted.substring(0, appendLen);
                out.add(new StringWithFormat.Part(appendText, StringWithFormat.ParagraphType.TABLE));
                visibleBuilder.append(appendText);
            }
            if (appendLen < formatted.length()) {
                truncated = true;
                break;
            }
            i = j;
        }

        // Lines left unprocessed also count as truncation.
        if (!truncated && i < lines.size()) {
            truncated = true;
        }
        if (truncated && withEllipsis) {
            visibleBuilder.append("...");
            out.add(new StringWithFormat.Part("...", StringWithFormat.ParagraphType.STANDARD));
        }

        String visible = visibleBuilder.toString();
        // Must run after the visible text is final, since table rendering and truncation can leave
        // entries that point past the end or at a different character.
        tableNormalizeMapping(originToNewIndex, originText, visible);
        return new StringWithFormat(out, originToNewIndex, visible, originText);
    }

    /**
     Append one structural line as a regular paragraph segment if the remaining visible budget allows it.

     @param pParts output parts
     @param pVisibleBuilder visible text builder
     @param pMapping origin-to-visible mapping table
     @param pLine source line
     @param pPlainBudget maximum regular-text visible length
     @return truncation marker for this line
     */
    private static AppendResult appendStandardLine(List<StringWithFormat.Part> pParts, StringBuilder pVisibleBuilder,
                                                   int[] pMapping, SliceLine pLine, int pPlainBudget) {
        // Characters are copied as they are, so standard lines follow the origin one to one.
        // Characters inserted for structural markers appear in the visible text but leave no
        // mapping entry, because their origin index is -1.
        List<SourceChar> chars = pLine.rawCharsWithEol();
        int allowed = pPlainBudget - pVisibleBuilder.length();
        int appendLen = Math.min(chars.size(), allowed);
        if (appendLen > 0) {
            int base = pVisibleBuilder.length();
            String appendText = toText(chars, appendLen);
            pParts.add(new StringWithFormat.Part(appendText, StringWithFormat.ParagraphType.STANDARD));
            for (int k = 0; k < appendLen; k++) {
                mapSourceIndex(pMapping, chars.get(k).originIndex(), base + k);
            }
            pVisibleBuilder.append(appendText);
        }
        // An exhausted budget truncates any non-empty line. A line with no characters never counts
        // as truncated.
        return new AppendResult(appendLen < chars.size());
    }

    /**
     Convert a source character range to text.

     @param pChars source characters
     @param pLength number of characters to convert
     @return converted text
     */
    private static String toText(List<SourceChar> pChars, int pLength) {
        StringBuilder out = new StringBuilder(pLength);
        for (int i = 0; i < pLength; i++) {
            out.append(pChars.get(i).character());
        }
        return out.toString();
    }

    /**
     Format one contiguous table block as an ASCII table.

     @param pLines source table lines
     @param pEol preferred line ending for the table
     @param pHasFinalEol true when the table block had a final document line end
     @param pMapping origin-to-visible mapping table
     @param pBaseIndex visible index where the table starts
     @return formatted table, or null when table rendering is not suitable for this block
     */
    private static @Nullable String tableFormatBlock(List<SliceLine> pLines, String pEol, boolean pHasFinalEol, int[] pMapping, int pBaseIndex) {
        int colCount = 0;
        for (SliceLine line : pLines) {
            colCount = Math.max(colCount, line.cells().size());
        }
        // Trailing columns that are blank in every row are dropped, but at least one column always
        // stays.
        while (colCount > 1) {
            boolean emptyColumn = true;
            for (SliceLine line : pLines) {
                Cell cell = colCount - 1 < line.cells().size() ? line.cells().get(colCount - 1) : Cell.empty();
                if (!tableNormalizeCellValue(cell).isBlank()) {
                    emptyColumn = false;
                    break;
                }
            }
            if (!emptyColumn) {
                break;
            }
            colCount--;
        }
        int[] colWidths = tableComputeWidths(pLines, colCount);
        if (colWidths == null) {
            return null;
        }

        String border = tableBorder(colWidths);
        StringBuilder out = new StringBuilder();
        // Every row, including the last, is followed by a border, so the table is closed at top
        // and bottom.
        out.append(border).append(pEol);
        for (SliceLine line : pLines) {
            // Row offsets are absolute visible indexes, because pBaseIndex is the table's start
            // within the whole output.
            int rowBase = pBaseIndex + out.length();
            out.append(tableRenderRow(line, colWidths, pEol, pMapping, rowBase));
            out.append(border).append(pEol);
        }
        // Without a final source line ending the last border gets none. This keeps the visible
        // text from gaining a line ending the source did not have.
        if (!pHasFinalEol && out.length() >= pEol.length()) {
            out.setLength(out.length() - pEol.length());
        }
        return out.toString();
    }

    /**
     Compute the visible column widths for a table.

     @param pLines source table lines
     @param pColCount number of columns
     @return column widths, or null when the detected table is too wide for safe rendering
     */
    private static int @Nullable [] tableComputeWidths(List<SliceLine> pLines, int pColCount) {
        // Read once, so the whole calculation uses one limit.
        int tableMaxColWidth = staticTableMaxColWidth;
        // Each column needs at least one character, so more columns than the limit cannot fit.
        if (pColCount > tableMaxColWidth) {
            return null;
        }
        int[] natural = new int[pColCount];
        for (SliceLine line : pLines) {
            for (int c = 0; c < pColCount; c++) {
                Cell cell = c < line.cells().size() ? line.cells().get(c) : Cell.empty();
                CellText value = tableNormalizeCellValue(cell);
                natural[c] = Math.max(natural[c], value.maxLineLength());
            }
        }
        int sumNatural = 0;
        for (int c = 0; c < pColCount; c++) {
            // Blank columns still get width one, so every column has a cell position.
            natural[c] = Math.max(1, natural[c]);
        }
        for (int width : natural) {
            sumNatural += width;
        }
        // Tables within the limit keep their natural widths.
        if (sumNatural <= tableMaxColWidth) {
            return natural;
        }

        // Otherwise every column keeps one character. The rest of the limit is split in proportion
        // to each column's width beyond one, and leftover units go to the largest remainders
        // first. E.g. limit 10 and natural [8, 4]: remaining 8, totalNeed 10, extras 56/10=5 and
        // 24/10=2 with remainders 6 and 4. The one leftover unit goes to column 0, giving widths
        // [7, 3].
        int[] widths = new int[pColCount];
        Arrays.fill(widths, 1);
        int remaining = tableMaxColWidth - pColCount;
        // totalNeed is at least one here, since sumNatural exceeds the limit and the limit is at
        // least the column count.
        int totalNeed = sumNatural - pColCount;
        int distributed = 0;
        int[] remainders = new int[pColCount];
        for (int c = 0; c < pColCount; c++) {
            int need = natural[c] - 1;
            int scaled = need * remaining;
            int extra = scaled / totalNeed;
            widths[c] += extra;
            distributed += extra;
            remainders[c] = scaled % totalNeed;
        }
        int left = remaining - distributed;
        while (left > 0) {
            int best = -1;
            for (int c = 0; c < pColCount; c++) {
                // A column never grows past its natural width. Ties go to the lower index.
                if (widths[c] < natural[c]
                        && (best < 0 || remainders[c] > remainders[best]
                        || (remainders[c] == remainders[best] && c < best))) {
                    best = c;
                }
            }
            if (best < 0) {
                break;
            }
            widths[best]++;
            // Each column receives at most one leftover unit.
            remainders[best] = -1;
            left--;
        }
        return widths;
    }

    /**
     Create the ASCII table border.

     @param pWidths column widths
     @return border line
     */
    private static String tableBorder(int[] pWidths) {
        // After the leading "|", each column renders as " value |", which is its width plus three.
        // E.g. widths [3, 5] give a border of 1 + 6 + 8 = 15 dashes.
        int total = 1;
        for (int width : pWidths) {
            total += width + 3;
        }
        StringBuilder border = new StringBuilder(total);
        for (int i = 0; i < total; i++) {
            border.append('-');
        }
        return border.toString();
    }

    /**
     Render one source table line including wrapped visual rows.

     @param pLine source line
     @param pWidths column widths
     @param pEol line ending for the generated output
     @param pMapping origin-to-visible mapping table
     @param pBaseIndex visible index where the row starts
     @return rendered row
     */
    private static String tableRenderRow(SliceLine pLine, int[] pWidths, String pEol, int[] pMapping, int pBaseIndex) {
        StringBuilder out = new StringBuilder();
        List<List<WrappedChunk>> wrapped = new ArrayList<>(pWidths.length);
        // There is at least one visual row, even for a line whose cells are all empty.
        int visualRows = 1;
        for (int c = 0; c < pWidths.length; c++) {
            Cell cell = c < pLine.cells().size() ? pLine.cells().get(c) : Cell.empty();
            List<WrappedChunk> chunks = tableWrapCell(cell, pWidths[c]);
            wrapped.add(chunks);
            visualRows = Math.max(visualRows, chunks.size());
        }

        for (int vr = 0; vr < visualRows; vr++) {
            out.append('|');
            for (int c = 0; c < pWidths.length; c++) {
                out.append(' ');
                List<WrappedChunk> chunks = wrapped.get(c);
                WrappedChunk chunk = vr < chunks.size() ? chunks.get(vr) : WrappedChunk.empty();
                int valueLen = chunk.text().length();
                for (int k = 0; k < valueLen; k++) {
                    int newIndex = pBaseIndex + out.length();
                    out.append(chunk.text().charAt(k));
                    int originIndex = chunk.originIndexes()[k];
                    if (originIndex >= 0) {
                        mapSourceIndex(pMapping, originIndex, newIndex);
                    }
                }
                while (valueLen < pWidths[c]) {
                    out.append(' ');
                    valueLen++;
                }
                out.append(' ');

                int pipeIndex = pBaseIndex + out.length();
                out.append('|');
                // Separators map only in the first visual row, to the pipe after the cell they
                // close.
                if (vr == 0 && c < pLine.separators().size()) {
                    mapSourceIndex(pMapping, pLine.separators().get(c).originIndex(), pipeIndex);
                }
                // Separators and blank characters of dropped trailing columns map to the final
                // pipe and the padding before it, so they keep a visible position.
                if (vr == 0 && c == pWidths.length - 1 && pLine.cells().size() > pWidths.length) {
                    mapDroppedTrailingColumns(pLine, pWidths.length, pMapping, pipeIndex,
                            Math.max(pBaseIndex, pipeIndex - 1));
                }
            }
            out.append(pEol);

            // In-cell line breaks map to this visual row's line ending.
            int rowEolStart = pBaseIndex + out.length() - pEol.length();
            for (int c = 0; c < pWidths.length; c++) {
                List<WrappedChunk> chunks = wrapped.get(c);
                WrappedChunk chunk = vr < chunks.size() ? chunks.get(vr) : WrappedChunk.empty();
                mapLineBreakIndexes(chunk.lineBreakOriginIndexes(), pMapping, rowEolStart, pEol);
            }
        }
        int eolStart = pBaseIndex + out.length() - pEol.length();
        for (int k = 0; k < pLine.eol().size(); k++) {
            // Source line-ending characters map one by one onto the generated ending. When the
            // source has more of them, e.g. CR LF against "\n", the extras share its last
            // character.
            int target = eolStart + Math.min(k, pEol.length() - 1);
            mapSourceIndex(pMapping, pLine.eol().get(k).originIndex(), target);
        }
        return out.toString();
    }

    /**
     Map in-cell line breaks to generated table row ending characters.

     @param pOriginIndexes original-document line break indexes
     @param pMapping origin-to-visible mapping table
     @param pEolStart visible index where the table row line ending starts
     @param pEol table row line ending
     */
    private static void mapLineBreakIndexes(int[] pOriginIndexes, int[] pMapping, int pEolStart, String pEol) {
        for (int k = 0; k < pOriginIndexes.length; k++) {
            int target = pEolStart + Math.min(k, pEol.length() - 1);
            mapSourceIndex(pMapping, pOriginIndexes[k], target);
        }
    }

    /**
     Map trailing table cells that are not rendered because they are blank.

     @param pLine source table line
     @param pFirstDroppedCell first dropped column
     @param pMapping origin-to-visible mapping table
     @param pPipeIndex visible index of the final table border
     @param pBlankIndex visible index for whitespace inside dropped cells
     */
    private static void mapDroppedTrailingColumns(SliceLine pLine, int pFirstDroppedCell, int[] pMapping,
                                                  int pPipeIndex, int pBlankIndex) {
        // Separator c-1 precedes cell c, so mapping starts with the separator in front of the
        // first dropped cell.
        int firstSeparator = Math.max(0, pFirstDroppedCell - 1);
        for (int i = firstSeparator; i < pLine.separators().size(); i++) {
            mapSourceIndex(pMapping, pLine.separators().get(i).originIndex(), pPipeIndex);
        }
        for (int i = pFirstDroppedCell; i < pLine.cells().size(); i++) {
            for (SourceChar source : pLine.cells().get(i).chars()) {
                char sourceChar = source.character();
                // Only whitespace and no-break spaces are mapped. Other characters of dropped
                // cells keep no visible position.
                if (Character.isWhitespace(sourceChar) || sourceChar == '\u00A0') {
                    mapSourceIndex(pMapping, source.originIndex(), pBlankIndex);
                }
            }
        }
    }

    /**
     Wrap a normalized cell into visual row chunks.

     @param pCell source cell
     @param pWidth column width
     @return wrapped chunks
     */
    private static List<WrappedChunk> tableWrapCell(Cell pCell, int pWidth) {
        List<WrappedChunk> out = new ArrayList<>();
        CellText cellText = tableNormalizeCellValue(pCell);
        // A width below one is treated as one.
        int width = Math.max(1, pWidth);
        for (CellLine line : cellText.lines()) {
            tableWrapCellLine(out, line, width);
        }
        return out;
    }

    /**
     Wrap one normalized cell text line.

     @param pOut destination list
     @param pLine normalized cell text line
     @param pWidth column width
     */
    private static void tableWrapCellLine(List<WrappedChunk> pOut, CellLine pLine, int pWidth) {
        String value = pLine.text();
        int[] originIndexes = pLine.originIndexes();
        // An empty line still yields one empty chunk, so it keeps its visual row and its line
        // breaks.
        if (value.isEmpty()) {
            pOut.add(new WrappedChunk("", new int[0], pLine.lineBreakOriginIndexes()));
            return;
        }
        int pos = 0;
        while (pos < value.length()) {
            int remaining = value.length() - pos;
            // Only the last chunk of a line carries the line's in-cell breaks.
            boolean lastChunk = remaining <= pWidth;
            if (lastChunk) {
                String chunk = value.substring(pos);
                int[] mapping = new int[chunk.length()];
                for (int i = 0; i < chunk.length(); i++) {
                    mapping[i] = originIndexes[pos + i];
                }
                pOut.add(new WrappedChunk(chunk, mapping, pLine.lineBreakOriginIndexes()));
                break;
            }

            // Breaks after the last whitespace within the width. That whitespace stays at the end
            // of the chunk.
            int limit = pos + pWidth;
            int breakAt = -1;
            for (int i = limit; i > pos; i--) {
                char candidate = value.charAt(i - 1);
                if (Character.isWhitespace(candidate)) {
                    breakAt = i;
                    break;
                }
            }
            if (breakAt > pos) {
                String chunk = value.substring(pos, breakAt);
                int[] mapping = new int[chunk.length()];
                for (int i = 0; i < chunk.length(); i++) {
                    mapping[i] = originIndexes[pos + i];
                }
                pOut.add(new WrappedChunk(chunk, mapping, new int[0]));
                pos = breakAt;
                continue;
            }

            // Without whitespace, the text is split with a hyphen that has no origin index. E.g.
            // width 5 turns "abcdefgh" into "abcd-" and "efgh".
            if (pWidth > 1) {
                int take = pWidth - 1;
                String chunk = value.substring(pos, pos + take) + "-";
                int[] mapping = new int[pWidth];
                for (int i = 0; i < take; i++) {
                    mapping[i] = originIndexes[pos + i];
                }
                mapping[pWidth - 1] = -1;
                pOut.add(new WrappedChunk(chunk, mapping, new int[0]));
                pos += take;
                continue;
            }

            // At width one there is no room for a hyphen, so each row takes one character.
            String chunk = value.substring(pos, pos + 1);
            int[] mapping = new int[]{originIndexes[pos]};
            pOut.add(new WrappedChunk(chunk, mapping, new int[0]));
            pos++;
        }
    }

    /**
     Normalize a cell so that explicit in-cell line breaks can be rendered as real lines.

     @param pCell source cell
     @return normalized cell text
     */
    private static CellText tableNormalizeCellValue(Cell pCell) {
        List<SourceChar> chars = pCell.chars();
        List<CellLine> lines = new ArrayList<>();
        StringBuilder text = new StringBuilder();
        List<Integer> mapping = new ArrayList<>();
        for (int i = 0; i < chars.size(); i++) {
            SourceChar source = chars.get(i);
            char c = source.character();
            // U+2060 followed by a line ending marks an in-cell line break. The marker itself is
            // never rendered, and a U+2060 without a following line ending is dropped.
            if (c == StringWithFormat.SAME_CELL_NEWLINE_MARKER) {
                if (i + 1 < chars.size() && isEol(chars.get(i + 1).character())) {
                    List<Integer> lineBreakIndexes = new ArrayList<>();
                    lineBreakIndexes.add(chars.get(i + 1).originIndex());
                    i++; // row line end
                    // A CR LF pair after the marker counts as one break, and both of its indexes
                    // map to the row ending.
                    if (sourceIsCrLf(chars, i)) {
                        lineBreakIndexes.add(chars.get(i + 1).originIndex());
                        i++; // row line end
                    }
                    lines.add(new CellLine(text.toString(), toIntArray(mapping), toIntArray(lineBreakIndexes)));
                    text.setLength(0);
                    mapping.clear();
                }
                // ignore invisible char
            } else {
                text.append(c);
                mapping.add(source.originIndex());
            }
        }
        // The final line is always added, so a cell yields at least one line, and that line
        // carries no break indexes.
        lines.add(new CellLine(text.toString(), toIntArray(mapping), new int[0]));
        return new CellText(lines);
    }

    /**
     True if the source end-of-line tokens are a CR LF pair.

     @param pChars source characters
     @param pIndex start of the end-of-line token
     @return true for a CR LF pair
     */
    private static boolean sourceIsCrLf(List<SourceChar> pChars, int pIndex) {
        return pChars.get(pIndex).character() == '\r' && pIndex + 1 < pChars.size()
                && pChars.get(pIndex + 1).character() == '\n';
    }

    /**
     Convert a list to an int array.

     @param pValues source values
     @return integer array
     */
    private static int[] toIntArray(List<Integer> pValues) {
        int[] out = new int[pValues.size()];
        for (int i = 0; i < pValues.size(); i++) {
            out[i] = pValues.get(i);
        }
        return out;
    }

    /**
     Set one source mapping entry if the source index is valid.

     @param pMapping origin-to-visible mapping table
     @param pSourceIndex source index
     @param pVisibleIndex visible index
     */
    private static void mapSourceIndex(int[] pMapping, int pSourceIndex, int pVisibleIndex) {
        // Negative indexes come from inserted characters and are ignored. A later call for the
        // same index overrides an earlier one.
        if (pSourceIndex >= 0 && pSourceIndex < pMapping.length) {
            pMapping[pSourceIndex] = pVisibleIndex;
        }
    }

    /**
     Remove unsafe mapping entries after normalized table output has been built.

     @param pMapping origin-to-visible mapping table
     @param pOrigin original data
     @param pVisible visible data
     */
    private static void tableNormalizeMapping(int[] pMapping, String pOrigin, String pVisible) {
        for (int i = 0; i < pMapping.length; i++) {
            int mapped = pMapping[i];
            if (mapped < 0 || mapped >= pVisible.length()) {
                pMapping[i] = -1;
                continue;
            }
            char expected = pOrigin.charAt(i);
            char visible = pVisible.charAt(mapped);
            // A tab may show as a pipe or stay a tab, an in-cell line break may show as any
            // line-ending character, and a no-break space may show as a space. Every other
            // character must match exactly.
            boolean ok = expected == '\t'
                    ? visible == '|' || visible == '\t'
                    : tableIsSameCellNewLine(pOrigin, i)
                    ? isEol(visible)
                    : expected == '\u00A0'
                    ? visible == ' ' || visible == '\u00A0'
                    : visible == expected;
            if (!ok) {
                pMapping[i] = -1;
            }
        }
    }

    /**
     True if the given end-of-line token is an intentional in-cell newline, i.e. it follows
     a U+2060 marker character.

     @param pText original data
     @param pEolIndex start of the end-of-line token
     @return true for an intentional in-cell end-of-line token
     */
    private static boolean tableIsSameCellNewLine(String pText, int pEolIndex) {
        if (!isEol(pText.charAt(pEolIndex))) {
            return false;
        }
        if (pEolIndex > 0 && pText.charAt(pEolIndex - 1) == StringWithFormat.SAME_CELL_NEWLINE_MARKER) {
            return true;
        }
        // Also covers the LF of a CR LF pair that follows the marker.
        return pText.charAt(pEolIndex) == '\n' && pEolIndex > 1
                && pText.charAt(pEolIndex - 1) == '\r'
                && pText.charAt(pEolIndex - 2) == StringWithFormat.SAME_CELL_NEWLINE_MARKER;
    }

    /**
     Check whether a character is an end-of-line token.

     @param pChar text character
     @return true for line feed and carriage return
     */
    private static boolean isEol(char pChar) {
        return pChar == '\n' || pChar == '\r';
    }

    /**
     Result of appending one standard line segment.

     @param truncated true if nothing or only part of the line was appended
     */
    private record AppendResult(boolean truncated) {
    }

    /**
     Source character with its 0-based flat-slice index.

     @param character source character
     @param originIndex 0-based flat-slice index
     */
    private record SourceChar(char character, int originIndex) {
    }

    /**
     Normalized cell content split into render lines.

     @param lines normalized lines, one entry per table-visible row inside a cell
     */
    private record CellText(List<CellLine> lines) {
        /**
         Return the maximum line length used by the cell.

         @return maximum line length
         */
        int maxLineLength() {
            int max = 0;
            for (CellLine line : lines) {
                max = Math.max(max, line.text().length());
            }
            return max;
        }

        /**
         True if the normalized cell does not contain visible text.

         @return true for empty cells
         */
        boolean isBlank() {
            for (CellLine line : lines) {
                String text = line.text();
                for (int i = 0; i < text.length(); i++) {
                    char c = text.charAt(i);
                    // No-break spaces count as blank, although Character.isWhitespace rejects
                    // them.
                    if (!Character.isWhitespace(c) && c != '\u00A0') {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     Normalized text for one table-visible row inside a cell.

     @param text normalized text
     @param originIndexes original indexes for each visible character, or -1 for added characters
     @param lineBreakOriginIndexes original indexes mapped to the table row line ending
     */
    private record CellLine(String text, int[] originIndexes, int[] lineBreakOriginIndexes) {
    }

    /**
     One wrapped visual row for a table cell.

     @param text cell text for this visual row
     @param originIndexes original indexes for each visible character, or -1 for added characters
     @param lineBreakOriginIndexes original indexes mapped to generated row ending characters
     */
    private record WrappedChunk(String text, int[] originIndexes, int[] lineBreakOriginIndexes) {
        /** Cached empty wrapped row. */
        private static final WrappedChunk EMPTY = new WrappedChunk("", new int[0], new int[0]);

        /**
         Return a cached empty row.

         @return empty row
         */
        static WrappedChunk empty() {
            return EMPTY;
        }
    }

    /**
     Raw table cell content.
     */
    private static final class Cell {
        /** Cached empty cell. */
        private static final Cell EMPTY = new Cell();

        /** Cell characters. */
        private final List<SourceChar> chars = new ArrayList<>();

        /**
         Construct an empty cell.
         */
        Cell() {
        }

        /**
         Return an empty cell.

         @return empty cell
         */
        static Cell empty() {
            // Shared instance that must never be added to.
            return EMPTY;
        }

        /**
         Add one source character to the cell.

         @param pSource source character
         */
        void add(SourceChar pSource) {
            chars.add(pSource);
        }

        /**
         Return cell characters.

         @return cell characters
         */
        List<SourceChar> chars() {
            return chars;
        }
    }

    /**
     Document line split into cells by tab separators and ended by its end-of-line characters.
     */
    private static final class SliceLine {
        /** Cell list for a line. */
        private final List<Cell> cells = new ArrayList<>();

        /** Cell separators. */
        private final List<SourceChar> separators = new ArrayList<>();

        /** End-of-line characters. */
        private final List<SourceChar> eol = new ArrayList<>();

        /**
         Construct an empty line.
         */
        SliceLine() {
            // A line always has exactly one more cell than it has separators.
            cells.add(new Cell());
        }

        /**
         Add a non-separator character to the current cell.

         @param pSource source character
         */
        void addChar(SourceChar pSource) {
            cells.get(cells.size() - 1).add(pSource);
        }

        /**
         Add a cell separator and start a new cell.

         @param pSource separator
         */
        void addSeparator(SourceChar pSource) {
            separators.add(pSource);
            cells.add(new Cell());
        }

        /**
         Add an end-of-line character.

         @param pSource end-of-line character
         */
        void addEol(SourceChar pSource) {
            eol.add(pSource);
        }

        /**
         Determine whether the line has at least two cells.
         Note that the cell is separated after each tab i.e. there is a cell, a separator,
         then a cell, ..., then a separator, then a cell. I.e. a columnless line will always
         have one cell without a separator after it.

         @return true if the line is a table row
         */
        boolean isTabular() {
            // A single separator is enough to make a line a table row.
            return cells.size() >= 2;
        }

        /**
         Return cells.

         @return cells
         */
        List<Cell> cells() {
            return cells;
        }

        /**
         Return cell separators.

         @return cell separators
         */
        List<SourceChar> separators() {
            return separators;
        }

        /**
         Return end-of-line characters.

         @return end-of-line characters
         */
        List<SourceChar> eol() {
            return eol;
        }

        /**
         Return the end-of-line text.

         @return end-of-line text
         */
        String eolText() {
            return toText(eol, eol.size());
        }

        /**
         Return all characters of the line in source order, including the cell separators
         and the end-of-line characters.

         @return line characters
         */
        List<SourceChar> rawCharsWithEol() {
            // Source order is cell, separator, cell, and so on, then the line ending, which
            // matches the flat slice.
            List<SourceChar> out = new ArrayList<>();
            for (int i = 0; i < cells.size(); i++) {
                out.addAll(cells.get(i).chars());
                if (i < separators.size()) {
                    out.add(separators.get(i));
                }
            }
            out.addAll(eol);
            return out;
        }
    }

    /**
     Source data loaded from {@link DocSlice}.
     */
    private static final class SliceSource {
        /** Line list for a doc. */
        private final List<SliceLine> lines = new ArrayList<>();

        /** Current line being populated. */
        private SliceLine currentLine = new SliceLine();

        /**
         Construct an empty instance.
         */
        SliceSource() {
        }

        /**
         Create an instance from a document slice.

         @param pSlice document slice
         @return instance
         */
        static SliceSource from(DocSlice pSlice) {
            SliceSource source = new SliceSource();
            // append returns the next index, which advances by two for a merged CR LF.
            for (int i = 0; i < pSlice.length(); ) {
                i = source.append(pSlice, i);
            }
            source.finish();
            return source;
        }

        /**
         Append one character from the document slice.

         @param pSlice document slice
         @param pIndex next document character index
         @return next document character index
         */
        private int append(DocSlice pSlice, int pIndex) {
            CharInfo charInfo = pSlice.getCharInfoAt(pIndex);
            CharInfo next = pIndex + 1 < pSlice.length()
                    ? pSlice.getCharInfoAt(pIndex + 1) : null;
            appendStructuralMarkers(charInfo, next);
            // CR LF becomes one line break only when the LF carries no structural markers.
            // Otherwise the LF is handled in its own step, so its markers are emitted first.
            if (charInfo.getCharacter() == '\r'
                    && isPlainLfContinuation(next)) {
                appendLineBreak('\r', pIndex,
                        '\n', pIndex + 1);
                return pIndex + 2;
            } else if (isEol(charInfo.getCharacter())) {
                appendLineBreak(charInfo.getCharacter(), pIndex);
            } else if (charInfo.getCharacter() == '\t') {
                // A tab in the text separates cells like a cell marker, but keeps its origin.
                appendSeparator('\t', pIndex);
            } else {
                appendCellChar(charInfo.getCharacter(), pIndex);
            }
            return pIndex + 1;
        }

        /**
         Append artificial markers implied by structural {@link CharInfo} entries.

         @param pCharInfo source data
         @param pNext next source data, may be null
         */
        private void appendStructuralMarkers(CharInfo pCharInfo, @Nullable CharInfo pNext) {
            char character = pCharInfo.getCharacter();
            // Structural markers are emitted before the character itself and carry origin -1. A
            // line break inside a cell becomes U+2060 plus "\n" within the cell, so the table row
            // is not split.
            if (pCharInfo.isNewSection() || pCharInfo.isNewLine()) {
                if (pCharInfo.isSameCell()) {
                    appendCellChar(StringWithFormat.SAME_CELL_NEWLINE_MARKER, -1);
                    appendCellChar('\n', -1);
                } else {
                    appendLineBreak('\n', -1);
                }
            } else if (pCharInfo.isNewCell()) {
                appendSeparator('\t', -1);
            }
            // A bullet prefix is added unless StringHelper.isBullet accepts the character and its
            // successor, with an image successor passed as a space. Nothing is added for the last
            // character of the slice.
            if (pCharInfo.isNewBullet() && pNext != null
                    && !StringHelper.isBullet(character,
                    pNext.getImage() != null ? ' ' : pNext.getCharacter())) {
                appendCellChar('\u2022', -1);
                appendCellChar(' ', -1);
            }
        }

        /**
         True if the next entry is a plain line feed without any structural markers.

         @param pNext next source data, may be null
         @return true for a plain line feed
         */
        private boolean isPlainLfContinuation(@Nullable CharInfo pNext) {
            return pNext != null && pNext.getCharacter() == '\n'
                    && !pNext.isNewSection()
                    && !pNext.isNewLine()
                    && !pNext.isNewCell()
                    && !pNext.isSameCell()
                    && !pNext.isNewBullet();
        }

        /**
         Append one non-separator character.

         @param pCharacter character
         @param pOriginIndex original index or -1
         */
        private void appendCellChar(char pCharacter, int pOriginIndex) {
            SourceChar source = newSourceChar(pCharacter, pOriginIndex);
            currentLine.addChar(source);
        }

        /**
         Append one cell separator.

         @param pCharacter separator character
         @param pOriginIndex original index or -1
         */
        private void appendSeparator(char pCharacter, int pOriginIndex) {
            SourceChar source = newSourceChar(pCharacter, pOriginIndex);
            currentLine.addSeparator(source);
        }

        /**
         Append one line break.

         @param pCharacter line break character
         @param pOriginIndex original index or -1
         */
        private void appendLineBreak(char pCharacter, int pOriginIndex) {
            SourceChar source = newSourceChar(pCharacter, pOriginIndex);
            currentLine.addEol(source);
            lines.add(currentLine);
            currentLine = new SliceLine();
        }

        /**
         Append a 2-char (carriage return and line break) line break.

         @param pFirstCharacter first line break character
         @param pFirstOriginIndex first original index
         @param pSecondCharacter second line break character
         @param pSecondOriginIndex second original index
         */
        private void appendLineBreak(char pFirstCharacter, int pFirstOriginIndex,
                                     char pSecondCharacter, int pSecondOriginIndex) {
            currentLine.addEol(newSourceChar(pFirstCharacter, pFirstOriginIndex));
            currentLine.addEol(newSourceChar(pSecondCharacter, pSecondOriginIndex));
            lines.add(currentLine);
            currentLine = new SliceLine();
        }

        /**
         Create a source character.

         @param pCharacter character
         @param pOriginIndex original index or -1
         @return source character
         */
        private SourceChar newSourceChar(char pCharacter, int pOriginIndex) {
            return new SourceChar(pCharacter, pOriginIndex);
        }

        /**
         Finish the last line when source data is missing a final end-of-line character.
         */
        private void finish() {
            // A slice ending with a line break gets no trailing empty line.
            if (!currentLine.rawCharsWithEol().isEmpty()) {
                lines.add(currentLine);
            }
        }

        /**
         Return source lines.

         @return source lines
         */
        List<SliceLine> lines() {
            return lines;
        }
    }
}
