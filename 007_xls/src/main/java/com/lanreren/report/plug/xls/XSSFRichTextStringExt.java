/*
 * Builds POI rich-text cell strings whose character runs carry their own fonts: plain text in one
 * font, formatted text with fixed-width runs for table parts, error highlights, word-level diffs
 * of two texts, and a requirement summary. Each factory keeps the source text in originString, and
 * computeErrorText later uses it with originIndexOffset to place error fonts, so how errors are
 * mapped depends on which factory built the string. Fonts are laid down by character index, so
 * every offset computed here must match the text the factory produced.
 */
package com.lanreren.report.plug.xls;

import com.lanreren.data.outapi.ControlError;
import com.lanreren.data.outapi.REQSTATUS;
import com.lanreren.data.outapi.Requirement;
import com.lanreren.report.common.RepMes;
import com.lanreren.report.common.StringWithFormat;
import com.lanreren.shared.ColorScheme;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.DefaultIndexedColorMap;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.bitbucket.cowwoc.diffmatchpatch.DiffMatchPatch;

/**
 * Extension of XSSFRichTextString.
 */
public final class XSSFRichTextStringExt extends XSSFRichTextString {

    /**
     * Source the string was built from: a String, a StringWithFormat, or null for null input;
     * computeErrorText picks its index handling by this type.
     */
    private CharSequence originString = null;
    /**
     * Shift added to error indexes before mapping; it is used only when originString is a
     * StringWithFormat, and plain strings ignore it.
     */
    private int originIndexOffset;

    /**
     * Starts empty and the factories set the text afterwards, so a null or empty input leaves a
     * zero-length string.
     */
    private XSSFRichTextStringExt() {
        super("");
    }

    /**
     * Applies one font over the whole text; with a null font the text keeps the default font, and
     * null or empty text gets no font because the range would be empty.
     */
    public static XSSFRichTextStringExt factory(String pText, XSSFFont pXssfFont) {
        XSSFRichTextStringExt n = new XSSFRichTextStringExt();
        n.originString = pText;
        n.originIndexOffset = 0;

        if ((pText != null) && (!pText.isEmpty())) {
            n.setString(pText);
            if (pXssfFont != null) {
                n.applyFont(0, n.length(), pXssfFont);
            }
        }
        return n;
    }

    /**
     * Converts a {@link StringWithFormat} to a {@link XSSFRichTextStringExt}.
     * @param pText as input string with formatting attributes.
     * @param pXssfFont font for body paragraphs; Null --> default font
     * @return POI string with formatting attributes.
     * @see #factory(StringWithFormat, XSSFFont, int)
     */
    public static XSSFRichTextStringExt factory(StringWithFormat pText, XSSFFont pXssfFont) {
        return factory(pText, pXssfFont, 0);
    }

    /**
     * Converts a {@link StringWithFormat} to a {@link XSSFRichTextStringExt}.
     *
     * @param pText as input string with formatting attributes.
     * @param pXssfFont font for body paragraphs; Null --> default font
     * @param pOriginIndexOffset offset of origin text indexes.
     * @return POI string with formatting attributes.
     */
    public static XSSFRichTextStringExt factory(StringWithFormat pText, XSSFFont pXssfFont, int pOriginIndexOffset) {
        // A null input falls back to the plain factory, giving an empty string whose originString
        // is null, so computeErrorText treats it as plain text.
        if (pText == null) {
            return XSSFRichTextStringExt.factory((String) null, pXssfFont);
        }

        // Built without a font so that only the per-part fonts below are set; the origin is then
        // replaced by the formatted source so error mapping can walk its parts.
        XSSFRichTextStringExt out = XSSFRichTextStringExt.factory(pText.toText(), null);
        out.originString = pText;
        out.originIndexOffset = pOriginIndexOffset;
        XSSFFont fixedFont = null;
        XSSFFont coordinateFont = null;
        // Running character offset, which assumes toText() is the parts' texts in order: parts
        // "ab" (body) and "xyz" (TABLE) give 0..2 in pXssfFont and 2..5 in the fixed-width font.
        int pos = 0;
        for (StringWithFormat.Part part : pText.parts()) {
            String text = part.text();
            int length = text == null ? 0 : text.length();
            // Null or empty parts take no characters, so they are skipped without moving pos.
            if (length <= 0) continue;
            if (part.paragraphType() == StringWithFormat.ParagraphType.TABLE_COORDINATE) {
                // Each derived font is created at most once per call and shared by every later
                // part of the same type.
                if (coordinateFont == null) {
                    coordinateFont = XSSFRichTextStringExt.createFixedWidthFont(pXssfFont);
                    // Coordinate parts get the fixed-width font with the coordinate color in place
                    // of the base color.
                    coordinateFont.setColor(new XSSFColor(ColorScheme.TABLE_COORDINATE, new DefaultIndexedColorMap()));
                }
                out.applyFont(pos, pos + length, coordinateFont);
            } else if (part.paragraphType() == StringWithFormat.ParagraphType.TABLE) {
                if (fixedFont == null) {
                    fixedFont = XSSFRichTextStringExt.createFixedWidthFont(pXssfFont);
                }
                out.applyFont(pos, pos + length, fixedFont);
            } else if (pXssfFont != null) {
                out.applyFont(pos, pos + length, pXssfFont);
            }
            pos += length;
        }
        return out;
    }

    /**
     * Derives a Courier New font one point smaller than the base and copies its style, charset and
     * color, so an 8 pt bold base gives 7 pt bold; with a null base only the face name is set.
     */
    private static XSSFFont createFixedWidthFont(Font pBase) {
        XSSFFont out = new XSSFFont();
        out.setFontName("Courier New");
        if (pBase != null) {
            out.setFontHeightInPoints((short) (pBase.getFontHeightInPoints() - 1));
            out.setBold(pBase.getBold());
            out.setItalic(pBase.getItalic());
            out.setUnderline(pBase.getUnderline());
            out.setStrikeout(pBase.getStrikeout());
            out.setTypeOffset(pBase.getTypeOffset());
            out.setCharSet(pBase.getCharSet());
            out.setColor(pBase.getColor());
        }
        return out;
    }



    /**
     * @param pBook book which is modified
     * @param pErrors list of errors
     * @param pErrorPart text part of the errors that have to be examined
     * @param pFontError base font to use for error highlighting
     */
    public XSSFRichTextStringExt computeErrorText(Workbook pBook,
            List<ControlError> pErrors,
            ControlError.RequirementPart pErrorPart,
            Font pFontError) {
        // Fixed-width error font, built on the first TABLE part that needs it and reused for every
        // later one.
        XSSFFont fixedErrorFont = null;
        for (ControlError error : pErrors) {
            // Only errors on the requested requirement part are highlighted; all others are passed
            // over.
            if (error.getErroneousPart() != pErrorPart) {
                continue;
            }

            int i1 = error.getErroneousPartStart();
            int i2 = error.getErroneousPartEnd();

            // For formatted text the error indexes refer to the unformatted text, so they are
            // shifted by originIndexOffset and then mapped through getNewRanges into ranges of
            // this string.
            if (originString instanceof StringWithFormat swf) {
                i1 += originIndexOffset;
                i2 += originIndexOffset;

                // ensure that we don't highlight a trailing white space
                while ((i2 > i1) && (i2 <= swf.getUnformattedText().length())
                    && Character.isWhitespace(swf.getUnformattedText().charAt(i2 - 1))) {
                    // With unformatted text "abc def " and an error at 4..8 ending on the space,
                    // i2 drops to 7 so only "def" is marked; the length check keeps charAt in
                    // range.
                    i2--;
                }


                for (StringWithFormat.MappedRange range : swf.getNewRanges(i1, i2)) {
                    // Mapped ranges are clamped to this string so applyFont never gets an index
                    // outside it.
                    int start = Math.max(0, range.startInclusive());
                    int end = Math.min(range.endExclusive(), length());

                    int partStart = 0;
                    // Splits the range at part boundaries so TABLE parts get the fixed-width error
                    // font: range 3..9 over a 5-character body part and a 6-character TABLE part
                    // gives 3..5 in pFontError and 5..9 in the fixed font, then stops because 11
                    // >= 9.
                    for (StringWithFormat.Part part : swf.parts()) {
                        int partLength = (part == null || part.text() == null) ? 0 : part.text().length();
                        int partEnd = partStart + partLength;

                        int runStart = Math.max(start, partStart);
                        int runEnd = Math.min(end, partEnd);
                        if (runStart < runEnd) {
                            Font errorFont = pFontError;
                            if (part.paragraphType() == StringWithFormat.ParagraphType.TABLE) {
                                if (fixedErrorFont == null) {
                                    fixedErrorFont = XSSFRichTextStringExt.createFixedWidthFont(pFontError);
                                }
                                errorFont = fixedErrorFont;
                            }
                            applyFont(runStart, runEnd, errorFont);
                        }
                        partStart = partEnd;
                        // Parts that start at or after the range end cannot overlap it, so the
                        // scan ends early.
                        if (partStart >= end) {
                            break;
                        }
                    }
                }
            } else {
                // Plain string: apply the error range directly.
                int start = Math.max(0, i1);
                // Clamping to length() and the start < end test drop ranges that lie outside the
                // string or are empty.
                int end = Math.min(i2, length());
                if (start < end) applyFont(start, end, pFontError);
            }
        }
        // The string is changed in place and returned for chaining.
        return this;
    }



    /**
     * Diffs pOldText against this string's current text and returns a new string; this instance is
     * left unchanged.
     */
    public XSSFRichTextStringExt computeDiff(String pOldText,
            Workbook pBook) {
        return computeDiff(pOldText,
            toString() != null ? toString() : "", pBook);
    }

    /**
     * Builds "Status: X", an optional missing-attributes line, a tab, then "Document: D", an
     * optional title line and "Text: Y", with bold labels and a red status when it is an error; a
     * null error status throws NullPointerException.
     */
    public static XSSFRichTextStringExt computeCommentSummary(Requirement req,
            XlsStyleManager styles) {
        XSSFRichTextStringExt comment = factory("Status: ", styles.getFontBold());
        REQSTATUS errorStatus = Objects.requireNonNull(req.getErrorStatus());
        comment.append(errorStatus.toString(), errorStatus.isError() ? styles.getFontRed() : styles.getFontStd());

        if (!req.getComputed().getMissingAttributes().isEmpty()) {
            comment.append("\n"+ RepMes.getString("commonreport.field.MISSING_ATTRIBUTES") +": ", styles.getFontBold());
            comment.append(String.join(", ", req.getComputed().getMissingAttributes()), styles.getFontRed());
        }
        comment.append("\t", styles.getFontStd());

        comment.append("Document: ", styles.getFontBold());
        comment.appendItemValue(req.getFirstStatementFileName(), styles.getFontStd(), styles);
        comment.append("\n", styles.getFontStd());
        if (req.hasTitle()) {
            comment.append("Title: ", styles.getFontBold());
            comment.appendItemValue(req.getTitle(), styles.getFontStd(), styles);
            comment.append("\n", styles.getFontStd());
        }
        comment.append("Text: ", styles.getFontBold());
        comment.appendItemValue(req.getText(), styles.getFontStd(), styles);
        return comment;
    }

    /**
     * Appends the value cut to 500 characters by StringUtils.abbreviate, so 600 characters become
     * the first 497 plus "..."; an empty value shows as "Undefined" in the undefined font, and a
     * null value fails on length().
     */
    public void appendItemValue(String text,
            XSSFFont font,
            XlsStyleManager styles) {
        if (text.length() == 0) {
            append("Undefined", styles.getFontUndef());
        } else {
            String clean = StringUtils.abbreviate(text, 500);
            this.append(clean, font);
        }
    }



    /**
     * Add diff strings between pOldText and pNewText.
     * @param pOldText old string content
     * @param pNewText new string content
     * @param pBook      book which is modified
     */
    public static XSSFRichTextStringExt computeDiff(String pOldText, String pNewText, Workbook pBook) {
        // Returns a new string holding both old and new text: deleted runs struck through,
        // inserted runs underlined, equal runs in the default font; semantic cleanup merges
        // scattered small edits into larger runs.
        DiffMatchPatch lDiff = new DiffMatchPatch();
        LinkedList<DiffMatchPatch.Diff> lResult = lDiff.diffMain(
            pOldText != null ? pOldText : "",
            pNewText != null ? pNewText : "");
        lDiff.diffCleanupSemantic(lResult);

        for(final DiffMatchPatch.Diff i : lResult) {
            // Make an inserted or deleted line break visible with a pilcrow.
            if(!i.operation.equals(DiffMatchPatch.Operation.EQUAL)
                && "\n".equals(i.text)) {
                // This rewrites the diff text before the concatenation and offsets below, so both
                // see the longer text and stay aligned; only a diff that is exactly one line break
                // is marked.
                i.text = "¶\n";
            }
        }

        // Fonts for removed and added text
        XSSFFont fontDEL = (XSSFFont) pBook.createFont();
        // Two fonts are added to pBook on every call.
        fontDEL.setStrikeout(true);
        fontDEL.setColor(new XSSFColor(ColorScheme.REPORT_COMPARISON_REMOVED, new DefaultIndexedColorMap()));
        XSSFFont fontINS = (XSSFFont) pBook.createFont();
        fontINS.setUnderline(Font.U_SINGLE);
        fontINS.setColor(new XSSFColor(ColorScheme.REPORT_COMPARISON_ADDED, new DefaultIndexedColorMap()));

        StringBuilder temp = new StringBuilder();
        for (DiffMatchPatch.Diff diff : lResult) {
            temp.append(diff.text);
        }

        // Deleted text is part of the built string: diffs EQUAL "c", DELETE "a", INSERT "u", EQUAL
        // "t" give "caut" with 1..2 struck through and 2..3 underlined.
        XSSFRichTextStringExt text = XSSFRichTextStringExt.factory(temp.toString(), null);
        int pos = 0;
        for (DiffMatchPatch.Diff lDifferences : lResult) {
            int i2 = pos + lDifferences.text.length();
            switch (lDifferences.operation) {
                case INSERT:
                    text.applyFont(pos, i2, fontINS);
                    break;
                case DELETE:

                    text.applyFont(pos, i2, fontDEL);
                    break;
                case EQUAL:
                    // unchanged text keeps the default font
                    break;
                default:
                    throw new IllegalStateException("Missing switch in htmlHighlightDiff");
            }
            // pos advances past every diff, equal ones included, so it keeps tracking the
            // concatenated text.
            pos = i2;
        }
        return text;
    }





}
