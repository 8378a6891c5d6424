/*
 * Writes a Markdown requirements report. build first fills requirementAll and the per-status
 * sublists, then writes each section into one reused StringBuilder and prints it to a UTF-8 file:
 * title, table of contents, metrics, files, syntax, control summary and the requirements grouped
 * by status. The private builders read those sublists, so they only work after that first step of
 * build. Requirement bodies are rendered by ReqRenderer through ReqRendererFormatMarkdown, then
 * formatSameCellNewLines folds marked line breaks. Every internal link goes through computeAnchor,
 * so table-of-contents entries and back links resolve to the matching headings.
 */
package com.lanreren.report.plug.markdown;

import com.lanreren.data.inapi.ReqFile;
import com.lanreren.data.outapi.ComputationInfo;
import com.lanreren.data.outapi.Output;
import com.lanreren.data.outapi.REQSTATUS;
import com.lanreren.data.outapi.Requirement;
import com.lanreren.report.common.HelperControl;
import com.lanreren.report.common.RepMes;
import com.lanreren.report.common.ReportAbstract2;
import com.lanreren.report.common.ReportContext;
import com.lanreren.report.common.ReqRenderer;
import com.lanreren.report.common.ReqRendererFormat;
import com.lanreren.report.common.StringWithFormat;
import com.lanreren.util.helpers.CollectionHelper;
import com.lanreren.util.helpers.StringHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Objects;

import net.steppschuh.markdowngenerator.link.Link;
import net.steppschuh.markdowngenerator.rule.HorizontalRule;
import net.steppschuh.markdowngenerator.table.Table;
import net.steppschuh.markdowngenerator.text.Text;
import net.steppschuh.markdowngenerator.text.code.CodeBlock;
import net.steppschuh.markdowngenerator.text.emphasis.BoldText;
import net.steppschuh.markdowngenerator.text.emphasis.ItalicText;
import net.steppschuh.markdowngenerator.text.heading.Heading;

import org.apache.commons.io.FileUtils;
import org.jspecify.annotations.NonNull;

/**
 * Creating a <i>Markdown</i> report for requirements.
 */
public final class ReportTxt extends ReportAbstract2 {

    /**
     * These titles serve both as headings and, through computeLink, as anchor sources, so renaming
     * one changes its link target too.
     */
    private static final String TITLE_SYNTAX = "Syntax";
    private static final String TITLE_METRICS = "Metrics";
    private static final String TITLE_FILES = "Files";
    private static final String TITLE_TABLE_OF_CONTENT = "Table of content";
    private static final String TITLE_REQUIREMENTS = "Requirements";
    /**
     * Shown in the control summary when no control error is registered.
     */
    private static final ItalicText NONE = new ItalicText(RepMes.getString("commonreport.value.NONE"));


    /**
     * Slot i holds the filtered requirements of status REQSTATUS.of(i); it is null until build
     * fills it.
     */
    private Iterable<@NonNull Requirement>[] requirementByStatus;
    /**
     * All filtered requirements, used for the TOTAL row and for the control summary.
     */
    private Iterable<@NonNull Requirement> requirementAll;

    public ReportTxt(@NonNull ReportContext context) {
        super(context);
    }

    /**
     * {@inheritDoc}
     * @see ReportInterface#build(Output, File)
     */
    @Override
    public void build(Output pRequirements, File pReportFile) throws IOException {
        // Declared outside the try so the finally block can close it; it stays null if opening the
        // file fails.
        PrintWriter lPrintStream = null;
        try {

            // compute requirement sublists
            this.requirementAll = pRequirements.getFilteredRequirements(true);
            // A generic array cannot be created directly, so a raw array is sized to the number of
            // statuses.
            this.requirementByStatus = new Iterable[REQSTATUS.list().size()];
            for (int i = 0; i < REQSTATUS.list().size(); i++) {
                // Later loops read slot status.ordinal(), so this filling relies on
                // REQSTATUS.of(i) having ordinal i.
                this.requirementByStatus[i] = pRequirements.getFilteredRequirementByStatus(REQSTATUS.of(i), true);
            }

            // open file
            OutputStream os = new FileOutputStream(pReportFile);
            // The encoding is set explicitly so the output does not depend on the platform default
            // charset.
            lPrintStream = new PrintWriter(new OutputStreamWriter(os, "UTF-8"));

            // One buffer is reused and cleared with setLength(0) before each section, so no
            // section's text is printed twice.
            final StringBuilder builder = new StringBuilder();

            // Header
            builder.setLength(0);
            // Only the application name reaches the title, because buildHeading reads it from the
            // context.
            buildHeading(builder, pRequirements, context.application().getApplicationUrl(), context.application().getApplicationName(), context.application().getApplicationVersion());
            lPrintStream.println(builder);

            // top-level menu
            builder.setLength(0);
            // Must run after the sublists are filled, since only non-empty statuses get a
            // sub-entry.
            buildNavigation(builder);
            lPrintStream.println(builder);

            // metrics
            builder.setLength(0);
            buildMetrics(builder, pRequirements);
            lPrintStream.println(builder);
            lPrintStream.println();
            // A bare '#' target jumps back to the top of the document, where the table of contents
            // sits.
            lPrintStream.println(new Link("Back to home", "#"));
            lPrintStream.println();

            // files
            builder.setLength(0);
            buildFiles(builder, pRequirements);
            lPrintStream.println(builder);
            lPrintStream.println();
            lPrintStream.println(new Link("Back to home", "#"));
            lPrintStream.println();

            // syntax
            builder.setLength(0);
            buildSyntax(builder, pRequirements);
            lPrintStream.println(builder);
            lPrintStream.println();
            lPrintStream.println(new Link("Back to home", "#"));
            lPrintStream.println();

            // structure analysis
            builder.setLength(0);
            // Relies on requirementAll being set above; buildCheckSummary fails fast with
            // requireNonNull otherwise.
            buildCheckSummary(builder);
            lPrintStream.println(builder);
            lPrintStream.println();
            lPrintStream.println(new Link("Back to home", "#"));
            lPrintStream.println();

            // requirements by status
            lPrintStream.println(new Heading(TITLE_REQUIREMENTS, 1));
            lPrintStream.println();

            for (REQSTATUS status : REQSTATUS.list()) {

                // Each status iterable is walked up to three times (count, links, bodies), so it
                // must yield the same items on every pass.
                int statusBlockSize = CollectionHelper.count(requirementByStatus[status.ordinal()]);
                String statusTitle = status.title();

                // Empty statuses get no section, matching the table of contents and metrics, which
                // also skip them.
                if (statusBlockSize > 0) {

                    // section and sublists in requirement section
                    lPrintStream.println();
                    // This level-2 heading is the target of the status entry in the table of
                    // contents and of each back link below.
                    lPrintStream.println(new Heading(statusTitle, 2));
                    lPrintStream.println();
                    lPrintStream.println("Requirements: ");
                    lPrintStream.println();

                    for (Requirement req : requirementByStatus[status.ordinal()]) {
                        // Each ID is shown as inline code and linked to the anchor computeAnchor
                        // derives from the requirement's section name.
                        lPrintStream.print(new Link("`" + req.getID() + "`", "#" + ReqRendererFormatMarkdown.computeAnchor(req)));
                        lPrintStream.print(" ");
                    }
                    lPrintStream.println();
                    lPrintStream.println();
                    lPrintStream.println(new Link("Back to home", "#"));
                    lPrintStream.println();

                    lPrintStream.println();
                    // pretty print requirements
                    for (Requirement req : requirementByStatus[status.ordinal()]) {

                        builder.setLength(0);
                        // The buffer was cleared just before, so only this requirement's rendering
                        // is printed.
                        buildRequirement(builder, req);
                        lPrintStream.println(builder);

                        // Anchor built from the same status title as the heading above, e.g. a
                        // title "Open" gives user-content-open.
                        lPrintStream.println(new Link("Back to " + statusTitle + " section",  "#" + ReqRendererFormatMarkdown.computeAnchor(statusTitle)));
                        lPrintStream.println();
                    }
                }
            }
            // The writer hides its write errors, so a report cut short is only found here.
            if (lPrintStream.checkError()) {
                throw new IOException("Cannot write the report " + pReportFile);
            }

        } finally {
            // close file
            if (lPrintStream != null) lPrintStream.close();
        }
    }

    /**
     * Syntax title and text.
     * @param pBuilder target output
     * @param pRequirements data
     */
    private void buildSyntax(StringBuilder pBuilder, Output pRequirements) {
        // Both previews come from the report context and are wrapped in code blocks so Markdown
        // leaves their syntax unformatted.
        pBuilder.append(new Heading(TITLE_SYNTAX, 1)).append('\n');
        // Statement syntax preview
        pBuilder.append('\n');
        pBuilder.append(new Heading("Statement", 2)).append('\n');
        pBuilder.append(new CodeBlock(this.context.statementSyntaxPreview())).append('\n');
        // Coverage syntax preview
        pBuilder.append('\n');
        pBuilder.append(new Heading("Coverage Links", 2)).append('\n');
        pBuilder.append(new CodeBlock(this.context.coverageSyntaxPreview())).append('\n');
        pBuilder.append('\n');
    }

    /**
     * Files title and text.
     * @param pBuilder target output
     * @param pRequirements data
     */
    private void buildFiles(StringBuilder pBuilder, Output pRequirements) {
        pBuilder.append(new Heading(TITLE_FILES, 1)).append('\n');
        pBuilder.append('\n');

        Table.Builder tableBuilder = new Table.Builder()
                .withAlignments(1, 1);
        tableBuilder.addRow("ID", "File", "Size", "CRC32");

        // A file whose checksum fails still gets a row, with '-' in the CRC32 column.
        for (ReqFile file : pRequirements.getFiles()) {
            try {
                // Reads the whole file; File.length below returns 0 for a file that does not
                // exist.
                long checksumCRC32 = FileUtils.checksumCRC32(file.toFile());
                tableBuilder.addRow(file.getID3(), file.getName(), Long.valueOf(file.toFile().length()).toString(), checksumCRC32);
            } catch (Exception e) {
                tableBuilder.addRow(file.getID3(), file.getName(), Long.valueOf(file.toFile().length()).toString(), '-');
            }
        }
        pBuilder.append(tableBuilder.build());
        pBuilder.append('\n');
        pBuilder.append('\n');
    }

    /**
     * Metrics title, multiline text and table.
     * @param pBuilder target output
     * @param pRequirements data
     */
    private void buildMetrics(StringBuilder pBuilder, Output pRequirements) {

        pBuilder.append(new Heading(TITLE_METRICS, 1)).append('\n');
        pBuilder.append('\n');

        final ComputationInfo computationInfo = pRequirements.getComputationInfo();

        // management rate
        pBuilder.append(new Text("Management rate: ")).append(new Text(computationInfo.getManagementRate().toText(1))).append('\n');
        pBuilder.append('\n');

        // coverage rate
        pBuilder.append(new Text("Coverage rate: ")).append(new Text(computationInfo.getCoverageRate().toText(1))).append('\n');
        pBuilder.append('\n');

        // requirement number
        pBuilder.append(new Text("Requirement number: ")).append('\n');
        pBuilder.append('\n');

        Table.Builder tableBuilder = new Table.Builder()
                .withAlignments(1, 1);
        tableBuilder.addRow("Status", "Count");
        // Only statuses with at least one requirement get a row.
        for (int i = 0; i < REQSTATUS.list().size(); i++) {
            int count = CollectionHelper.count(requirementByStatus[i]);
            if (count > 0) {
                REQSTATUS status = REQSTATUS.of(i);
                tableBuilder.addRow(status.title(), count);
            }
        }
        // TOTAL is counted from requirementAll rather than summed from the rows above.
        tableBuilder.addRow(new BoldText("TOTAL"), new BoldText(CollectionHelper.count(requirementAll)));
        pBuilder.append(tableBuilder.build());
        pBuilder.append('\n');
        pBuilder.append('\n');
    }

    /**
     * Create navigation menu.
     * @param pBuilder target output
     */
    private void buildNavigation(StringBuilder pBuilder) {

        pBuilder.append(new Heading(TITLE_TABLE_OF_CONTENT, 1)).append('\n');
        pBuilder.append('\n');

        // Each entry links to a section heading built from the same string, e.g. Metrics links to
        // #user-content-metrics.
        pBuilder.append("* ").append(computeLink(TITLE_METRICS)).append('\n');
        pBuilder.append("* ").append(computeLink(TITLE_FILES)).append('\n');
        pBuilder.append("* ").append(computeLink(TITLE_SYNTAX)).append('\n');
        // Must use the same message key as the heading in buildCheckSummary, or this link would
        // miss its target.
        pBuilder.append("* ").append(computeLink(RepMes.getString("control.statistics.TITLE"))).append('\n');
        pBuilder.append("* ").append(computeLink(TITLE_REQUIREMENTS)).append('\n');

        // Sub-entries are indented three spaces to nest under Requirements; only non-empty
        // statuses appear, as in build.
        for (int i = 0; i < REQSTATUS.list().size(); i++) {

            if (!CollectionHelper.isEmpty(this.requirementByStatus[i])) {
                String title = REQSTATUS.of(i).title();
                pBuilder.append("   * ").append(computeLink(title)).append('\n');
            }
        }
        pBuilder.append('\n');
    }

    /**
     * Output the found errors.
     * @param pBuilder target output
     */
    private void buildCheckSummary(StringBuilder pBuilder) {

        // Uses the same title as the navigation entry so the link reaches this heading.
        pBuilder.append(new Heading(RepMes.getString("control.statistics.TITLE"), 1)).append("\n");

        pBuilder.append("\n");
        pBuilder.append("\n");

        // table header
        Table.Builder tableBuilder = new Table.Builder()
                .withAlignments(1, 1);
        // The header row is always added, but the table is only emitted when at least one error
        // was registered.
        tableBuilder.addRow(RepMes.getString("control.statistics.ORIGIN"),
                RepMes.getString("control.statistics.COUNT"),
                RepMes.getString("control.statistics.DESC"),
                RepMes.getString("control.statistics.WORKAROUND"));

        // error table
        HelperControl.ErrorRegistration registrationFunc = (pOrigin, pOccurence, pMessage, pComment) ->
            tableBuilder.addRow(pOrigin, pOccurence, pMessage, pComment);

        // Each error reported through the callback becomes one table row; the returned count
        // decides between the table and NONE.
        int count = HelperControl.formatControlSummary(Objects.requireNonNull(requirementAll), registrationFunc);
        if (count > 0) {
            pBuilder.append(tableBuilder.build()).append("\n");
        } else {
            // no control error
            pBuilder.append(NONE).append("\n");
        }
        pBuilder.append("\n");
    }

    /**
     * {@inheritDoc}
     * @see ReportInterface#getSuffix()
     */
    @Override
    public @NonNull String getSuffix() {
        // Appended to the report file name for this format.
        return ".md";
    }

    /**
     * Append the rendered Markdown description of a requirement.
     * @param pDesc output
     * @param pReq data
     */
    private void buildRequirement(StringBuilder pDesc, Requirement pReq) {

        // A 40-character rule separates consecutive requirements.
        pDesc.append(new HorizontalRule(40)).append('\n');
        pDesc.append('\n');

        // Each requirement is rendered into its own fresh buffer so the line folding below touches
        // only this requirement.
        StringBuilder reqDesc = new StringBuilder();
        ReqRendererFormat format = new ReqRendererFormatMarkdown(reqDesc);
        new ReqRenderer().convert(this.context.project(),
                context.customStatementTags(),
                context.customCoverageTags(),
                pReq,
                format);

        // Marked line breaks from table cells are folded before the text is added to the section.
        pDesc.append(formatSameCellNewLines(reqDesc));
    }

    /**
     * Joins lines broken after a \u2060 marker with a space, unless the current or next line is a bullet line.
     * @param pText text to format
     * @return formatted text, empty if null
     */
    static String formatSameCellNewLines(CharSequence pText) {
        // A null input gives an empty string instead of an exception.
        if (pText == null) return "";
        String text = pText.toString();

        StringBuilder out = new StringBuilder(text.length());

        int i = 0;
        while (i < text.length()) {
            // Only a marker directly followed by CR or LF starts a fold; a marker elsewhere, or
            // last in the text, is copied through.
            if (text.charAt(i) == StringWithFormat.SAME_CELL_NEWLINE_MARKER
                && ((i + 1 < text.length()) &&
                        (text.charAt(i+1) == '\n' || text.charAt(i+1) == '\r'))) {

                // Remove the newline character, starts at i + 2
                // ( \u2060 \n )
                // OR
                // ( \u2060 \r \n)
                int nextLineStart = i + 2;
                // A CR LF pair counts as one break, so the next line starts after both characters.
                if (text.charAt(i + 1) == '\r' && nextLineStart < text.length() && text.charAt(nextLineStart) == '\n') {
                    // case ( \u2060 \r \n)
                    nextLineStart++;
                }

                // Get next line
                int nextLineEnd= nextLineStart;
                // Scans to the next CR or LF, or the end of the text, to isolate the following
                // line for the bullet test.
                while (  nextLineEnd < text.length() && text.charAt(nextLineEnd) != '\n' && text.charAt(nextLineEnd) != '\r') {
                    nextLineEnd++;
                }

                String nextLine = text.substring(nextLineStart, nextLineEnd);

                // Extract start of current line for bullet list test
                int currentLineStart = Math.max(out.lastIndexOf( "\n"),  out.lastIndexOf("\r")) + 1;

                final boolean nextLineIsBullet = StringHelper.isBulletLine(nextLine);
                // If StringHelper.isBulletLine accepts either line, the break is kept as a single
                // LF so list items stay on separate lines; the marker itself is dropped in both
                // branches.
                if (StringHelper.isBulletLine(out.substring(currentLineStart)) || nextLineIsBullet) {
                    // we keep the newline if bullet list
                    out.append('\n');

                    // next line must start after line break
                    i = nextLineStart;

                    // skip the leading blanks of a next bullet line
                    while (nextLineIsBullet && i < nextLineEnd && StringHelper.isBlank(text.charAt(i))) {
                        i += 1;
                    }
                } else {
                    // Otherwise the two lines are joined: text "a", marker, LF, "b" becomes "a b".
                    out.append(' ');
                    i = nextLineStart;
                }
            } else {
                // Any other character, including CR and LF not preceded by the marker, is copied
                // unchanged.
                out.append(text.charAt(i++));
            }
        }

        return out.toString();
    }

    /**
     * Builds an internal link whose target matches the heading anchor, e.g. "Table of content"
     * links to #user-content-table-of-content.
     */
    Link computeLink(String pTitle) {
        return new Link(pTitle, "#" + ReqRendererFormatMarkdown.computeAnchor(pTitle));
    }

    private void buildHeading(StringBuilder pBuilder, Output pRequirements, String pUrlReqchkeckerWebsite, String pApplicationName, String pApplicationVersion)
            throws IOException {
        // The title comes from the context, so the passed name, URL and version parameters are not
        // read here.
        pBuilder.append(new Heading(context.application().getApplicationName() + " Report", 1)).append('\n');
        pBuilder.append('\n');
    }
}
