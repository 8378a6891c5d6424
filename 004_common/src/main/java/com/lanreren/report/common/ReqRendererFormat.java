package com.lanreren.report.common;

import com.lanreren.data.outapi.Requirement;
import com.lanreren.reader.common.api.DocSlice;

import org.jspecify.annotations.NonNull;

/** Interface for renderer requirement format. */
public interface ReqRendererFormat {

    /** Begin highlight mark. */
    public static final String HIGHLIGHT_BEGIN_MARK = "!REQMARKIN!";

    /** End highlight mark. */
    public static final String HIGHLIGHT_END_MARK = "!REQMARKOUT!";

    /**
     * Add requirement section (main header).
     */
    public void addReqSectionHighlight(Requirement pReq);

    /** Add requirement sub-section: e.g. "COVERAGE LINKS" section. */
    public void addReqSubSection(String title);

    /** Add a line. */
    public void addLine(String pLine);

    /**
     * Wraps the text in a single italic Line so formats only need to implement addLine(Line).
     */
    public default void addLineItalic(String pLine) {
        this.addLine(this.createLine().addItalic(pLine));
    }

    public Line createLine();

    /** Return a processed URI. */
    public Uri createUri(String pUri, String pPos);

    /**
     * Convenience for starting a line with plain text, to which more parts can be chained.
     */
    public default Line createLine(String pLine) {
        return this.createLine().addText(pLine);
    }

    /** Add multi-line block. */
    public void addBlock(String pBlock);

    /** Add multi-line block with highlights. */
    public void addBlockHighlight(@NonNull String pBlock);

    /**
     * Add multi-line block with highlights, given its DocSlice; by default the slice is ignored.
     */
    public default void addBlockHighlight(@NonNull String pBlock, DocSlice pSlice) {
        // Formats that can use the slice's position override this method; others keep the plain
        // highlighted block.
        this.addBlockHighlight(pBlock);
    }

    /** Create table object with title(s). */
    public Table createTable(String name, Object... title);

    /** Add table object to document. */
    public void addTable(Table pTable);

    /** Add bullet list. */
    public void addBulletList(BulletList pList);

    /**
     * Cells are untyped: they may be strings, Uri values from createUri, or Requirement objects.
     */
    public interface Table {

        /** Add Row to table. */
        public Table addRow(Object... cells);

        /** Add Row to table with highlights. */
        public Table addRowHighlight(Object... cells);
    }

    public interface Line {

        public Line addText(String pLine);

        public Line addHyperlink(Requirement pReq);

        public Line addItalic(String pItalic);
    }

    public interface BulletList {

        public BulletList addLine(Line pLine);
    }

    /**
     * Marker type with no methods. Its values come from createUri and are passed back as table
     * cells.
     */
    public interface Uri {

    }

    public void addLine(Line pLine);

    public BulletList createBulletList();

    /** Use requirement to build the section name, e.g. "ID title". */
    public default @NonNull String reqSectionName(Requirement pReq) {
        return staticReqSectionName(pReq);
    }

    /** Use requirement to build the section name, e.g. "ID title". */
    public static @NonNull String staticReqSectionName(Requirement pReq) {
        // Gives "ID title" when the requirement has a title, and the bare ID otherwise.
        if (pReq.hasTitle()) {
            return pReq.getID() + " " + pReq.getTitle();
        } else {
            return pReq.getID();
        }
    }
}
