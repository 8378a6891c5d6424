/*
 * Turns one requirement into a sequence of ReqRendererFormat calls, so the order of calls in
 * convert is the order of sections in the output. The sections run as header, text, attributes
 * table, statement positions, coverage table, a bullet list of linked, neighbouring and child
 * requirements, and checking errors. Each table is created, filled row by row and only then added
 * to the format. Child requirements come from computeChilds, which follows coverage links
 * recursively into one shared list; the class holds no fields.
 */
package com.lanreren.report.common;

import com.lanreren.data.outapi.ControlError;
import com.lanreren.data.outapi.Coverage;
import com.lanreren.data.outapi.REQSTATUS;
import com.lanreren.data.outapi.Requirement;
import com.lanreren.data.outapi.RequirementGroup;
import com.lanreren.llm.LlmSelection;
import com.lanreren.reader.common.api.PositionInterface;
import com.lanreren.shared.PropertyID;
import com.lanreren.shared.LanrerenProject;
import com.lanreren.shared.RequirementAttribute;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.NonNull;

public class ReqRenderer {
    /** Max number of childs. */
    public static final int MAX_CHILDS = 50;

    /** Convert a requirement to a generic format. */
    public void convert(
            LanrerenProject pIn,
            List<? extends @NonNull RequirementAttribute> customStatementTags,
            List<? extends @NonNull RequirementAttribute> customCoverageTags,
            Requirement pReq,
            ReqRendererFormat pFormat) {
        // Localised placeholder shown in every empty cell, line or section below.
        var NONE = RepMes.getString("commonreport.value.NONE");
        /* Report map section */
        LlmSelection llm;
        pFormat.addReqSectionHighlight(pReq);

        /* Text part */
        pFormat.addReqSubSection(RepMes.getString("commonreport.field.TEXT"));
        String sText = pReq.getText();
        if (sText != null) {
            // The slice lets a format locate the text in its source; the interface default ignores
            // it.
            pFormat.addBlockHighlight(sText, pReq.getSlice());
        } else {
            // Empty text requirement
            pFormat.addLineItalic("No text");
        }

        /* Attributes part */
        pFormat.addReqSubSection("ATTRIBUTES");
        var table = pFormat.createTable("attributes", "Item", "Value");
        // A requirement without an error status makes this throw a NullPointerException.
        REQSTATUS status = Objects.requireNonNull(pReq.getErrorStatus());
        String sStatus = status.name();
        // Missing attribute names are listed only for a missing-attribute error, for example
        // "MISSING_ATTRIBUTE_ERROR (owner, priority)".
        if (status.equals(REQSTATUS.MISSING_ATTRIBUTE_ERROR)
                && !pReq.getComputed().getMissingAttributes().isEmpty()) {
            sStatus += " (" + String.join(", ", pReq.getComputed().getMissingAttributes()) + ")";
        }
        table.addRowHighlight(RepMes.getString("commonreport.field.STATUS"), sStatus);
        // The footprint appears only alongside a version; with no version the whole cell is the
        // placeholder.
        table.addRow(
                RepMes.getString("commonreport.field.VERSION")
                        + " / "
                        + RepMes.getString("commonreport.field.FOOTPRINT"),
                (pReq.getVersion() == null)
                        ? NONE
                        : pReq.getVersion() + " / " + pReq.getComputed().getFootPrint());
        table.addRow(
                RepMes.getString("commonreport.field.LANGUAGE"),
                (pReq.getComputed().getLanguageStr() == null)
                        ? NONE
                        : pReq.getComputed().getLanguageStr());
        table.addRow(
                RepMes.getString("commonreport.field.LEAF"),
                pReq.isLeaf()
                        ? RepMes.getString("commonreport.value.YES")
                        : RepMes.getString("commonreport.value.NO"));

        /* Output semantic part only if semantic is enabled */
        llm = pIn.getEnum(PropertyID.OPTION_AI_EFFORT.name(), LlmSelection.class);
        if (llm.isSemanticEnabled()) {
            RequirementGroup group = pReq.getComputed().getGroup();
            String groupName = (group != null ? group.getName() : "");
            table.addRow(RepMes.getString("commonreport.field.GROUPNAME"), groupName);
        }

        /* Custom attributes part. */
        for (RequirementAttribute i : customStatementTags) {
            if (i != null) {
                table.addRowHighlight(i.getName(), pReq.getTagByID(i.getName()));
            }
        }

        pFormat.addTable(table);

        /* Statements part */
        pFormat.addReqSubSection("STATEMENT(S)");
        if (pReq.hasStatement() == false) {
            pFormat.addLineItalic(NONE);
        } else {
            table = pFormat.createTable("statements", "File", "Position");
            // Null positions are skipped; each row links to its position through the format's URI.
            for (PositionInterface pos : pReq.getStatements()) {
                if (pos != null) {
                    table.addRow(pos.getFile().getName(), pFormat.createUri(pos.getUri(), pos.getPosInFile()));
                }
            }
            pFormat.addTable(table);
        }

        /* Coverages part */
        pFormat.addReqSubSection("COVERAGE LINKS");
        if (pReq.hasCoverage() == false) {
            pFormat.addLineItalic(NONE);
        } else {
            // Five fixed columns come first, then one per non-null custom coverage tag, so the
            // header width varies with the project's tag configuration.
            ArrayList<String> titles = new ArrayList<>();
            titles.add("File");
            titles.add("Position");
            titles.add("Status");
            titles.add("Version");
            titles.add("Child");
            /* Custom coverage attributes part. */
            for (RequirementAttribute i : customCoverageTags) {
                if (i != null) {
                    titles.add(i.getName());
                }
            }

            // Creates table with dynamic number of columns
            table = pFormat.createTable("coverages", titles.toArray());
            for (Coverage cover : pReq.getCoverages()) {
                if (cover != null) {
                    // Cells follow the column order of the titles list built above.
                    ArrayList<Object> cells = new ArrayList<>();
                    cells.add(cover.getFile().getName());
                    PositionInterface pos = cover.getPosition();
                    cells.add(pFormat.createUri(pos.getUri(), pos.getPosInFile()));
                    cells.add(cover.getStatusText());
                    cells.add(cover.getVersion().toString());
                    Requirement r = cover.getEnclosingRequirement();
                    // The enclosing requirement object itself goes into the cell, leaving its
                    // rendering to the format; without one, the placeholder is used.
                    cells.add(r == null ? NONE : r);
                    /* Custom coverage attributes part. */
                    for (RequirementAttribute i : customCoverageTags) {
                        cells.add(cover.getTagValue(i.getName()));
                    }
                    table.addRow(cells.toArray());
                }
            }
            pFormat.addTable(table);
        }

        /* Reference links part */
        pFormat.addReqSubSection("REFERENCE LINKS");
        ReqRendererFormat.BulletList bullet = pFormat.createBulletList();
        ReqRendererFormat.Line line = pFormat.createLine("Reference Links: ");
        if (pReq.getLinked().size() > 0) {
            for (Requirement r : pReq.getLinked()) {
                // Each linked requirement becomes a hyperlink followed by a space.
                line.addHyperlink(r).addText(" ");
            }
        } else {
            line.addItalic(NONE);
        }
        bullet.addLine(line);

        line = pFormat.createLine("Neighbour(s): ");
        // Only the first three neighbours become links; with four or more, "[...]" follows the
        // third link.
        var neighbors = pReq.getComputed().getNeighbours(4, 0.9);
        if (neighbors.size() > 0) {
            for (int i = 0; i < Math.min(neighbors.size(), 3); i++) {
                line.addHyperlink(neighbors.get(i)).addText(" (voisin) ");
            }
            if (neighbors.size() > 3) {
                line.addText("[...]");
            }
        } else {
            line.addItalic(NONE);
        }
        bullet.addLine(line);

        line = pFormat.createLine("Child(s): ");
        ArrayList<Requirement> childs = new ArrayList<>();
        // Children include requirements reached transitively through coverage, capped at
        // MAX_CHILDS.
        computeChilds(pReq, childs);
        // A cyclic coverage leads back to the requirement itself, which is no child of its own.
        childs.remove(pReq);
        if (childs.size() > 0) {
            for (Requirement r : childs) {
                line.addHyperlink(r).addText(" ");
            }
        } else {
            line.addItalic(NONE);
        }
        bullet.addLine(line);
        pFormat.addBulletList(bullet);

        pFormat.addReqSubSection("CHECKING ERROR(S)");
        if (pReq.getComputed().getErrors().size() > 0) {
            table = pFormat.createTable("errors", "Origin", "Message");
            for (ControlError e : pReq.getComputed().getErrors()) {
                // Each error row shows its rule's category as the origin, followed by the message.
                table.addRow(e.getRule().getCategory(), e.getMessage());
            }
            pFormat.addTable(table);
        } else {
            pFormat.addLineItalic(NONE);
        }
    }

    /** Compute the list of Childs (as requirement). */
    private void computeChilds(Requirement pReq, ArrayList<Requirement> pChilds) {

        // Loop on each coverage
        for (Coverage cover : pReq.getCoverages()) {
            // Stops if too much Childs
            if (pChilds.size() >= MAX_CHILDS) {
                // Returning ends only this level; each caller's loop makes the same test and
                // returns too, so the list never exceeds MAX_CHILDS.
                return;
            }
            // Traversal is depth-first, and the contains test stops cycles and duplicates; for
            // example, if A is covered from B and B is covered from A, A yields [B, A], and
            // convert then removes A.
            Requirement r = cover.getEnclosingRequirement();
            if (r != null && !pChilds.contains(r)) {
                pChilds.add(r);
                computeChilds(r, pChilds);
            }
        }
    }
}
