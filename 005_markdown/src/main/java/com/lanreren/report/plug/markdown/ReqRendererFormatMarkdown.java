package com.lanreren.report.plug.markdown;

import com.lanreren.data.outapi.Requirement;
import com.lanreren.report.common.ReqRendererFormat;
import com.lanreren.util.helpers.StringHelper;

import java.util.Objects;

import net.steppschuh.markdowngenerator.link.Link;
import net.steppschuh.markdowngenerator.text.code.CodeBlock;
import net.steppschuh.markdowngenerator.text.emphasis.BoldText;
import net.steppschuh.markdowngenerator.text.emphasis.ItalicText;
import net.steppschuh.markdowngenerator.text.heading.Heading;

import org.jspecify.annotations.NonNull;

/**
 * Markdown implementation of the requirement rendering format.
 */
public class ReqRendererFormatMarkdown implements ReqRendererFormat {

    /**
     * Every add method appends straight to the buffer given to the constructor.
     */
    private StringBuilder str;

    class MkTable implements Table {

        private net.steppschuh.markdowngenerator.table.Table.Builder tableBuilder = new net.steppschuh.markdowngenerator.table.Table.Builder()
                .withAlignments(1, 1);

        @Override
        public Table addRow(Object... pColumns) {
            // Normalises cells in place in the caller's array: a Requirement becomes its ID,
            // strings are trimmed, and null, blank or empty cells become "-". Header rows from
            // createTable go through the same rules.
            for (int i = 0; i < pColumns.length; i++) {
                if (pColumns[i] instanceof Requirement req) {
                    // Info: direct rendering of hyperlink does not work
                    pColumns[i] = req.getID();
                }
                if (pColumns[i] != null && pColumns[i] instanceof String text) {
                    String trim = StringHelper.trim(text);
                    if (trim.length() == 0) {
                        pColumns[i] = "-";
                    } else {
                        pColumns[i] = trim;
                    }
                }
                if (pColumns[i] == null || pColumns[i].toString().length() == 0) {
                    pColumns[i] = "-";
                }
            }
            this.tableBuilder.addRow(pColumns);
            return this;
        }

        @Override
        public Table addRowHighlight(Object... pColumns) {
            // Highlighted rows are rendered like plain rows.
            return addRow(pColumns);
        }

    }

    class MkBullet implements BulletList {
        private StringBuilder buf = new StringBuilder();

        StringBuilder build() {
            return this.buf;
        }

        @Override
        public BulletList addLine(Line pLine) {
            // Same cast rule: only lines from createLine are accepted.
            this.buf.append("* ").append(((MkLine) pLine).build()).append('\n');
            return this;
        }
    }

    /**
     * To compose characters before writing
     */
    class MkLine implements Line {

        private StringBuilder buf = new StringBuilder();

        @Override
        public Line addText(String pText) {
            this.buf.append(escapeSpecChar(pText));
            return this;
        }

        @Override
        public Line addHyperlink(Requirement pReq) {
            this.buf.append(new Link(escapeSpecChar(pReq.getID()), "#" + computeAnchor(pReq)));
            return this;
        }

        @Override
        public Line addItalic(String pText) {
            this.buf.append(new ItalicText(escapeSpecChar(pText)));
            return this;
        }

        StringBuilder build() {
            return this.buf;
        }
    }

    /**
     * Web link in a Markdown report.
     */
    class MkUri implements ReqRendererFormat.Uri {

        private String uri;

        MkUri(String pPath) {
            this.uri = pPath;
        }

        @Override
        public String toString() {
            return this.uri;
        }
    }

    /**
     * Create a report formater object for the specified buffer.
     * @see ReqRendererFormat
     * @param pBuffer used as output target
     */
    public ReqRendererFormatMarkdown(StringBuilder pBuffer) {
        this.str = pBuffer;
    }

    @Override
    public void addTable (Table pTable) {
        // The cast assumes the table came from createTable of this class; any other Table type
        // throws ClassCastException.
        this.str.append(((MkTable) pTable).tableBuilder.build()).append("\n\n");
    }

    @Override
    public Table createTable(String pTableId, Object ... pHeaderTitles) {
        MkTable table = new MkTable();
        table.addRow(pHeaderTitles);
        return table;
    }

    @Override
    public void addBlock(String pText) {
        // Code block text is not escaped, unlike the text in the other add methods.
        this.str.append(new CodeBlock(pText)).append('\n');
    }

    @Override
    public void addReqSubSection (String pParagraph) {
        this.str.append('\n');
        this.str.append(new BoldText(escapeSpecChar(pParagraph))).append("\n\n");
    }

    @Override
    public void addLine(String pText) {
        this.str.append(escapeSpecChar(pText)).append('\n');
    }

    private String escapeSpecChar(String pText) {
        // Only _ and * are escaped; other Markdown characters pass through, and a null text throws
        // NullPointerException.
        return pText.replace("_", "\\_").replace("*", "\\*");
    }

    /**
     * Position in html must conform to Markdown particularities to be able to deep link.
     * @param pTitle to be formatted
     * @return formatted requirement anchor.
     * */
    public static String computeAnchor(String pTitle) {

        // Example: "REQ_1.2" becomes "user-content-req_12". The text is lower-cased and '.' is
        // removed; kept characters include letters, digits, _, -, tab and space. Spaces, tabs and
        // no-break spaces turn into '-'.
        String anchor = pTitle.trim().toLowerCase();

        // remove all illegal chars, keeping space and - sign
        anchor = anchor.replaceAll("[^\\x09\\xA0-\\xFF\\p{IsLatin} _0-9-]", "");

        // replace spaces and tabs with - sign
        anchor = anchor.replaceAll("[ \\t\\xA0]", "-");

        // add anchor prefix
        anchor = "user-content-" + anchor;

        return anchor;
    }

    /**
     * Position in html must conform to Markdown particularities to be able to deep link.
     * @see ReqRendererFormatMarkdown#computeAnchor
     * @param pReq to be transformed into link
     * @return a formatted requirement anchor.
     * */
    public static String computeAnchor(Requirement pReq) {
        // Requirement anchors use the static section name, so they follow the same rules as title
        // anchors.
        return computeAnchor(ReqRendererFormat.staticReqSectionName(pReq));
    }

    @Override
    public void addLine(Line pLine) {
        this.str.append(((MkLine) pLine).build()).append('\n');
    }

    @Override
    public Line createLine() {
        return new MkLine();
    }

    @Override
    public void addBulletList (BulletList pBulletList) {
        this.str.append(((MkBullet) pBulletList).build());
    }

    @Override
    public BulletList createBulletList() {
        return new MkBullet();
    }

    @Override
    public void addReqSectionHighlight(Requirement pReq) {
        this.str.append(new Heading(escapeSpecChar(reqSectionName(pReq)), 3)).append("\n\n");
    }

    @Override
    public void addBlockHighlight(@NonNull String pText) {
        addBlock(pText);
    }

    @Override
    public Uri createUri(String pPath, String pText) {
        // The position text links to the path; a position without a path gets an empty target.
        return new MkUri(new Link(pText, Objects.toString(pPath, "")).toString());
    }

}
