/*
 * Writes a requirement report as one self-contained HTML page. build fills the shared fields
 * requirementAll, requirementByStatus and generationDate, then buildDocument appends everything to
 * a StringBuilder, which is written out as UTF-8. The page holds a head with inline CSS (colours
 * resolved through ColorScheme, logo inlined as a data URI, print footer), a hidden SVG symbol,
 * navigation, cover, settings, files, clustering, the requirement list, per-status requirement
 * cards and the check summary. Nearly every section reads the shared fields, so they must be set
 * before buildDocument runs. orderedStatuses fixes one status order that the navigation, pie
 * chart, summary table and requirement sections all follow.
 */
package com.lanreren.report.plug.html;

import com.lanreren.data.inapi.ReqFile;
import com.lanreren.data.outapi.COVERAGETYPE;
import com.lanreren.data.outapi.ComputationInfo;
import com.lanreren.data.outapi.Coverage;
import com.lanreren.data.outapi.Output;
import com.lanreren.data.outapi.REQSTATUS;
import com.lanreren.data.outapi.Requirement;
import com.lanreren.data.outapi.RequirementGroup;
import com.lanreren.reader.common.api.PositionInterface;
import com.lanreren.report.common.HelperControl;
import com.lanreren.report.common.HtmlImageRegistry;
import com.lanreren.report.common.RepMes;
import com.lanreren.report.common.ReportAbstract2;
import com.lanreren.report.common.ReportContext;
import com.lanreren.report.common.ReportLogo;
import com.lanreren.report.common.ReqRenderer;
import com.lanreren.report.common.TableFormatting;
import com.lanreren.shared.ColorScheme;
import com.lanreren.shared.PropertyID;
import com.lanreren.shared.RuntimeError;
import com.lanreren.util.helpers.CollectionHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.io.FileUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public final class ReportHtml extends ReportAbstract2 {
  /**
   * Every ReqRendererFormatHtml made in buildRequirement receives this registry. buildDocument
   * replaces it at the start and again at the end, so images registered during one document do not
   * carry over into the next.
   */
  private HtmlImageRegistry images = new HtmlImageRegistry();

  /**
   * Each title also yields its section id and its navigation href through
   * ReqRendererFormatHtml.computeAnchor. Renaming a title therefore changes the id and the links
   * together.
   */
  static final String TITLE_EXECUTIVE_SUMMARY = "Requirement List";

  static final String TITLE_FILES = "Files";

  static final String TITLE_SEMANTIC_CLUSTERING = "Semantic clustering";

  static final String TITLE_REPORT_SETTINGS = "Report Settings";

  static final String TITLE_CHECK_SUMMARY = "Check Summary";

  static final String TITLE_REQUIREMENTS = "Requirements";

  /**
   * Text shown in the check summary when no control rows were produced. It differs from the
   * literal "None" that textOrNone returns for empty settings.
   */
  private static final String NONE = RepMes.getString("commonreport.value.NONE");

  private static final String REPORT_NAME = "Lanreren Printable Report";

  private static final String REPORT_LOGO_LINK = "https://www.tracetool.example/";

  private static final String REQUIREMENT_ICON_RESOURCE = "/report/html/requirement-icon.svg";

  /**
   * Set in buildDocument before buildHead. It is used twice: in the first-page CSS rule and as the
   * cover image source.
   */
  private String logoDataUri;

  /**
   * Static fields are initialised in textual order, so this field must stay above the two fields
   * derived from it. A missing or unreadable resource throws while the class is being initialised.
   */
  static final String REQUIREMENT_ICON_SVG =
      loadTextResource(REQUIREMENT_ICON_RESOURCE, "requirement icon");

  /**
   * Falls back to the given viewBox when the root tag has no double-quoted viewBox attribute.
   */
  private static final String REQUIREMENT_ICON_VIEW_BOX =
      svgRootAttribute(REQUIREMENT_ICON_SVG, "viewBox", "0 0 80 80");

  private static final String REQUIREMENT_ICON_BODY = svgBody(REQUIREMENT_ICON_SVG);

  static final String REQUIREMENT_ICON_SYMBOL_ID = "requirement-icon";

  /**
   * The locale is fixed to English so that month and AM/PM names do not follow the system locale.
   * lastModified uses the same format.
   */
  private static final DateTimeFormatter DATE_FORMAT =
      DateTimeFormatter.ofPattern("MMM d, yyyy h:mm:ss a", Locale.ENGLISH);

  /**
   * Indexed by status ordinal. build fills slot i with REQSTATUS.of(i), and readers look up slot
   * status.ordinal(), so the two numberings must agree.
   */
  private Iterable<@NonNull Requirement>[] requirementByStatus;

  private Iterable<@NonNull Requirement> requirementAll;

  /**
   * Set in build. buildDocument fills it only while it is null, so calling buildDocument again on
   * the same instance keeps the earlier date.
   */
  private String generationDate;

  public ReportHtml(@Nullable ReportContext context) {
    super(context);
  }

  @Override
  public void check() throws Exception {
    // The configured logo path is resolved against the project folder and made absolute, so the
    // error names the full path. A missing file or a directory raises RuntimeError.E06.
    File logoFile =
        ReportLogo.resolve(context.project().getString(PropertyID.REPORT_LOGO_FILE_PATH), context
            .project().getProjectFolderStr());
    logoFile = logoFile.getAbsoluteFile();
    if (!logoFile.isFile()) {
      context.application().throwError(RuntimeError.E06, new String[] {logoFile.getPath()});
    }
  }

  /**
   * The resource path is looked up from the classpath root and decoded as UTF-8. A missing
   * resource and a read failure both surface as IllegalStateException.
   */
  private static String loadTextResource(String pResource, String pDescription) {
    try (InputStream stream = ReportHtml.class.getResourceAsStream(pResource)) {
      if (stream == null) {
        throw new IllegalStateException("Missing " + pDescription + " resource: " + pResource);
      }
      return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new IllegalStateException(
          "Unable to load " + pDescription + " resource: " + pResource, e);
    }
  }

  /**
   * A plain text scan of the first <svg ...> tag, not an XML parse. For <svg width="10" viewBox="0
   * 0 10 10"> and name viewBox it returns 0 0 10 10. Single-quoted attributes give the default.
   */
  private static String svgRootAttribute(String pSvg, String pName, String pDefaultValue) {
    int tagStart = pSvg.indexOf("<svg");
    int tagEnd = pSvg.indexOf('>', tagStart);
    // When "<svg" is absent, indexOf('>', -1) searches from the start and may still find a '>'.
    // The tagStart test is what rejects that case.
    if (tagStart < 0 || tagEnd < 0) {
      return pDefaultValue;
    }
    String rootTag = pSvg.substring(tagStart, tagEnd);
    String marker = pName + "=\"";
    int attributeStart = rootTag.indexOf(marker);
    if (attributeStart < 0) {
      return pDefaultValue;
    }
    attributeStart += marker.length();
    int attributeEnd = rootTag.indexOf('"', attributeStart);
    if (attributeEnd < 0) {
      return pDefaultValue;
    }
    return rootTag.substring(attributeStart, attributeEnd);
  }

  /**
   * Returns the markup between the end of the opening svg tag and the last </svg>. For <svg
   * a="1"><path/></svg> the result is <path/>, which is then placed inside a symbol element.
   */
  private static String svgBody(String pSvg) {
    int tagStart = pSvg.indexOf("<svg");
    int bodyStart = pSvg.indexOf('>', tagStart);
    int bodyEnd = pSvg.lastIndexOf("</svg>");
    // Any of these conditions means the resource has no usable body, and the static initialiser
    // fails.
    if (tagStart < 0 || bodyStart < 0 || bodyEnd < bodyStart) {
      throw new IllegalStateException("Invalid SVG resource");
    }
    return pSvg.substring(bodyStart + 1, bodyEnd);
  }

  @Override
  public void build(final Output pRequirements, File pReportFile) throws IOException {
    generationDate = LocalDateTime.now().format(DATE_FORMAT);
    requirementAll = pRequirements.getFilteredRequirements(true);
    // There is one slot per status in REQSTATUS.list(). Each slot holds that status's filtered
    // requirements, which countStatus and the section builders read later.
    requirementByStatus = new Iterable[REQSTATUS.list().size()];
    for (int i = 0; i < REQSTATUS.list().size(); i++) {
      requirementByStatus[i] = pRequirements.getFilteredRequirementByStatus(REQSTATUS.of(i), true);
    }
    try (OutputStream os = new FileOutputStream(pReportFile);
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(os, "UTF-8"))) {
      // The whole page is built in memory first and then printed in a single call. The initial
      // capacity is only a sizing hint.
      StringBuilder builder = new StringBuilder(65536);
      buildDocument(builder, pRequirements);
      writer.print(builder.toString());
      // The writer hides its write errors, so a report cut short is only found here.
      if (writer.checkError()) {
        throw new IOException("Cannot write the report " + pReportFile);
      }
    }
  }

  /**
   * The sections appear in the page in the order of the calls below. appendNavigationLinks lists
   * its links in the same order, so the two must change together.
   */
  void buildDocument(StringBuilder pBuilder, Output pRequirements) throws IOException {
    images = new HtmlImageRegistry();
    if (generationDate == null) {
      generationDate = LocalDateTime.now().format(DATE_FORMAT);
    }
    // The logo is read on every call. It must be read before buildHead, because the CSS in the
    // head embeds the data URI.
    logoDataUri =
        ReportLogo.readDataUri(ReportLogo.resolve(
            context.project().getString(PropertyID.REPORT_LOGO_FILE_PATH),
            context.project().getProjectFolderStr()));
    buildHead(pBuilder);
    pBuilder.append("<body>");
    buildResourceDefinitions(pBuilder);
    buildScreenNavigation(pBuilder);
    pBuilder.append("<main class=\"report-document\">");
    buildCover(pBuilder, pRequirements);
    buildTableOfContents(pBuilder);
    buildReportSettings(pBuilder);
    buildFiles(pBuilder, pRequirements);
    buildSemanticClustering(pBuilder);
    buildExecutiveSummary(pBuilder, pRequirements);
    buildRequirements(pBuilder);
    buildCheckSummary(pBuilder);
    // Dropping the registry after the last requirement card keeps this document's images out of
    // any later document.
    images = new HtmlImageRegistry();
    pBuilder.append("</main></body></html>");
  }

  private void buildHead(StringBuilder pBuilder) {
    pBuilder.append("<!doctype html><html lang=\"en\"><head>");
    pBuilder.append("<meta charset=\"UTF-8\">");
    pBuilder.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
    pBuilder.append("<title>").append(escape(reportTitle())).append("</title>");
    // printableCss receives the footer text and the logo. One extra rule for requirement images is
    // appended to the stylesheet.
    pBuilder
        .append("<style>")
        .append(printableCss(printFooterText(), logoDataUri)
            + ".requirement-image{vertical-align:middle;max-width:100%;height:auto;break-inside:avoid}")
        .append("</style></head>");
  }

  /**
   * Becomes the content of the bottom-left margin box on printed pages. printableCss escapes it
   * for a CSS string.
   */
  private String printFooterText() {
    return "LANREREN v" + context.application().getApplicationVersion() + " - " + generationDate;
  }

  /**
   * Defines the requirement icon once, as a symbol under REQUIREMENT_ICON_SYMBOL_ID, inside a
   * zero-size hidden svg. Markup elsewhere in the page can then refer to it by id instead of
   * repeating the paths.
   */
  private static void buildResourceDefinitions(StringBuilder pBuilder) {
    pBuilder
        .append("<svg width=\"0\" height=\"0\" style=\"display:none\" aria-hidden=\"true\">")
        .append("<defs><symbol id=\"")
        .append(REQUIREMENT_ICON_SYMBOL_ID)
        .append("\" viewBox=\"")
        .append(REQUIREMENT_ICON_VIEW_BOX)
        .append("\">")
        .append(REQUIREMENT_ICON_BODY)
        .append("</symbol></defs></svg>");
  }

  /**
   * The cover shows the report logo, the report title, a status chart and a small numeric summary.
   */
  private void buildCover(StringBuilder pBuilder, Output pRequirements) {
    // The id top is the target of the first link in the screen navigation.
    pBuilder.append("<section class=\"cover-page\" id=\"top\">");
    // The logo is inlined as a data URI, so the page needs no separate image file.
    pBuilder
        .append("<div class=\"cover-identity\"><a href=\"")
        .append(REPORT_LOGO_LINK)
        .append("\">")
        .append("<img class=\"report-logo\" src=\"")
        .append(logoDataUri)
        .append("\" alt=\"Report logo\">")
        .append("</a></div>");
    pBuilder.append("<h1>").append(escape(reportTitle())).append("</h1>");
    buildCoverStatus(pBuilder, pRequirements);
    buildCoverMetrics(pBuilder, pRequirements);
    pBuilder.append("</section>");
  }

  /**
   * A missing or blank project title falls back to REPORT_NAME. The page title, the cover heading
   * and the navigation header all use this value.
   */
  private String reportTitle() {
    String title = context.project().getString(PropertyID.REPORT_TITLE);
    if (title == null || title.isBlank()) {
      return REPORT_NAME;
    }
    return title;
  }

  /**
   * The CSS hides this list on screen and shows it only in print, where it starts a new page.
   */
  private void buildTableOfContents(StringBuilder pBuilder) {
    pBuilder
        .append("<nav class=\"toc page-break\" id=\"")
        .append(ReqRendererFormatHtml.computeAnchor("Table of Contents"))
        .append("\"><h1>Table of Contents</h1><ol>");
    appendNavigationLinks(pBuilder);
    pBuilder.append("</ol></nav>");
  }

  /**
   * A fixed side panel on wide screens and a static block on narrow ones. The print CSS hides it.
   */
  private void buildScreenNavigation(StringBuilder pBuilder) {
    pBuilder
        .append("<nav class=\"screen-nav\" aria-label=\"Report navigation\"><a href=\"#top\">")
        .append(escape(reportTitle()))
        .append("</a><ol>");
    appendNavigationLinks(pBuilder);
    pBuilder.append("</ol></nav>");
  }

  /**
   * The clustering link uses the same emptiness test as buildSemanticClustering, and status links
   * skip empty statuses as buildRequirements does, so no link points at a missing section. A
   * status link reads, for example, "<title> : 3 requirements", and its anchor comes from the
   * title alone.
   */
  private void appendNavigationLinks(StringBuilder pBuilder) {
    appendTocLink(pBuilder, TITLE_REPORT_SETTINGS);
    appendTocLink(pBuilder, TITLE_FILES);
    if (!collectRequirementGroups().isEmpty()) {
      appendTocLink(pBuilder, TITLE_SEMANTIC_CLUSTERING);
    }
    appendTocLink(pBuilder, TITLE_EXECUTIVE_SUMMARY);
    for (REQSTATUS status : orderedStatuses()) {
      int count = countStatus(status);
      if (count > 0) {
        appendTocLink(pBuilder, status.title() + " : " + count + " requirements",
            ReqRendererFormatHtml.computeAnchor(status.title()));
      }
    }
    appendTocLink(pBuilder, TITLE_CHECK_SUMMARY);
  }

  /**
   * The requirement list links each row to the anchor of its requirement.
   */
  private void buildExecutiveSummary(StringBuilder pBuilder, Output pRequirements) {
    sectionStart(pBuilder, TITLE_EXECUTIVE_SUMMARY, true);
    buildRequirementSummary(pBuilder);
    sectionEnd(pBuilder);
  }

  /**
   * The status pie chart is drawn with CSS gradients, followed by a legend of the non-empty
   * statuses.
   */
  private void buildCoverStatus(StringBuilder pBuilder, Output pRequirements) {
    // The gradient string is escaped because it is placed inside a style attribute.
    pBuilder
        .append("<div class=\"cover-chart\"><div class=\"cover-pie\" style=\"background:")
        .append(escape(pieBackground()))
        .append(";\"></div><ul class=\"cover-legend\">");
    for (REQSTATUS status : orderedStatuses()) {
      int count = countStatus(status);
      if (count > 0) {
        // Percentages use the size of requirementAll as the total, not the sum of the shown status
        // counts.
        appendLegendItem(pBuilder, status, count, CollectionHelper.count(requirementAll));
      }
    }
    pBuilder.append("</ul></div>");
  }

  private void buildCoverMetrics(StringBuilder pBuilder, Output pRequirements) {
    pBuilder.append("<div class=\"cover-metrics\">");
    buildFileSummary(pBuilder, pRequirements);
    buildTraceabilitySummary(pBuilder, pRequirements);
    pBuilder.append("</div>");
  }

  private void buildReportSettings(StringBuilder pBuilder) {
    sectionStart(pBuilder, TITLE_REPORT_SETTINGS, true);
    appendSettingBlock(pBuilder, "Lanreren Version", context.application()
        .getApplicationVersion());
    // Falls back to "1" when the project has no value stored under the cover-version key.
    appendSettingBlock(pBuilder,
        "Project Version",
        context.project().getPropertyContainer()
            .getString(PropertyID.VERSION_COVER.getStorageKey(), "1"));
    appendSettingBlock(pBuilder, "Generated", generationDate);
    appendSettingBlock(pBuilder, "Statement Syntax", context.statementSyntaxPreview());
    appendSettingBlock(pBuilder, "Coverage Link Syntax", context.coverageSyntaxPreview());
    // Blank or null filters are shown as None, so the code block is never empty.
    appendSettingBlock(pBuilder, "Position Filters", textOrNone(context.positionFilters()));
    sectionEnd(pBuilder);
  }

  private void buildRequirementSummary(StringBuilder pBuilder) {
    pBuilder.append("<table class=\"rc-table summary-table\"><thead><tr>");
    pBuilder.append("<th>STATUS</th><th>ID</th><th>VERSION</th><th>TITLE</th>");
    pBuilder.append("</tr></thead><tbody>");
    // Rows are grouped by status in orderedStatuses order. Within one status they keep the order
    // of that status's filtered collection.
    for (REQSTATUS status : orderedStatuses()) {
      for (Requirement req : requirementByStatus[status.ordinal()]) {
        appendSummaryRow(pBuilder, req);
      }
    }
    pBuilder.append("</tbody></table>");
  }

  private void buildFileSummary(StringBuilder pBuilder, Output pRequirements) {
    pBuilder.append("<h2>Summary by File</h2>");
    pBuilder
        .append("<table class=\"rc-table\"><thead><tr><th>ID</th><th>File</th><th>Requirements</th>");
    pBuilder.append("<th>Covered</th><th>Errors</th><th>Deleted</th></tr></thead><tbody>");
    // The map keeps the order of pRequirements.getFiles(). Files with no matched requirements
    // still get a row of zeros.
    Map<ReqFile, FileStats> stats = computeFileStats(pRequirements);
    for (Map.Entry<ReqFile, FileStats> entry : stats.entrySet()) {
      ReqFile file = entry.getKey();
      FileStats fileStats = entry.getValue();
      appendRow(
          pBuilder,
          file.getID3(),
          file.getName(),
          Integer.toString(fileStats.requirements()),
          Integer.toString(fileStats.covered()),
          Integer.toString(fileStats.errors()),
          Integer.toString(fileStats.deleted()));
    }
    pBuilder.append("</tbody></table>");
  }

  /**
   * A requirement counts as without coverage only through hasCoverage(), separately from the link
   * loop. Links that are neither FULL nor FRAGMENT count only in the total. For links FULL,
   * FRAGMENT and one other, the table shows total 3, complete 1 and fragment 1.
   */
  private void buildTraceabilitySummary(StringBuilder pBuilder, Output pRequirements) {
    ComputationInfo computationInfo = pRequirements.getComputationInfo();
    int links = 0;
    int complete = 0;
    int fragment = 0;
    int withoutCoverage = 0;
    for (Requirement req : requirementAll) {
      if (!req.hasCoverage()) {
        withoutCoverage++;
      }
      for (Coverage cover : req.getCoverages()) {
        links++;
        if (cover.getStatus() == COVERAGETYPE.FULL) {
          complete++;
        } else if (cover.getStatus() == COVERAGETYPE.FRAGMENT) {
          fragment++;
        }
      }
    }
    pBuilder.append("<h2>Traceability Summary</h2><table class=\"rc-table\"><tbody>");
    appendRow(pBuilder, "Total Coverage Links", Integer.toString(links));
    appendRow(pBuilder, "Complete Coverage Links", Integer.toString(complete));
    appendRow(pBuilder, "Fragment Coverage Links", Integer.toString(fragment));
    appendRow(pBuilder, "Requirements without Coverage Links", Integer.toString(withoutCoverage));
    appendRow(pBuilder, "Management rate", computationInfo.getManagementRate().toText(1));
    appendRow(pBuilder, "Coverage vs coverable rate",
        computationInfo.getCoverageRate().toText(1));
    pBuilder.append("</tbody></table>");
  }

  private void buildFiles(StringBuilder pBuilder, Output pRequirements) {
    sectionStart(pBuilder, TITLE_FILES, true);
    buildFilesTable(pBuilder, pRequirements);
    sectionEnd(pBuilder);
  }

  /**
   * Lists the requirement groups found among the reported requirements; the section is skipped
   * when there is none.
   */
  private void buildSemanticClustering(StringBuilder pBuilder) {
    // The section and its navigation link both exist only when at least one reported requirement
    // belongs to a group.
    Map<Integer, RequirementGroup> groups = collectRequirementGroups();
    if (groups.isEmpty()) {
      return;
    }
    // The floor of 1 keeps the percentage division away from zero.
    int total = Math.max(1, CollectionHelper.count(requirementAll));
    sectionStart(pBuilder, TITLE_SEMANTIC_CLUSTERING, true);
    pBuilder
        .append("<table class=\"rc-table\"><thead><tr>")
        .append("<th>ID</th><th>Name</th><th>Requirements</th><th>%</th><th>Neighbours</th>")
        .append("</tr></thead><tbody>");
    for (RequirementGroup group : groups.values()) {
      // The percentage is this group's own requirement list size over the number of reported
      // requirements. A null neighbour list is shown as 0.
      int size = group.getRequirements().size();
      appendRow(
          pBuilder,
          Integer.toString(group.getGroupId()),
          value(group.getName()),
          Integer.toString(size),
          formatPercent(size, total),
          Integer.toString(group.getNeighbours() == null ? 0 : group.getNeighbours().size()));
    }
    pBuilder.append("</tbody></table>");
    sectionEnd(pBuilder);
  }

  /**
   * Lists each file with its size, modification date and CRC32 checksum.
   */
  private void buildFilesTable(StringBuilder pBuilder, Output pRequirements) {
    pBuilder.append("<table class=\"rc-table files-table\"><thead><tr>");
    pBuilder.append("<th>ID</th><th>File</th><th>Size</th><th>Modified</th><th>CRC32</th>");
    pBuilder.append("</tr></thead><tbody>");
    // One row per file in getFiles() order. The size, date and checksum helpers each fall back to
    // "-" on failure.
    for (ReqFile file : pRequirements.getFiles()) {
      appendRow(
          pBuilder,
          file.getID3(),
          file.getName(),
          fileSize(file),
          lastModified(file),
          checksum(file));
    }
    pBuilder.append("</tbody></table>");
  }

  private void buildCheckSummary(StringBuilder pBuilder) {
    sectionStart(pBuilder, TITLE_CHECK_SUMMARY, true);
    // Rows go into a separate builder, because the row count is only known after
    // formatControlSummary returns. The table header is written only when that count is positive.
    StringBuilder rows = new StringBuilder();
    HelperControl.ErrorRegistration registrationFunc =
        (pOrigin, pOccurence, pMessage, pComment) -> {
          appendRow(rows, pOrigin, Integer.toString(pOccurence), pMessage, pComment);
        };
    // requireNonNull fails at once if requirementAll was never set.
    int count =
        HelperControl.formatControlSummary(Objects.requireNonNull(requirementAll), registrationFunc);
    if (count > 0) {
      pBuilder
          .append("<table class=\"rc-table\"><thead><tr><th>")
          .append(escape(RepMes.getString("control.statistics.ORIGIN")))
          .append("</th><th>")
          .append(escape(RepMes.getString("control.statistics.COUNT")))
          .append("</th><th>")
          .append(escape(RepMes.getString("control.statistics.DESC")))
          .append("</th><th>")
          .append(escape(RepMes.getString("control.statistics.WORKAROUND")))
          .append("</th></tr></thead><tbody>");
      pBuilder.append(rows);
      pBuilder.append("</tbody></table>");
    } else {
      pBuilder.append("<p><em>").append(escape(NONE)).append("</em></p>");
    }
    sectionEnd(pBuilder);
  }

  /**
   * Requirements are grouped by status, in the order given by orderedStatuses().
   */
  private void buildRequirements(final StringBuilder pBuilder) {
    // Only non-empty statuses get a section, the same rule the navigation links follow.
    for (final REQSTATUS status : orderedStatuses()) {
      int statusBlockSize = countStatus(status);
      if (statusBlockSize > 0) {
        buildStatusRequirements(pBuilder, status, statusBlockSize);
      }
    }
  }

  private void buildStatusRequirements(final StringBuilder pBuilder, final REQSTATUS pStatus,
      final int pCount) {
    final String statusTitle = pStatus.title();
    // The section id is computed from the status title, matching the status link in the
    // navigation. The CSS adds ": " before the count and " requirements" after it, so only the
    // number is in the markup.
    pBuilder
        .append("<section class=\"status-group page-break\" id=\"")
        .append(ReqRendererFormatHtml.computeAnchor(statusTitle))
        .append("\"><h2>")
        .append(escape(statusTitle))
        .append(" <span class=\"group-count\">")
        .append(pCount)
        .append("</span></h2>");
    for (Requirement req : requirementByStatus[pStatus.ordinal()]) {
      pBuilder.append("<article class=\"requirement-card\">");
      buildRequirement(pBuilder, req);
      pBuilder.append("</article>");
    }
    pBuilder.append("</section>");
  }

  /**
   * Renders one requirement through the shared renderer with the HTML format, sharing the report
   * image registry.
   */
  private void buildRequirement(StringBuilder pDesc, Requirement pReq) {
    // A new format writes straight into pDesc for each requirement, and table formatting comes
    // from the project settings.
    ReqRendererFormatHtml format =
        new ReqRendererFormatHtml(pDesc, TableFormatting.from(context.project()));
    format.images = images;
    ReqRenderer renderer = new ReqRenderer();
    renderer.convert(context.project(),
        context.customStatementTags(),
        context.customCoverageTags(),
        pReq,
        format);
  }

  @Override
  public @NonNull String getSuffix() {
    return ".html";
  }

  /**
   * Must be paired with sectionEnd. The page-break class makes the print CSS start a new page
   * before the section, and every call in this class passes true.
   */
  private static void sectionStart(StringBuilder pBuilder, String pTitle, boolean pPageBreak) {
    pBuilder.append("<section class=\"report-section");
    if (pPageBreak) {
      pBuilder.append(" page-break");
    }
    pBuilder
        .append("\" id=\"")
        .append(ReqRendererFormatHtml.computeAnchor(pTitle))
        .append("\"><h1>")
        .append(escape(pTitle))
        .append("</h1>");
  }

  private static void sectionEnd(StringBuilder pBuilder) {
    pBuilder.append("</section>");
  }

  private static void appendTocLink(StringBuilder pBuilder, String pTitle) {
    appendTocLink(pBuilder, pTitle, ReqRendererFormatHtml.computeAnchor(pTitle));
  }

  /**
   * The title is HTML-escaped, while the anchor is appended as given.
   */
  private static void appendTocLink(StringBuilder pBuilder, String pTitle, String pAnchor) {
    pBuilder
        .append("<li><a href=\"#")
        .append(pAnchor)
        .append("\">")
        .append(escape(pTitle))
        .append("</a></li>");
  }

  /**
   * Each cell first maps null or blank to "-" and then escapes. For example, appendRow(b, "A<B",
   * null) yields cells A&lt;B and -, assuming standard HTML escaping.
   */
  private static void appendRow(StringBuilder pBuilder, String... pColumns) {
    pBuilder.append("<tr>");
    for (String column : pColumns) {
      pBuilder.append("<td>").append(escape(value(column))).append("</td>");
    }
    pBuilder.append("</tr>");
  }

  /**
   * Writes a coloured dot, the count, the title and the share of the total. For count 5 and total
   * 20 the text reads 5 <title> (25%).
   */
  private static void appendLegendItem(
      StringBuilder pBuilder, REQSTATUS pStatus, int pCount, int pTotal) {
    pBuilder
        .append("<li><span style=\"background:")
        .append(statusColor(pStatus))
        .append("\"></span>")
        .append(pCount)
        .append(' ')
        .append(escape(pStatus.title()))
        .append(" (")
        .append(formatPercent(pCount, pTotal))
        .append(')')
        .append("</li>");
  }

  /**
   * A null error status is shown as "-". The ID cell links to the anchor computed for this
   * requirement.
   */
  private static void appendSummaryRow(StringBuilder pBuilder, Requirement pReq) {
    REQSTATUS status = pReq.getErrorStatus();
    pBuilder
        .append("<tr><td>")
        .append(escape(value(status == null ? "-" : status.title())))
        .append("</td><td><a href=\"#")
        .append(ReqRendererFormatHtml.computeAnchor(pReq))
        .append("\">")
        .append(escape(value(pReq.getID())))
        .append("</a></td><td>")
        .append(escape(value(pReq.getVersionOrPrint())))
        .append("</td><td>")
        .append(escape(value(pReq.getTitle())))
        .append("</td></tr>");
  }

  private static void appendCodeBlock(StringBuilder pBuilder, String pText) {
    pBuilder.append("<pre class=\"rc-code\"><code>").append(escape(pText)).append("</code></pre>");
  }

  private static void appendSettingBlock(StringBuilder pBuilder, String pTitle, String pText) {
    pBuilder.append("<h2>").append(escape(pTitle)).append("</h2>");
    appendCodeBlock(pBuilder, pText);
  }

  private static String textOrNone(String pText) {
    if (pText == null || pText.isBlank()) {
      return "None";
    }
    return pText;
  }

  /**
   * Iterates the stored collection on every call. Navigation, the pie chart, the legend and the
   * requirement sections each call it again.
   */
  private int countStatus(REQSTATUS pStatus) {
    return CollectionHelper.count(requirementByStatus[pStatus.ordinal()]);
  }

  /**
   * Keeps the first group seen for each group id, in the order of first appearance. The map is
   * rebuilt on every call.
   */
  private Map<Integer, RequirementGroup> collectRequirementGroups() {
    Map<Integer, RequirementGroup> groups = new LinkedHashMap<>();
    for (Requirement requirement : requirementAll) {
      RequirementGroup group = requirement.getComputed().getGroup();
      if (group != null && !groups.containsKey(group.getGroupId())) {
        groups.put(group.getGroupId(), group);
      }
    }
    return groups;
  }

  /**
   * The order is: non-error statuses other than UNCOVERED and DELETED, in list order; then
   * DELETED, UNCOVERED and NO_COVERAGE_ERROR; then the remaining error statuses. appendStatus
   * drops duplicates, so each status appears once.
   */
  private static List<REQSTATUS> orderedStatuses() {
    List<REQSTATUS> statuses = new ArrayList<>();
    appendStatuses(statuses,
        status -> !status.isError() && status != REQSTATUS.UNCOVERED && status != REQSTATUS.DELETED);
    appendStatus(statuses, REQSTATUS.DELETED);
    appendStatus(statuses, REQSTATUS.UNCOVERED);
    appendStatus(statuses, REQSTATUS.NO_COVERAGE_ERROR);
    appendStatuses(statuses,
        status -> status.isError() && status != REQSTATUS.NO_COVERAGE_ERROR);
    // The catch-all predicate adds any status from REQSTATUS.list() that is not placed yet, so no
    // status drops out of the order.
    appendStatuses(statuses, reqstatus -> true);
    return statuses;
  }

  private static void appendStatuses(List<REQSTATUS> pStatuses, StatusPredicate pPredicate) {
    for (REQSTATUS status : REQSTATUS.list()) {
      if (pPredicate.accept(status)) {
        appendStatus(pStatuses, status);
      }
    }
  }

  /**
   * A linear membership test on a list no longer than the number of statuses.
   */
  private static void appendStatus(List<REQSTATUS> pStatuses, REQSTATUS pStatus) {
    if (!pStatuses.contains(pStatus)) {
      pStatuses.add(pStatus);
    }
  }

  /**
   * Every file is seeded with empty stats first, so files without requirements still report zeros.
   * Requirements that findReqFile cannot match are not counted in any row.
   */
  private Map<ReqFile, FileStats> computeFileStats(Output pRequirements) {
    Map<ReqFile, FileStats> stats = new LinkedHashMap<>();
    for (ReqFile file : pRequirements.getFiles()) {
      stats.put(file, new FileStats());
    }
    for (Requirement req : requirementAll) {
      ReqFile file = findReqFile(stats, req);
      if (file != null) {
        stats.get(file).register(req);
      }
    }
    return stats;
  }

  /**
   * The requirement's own file wins if it is one of the report files. Otherwise the file of its
   * first statement is matched, first by File equality and then by bare file name, and the first
   * report file in map order that matches either test is returned.
   */
  private static ReqFile findReqFile(Map<ReqFile, FileStats> pStats, Requirement pReq) {
    ReqFile directFile = pReq.getReqFile();
    if (directFile != null && pStats.containsKey(directFile)) {
      return directFile;
    }
    PositionInterface firstStatement = pReq.getFirstStatement();
    if (firstStatement == null) {
      return null;
    }
    for (ReqFile file : pStats.keySet()) {
      if (file.toFile().equals(firstStatement.getFile())) {
        return file;
      }
      if (value(file.getName()).equals(firstStatement.getFile().getName())) {
        return file;
      }
    }
    return null;
  }

  /**
   * Returns the CRC32 of the file in upper-case hexadecimal, or "-" when it cannot be computed.
   */
  private static String checksum(ReqFile pFile) {
    // Reads the whole file to compute the checksum. Long.toHexString does not pad, so a CRC of
    // 0xABC prints as ABC, and any failure gives "-".
    try {
      long crc = FileUtils.checksumCRC32(pFile.toFile());
      return Long.toHexString(crc).toUpperCase(Locale.ROOT);
    } catch (Exception e) {
      return "-";
    }
  }

  private static String fileSize(ReqFile pFile) {
    try {
      // java.io.File.length() returns 0 for a missing file instead of throwing, so a missing file
      // shows 0 here.
      return Long.valueOf(pFile.toFile().length()).toString();
    } catch (Exception e) {
      return "-";
    }
  }

  private static String lastModified(ReqFile pFile) {
    try {
      long modified = pFile.toFile().lastModified();
      // java.io.File.lastModified() returns 0 when the file is missing or the time cannot be read,
      // and that is shown as "-". Other times are shown in the system time zone.
      if (modified == 0L) {
        return "-";
      }
      return DATE_FORMAT.format(new Date(modified).toInstant().atZone(ZoneId.systemDefault()));
    } catch (Exception e) {
      return "-";
    }
  }

  /**
   * The error test comes first, so an error status maps to error whatever else it is. The four
   * results match the suffixes of the status-* classes in the CSS.
   */
  static String statusClass(REQSTATUS pStatus) {
    if (pStatus.isError()) {
      return "error";
    }
    if (pStatus == REQSTATUS.DELETED) {
      return "deleted";
    }
    if (pStatus == REQSTATUS.UNCOVERED) {
      return "warning";
    }
    return "covered";
  }

  static String statusColor(REQSTATUS pStatus) {
    // Masking drops the alpha byte before formatting. For example, 0xFF336699 becomes #336699.
    int rgb = pStatus.color() & 0x00FFFFFF;
    return String.format(Locale.ROOT, "#%06X", rgb);
  }

  /**
   * Each non-empty status gets a slice whose start and end are cumulative shares of the total.
   * Counts 3 and 1 out of 4 give "c1 0.00% 75.00%,c2 75.00% 100.00%".
   */
  private String pieGradient() {
    int total = Math.max(1, CollectionHelper.count(requirementAll));
    int start = 0;
    List<String> stops = new ArrayList<>();
    for (REQSTATUS status : orderedStatuses()) {
      int count = countStatus(status);
      if (count <= 0) {
        continue;
      }
      int end = start + count;
      stops.add(String.format(Locale.ROOT,
          "%s %.2f%% %.2f%%",
          statusColor(status),
          start * 100.0d / total,
          end * 100.0d / total));
      start = end;
    }
    // With no requirements the whole disc takes the title text colour.
    if (stops.isEmpty()) {
      return ColorScheme.resolveCss("${REPORT_TITLE_TEXT} 0 100%");
    }
    return String.join(",", stops);
  }

  /**
   * Three layers are stacked, and the first-listed layer is painted on top. An outline ring covers
   * the outer edge, a 0.9 degree line marks the start angle, and the status slices begin at the
   * default conic start at the top.
   */
  private String pieBackground() {
    return ColorScheme.resolveCss("radial-gradient(circle at center, transparent 0 99.1%, ${REPORT_PIE_OUTLINE} 99.1% 100%),")
        + ColorScheme.resolveCss("repeating-conic-gradient(from -90deg, ${REPORT_TITLE_TEXT} 0deg 0.9deg, transparent 0.9deg 360deg),")
        + "conic-gradient(" + pieGradient() + ")";
  }

  /**
   * Values within 0.05 of a whole number print without decimals. 1 of 3 gives 33.3%, 2 of 4 gives
   * 50%, and 2999 of 3000 (99.967) gives 100%.
   */
  private static String formatPercent(int pCount, int pTotal) {
    if (pTotal <= 0) {
      return "0%";
    }
    double value = pCount * 100.0d / pTotal;
    if (Math.abs(value - Math.rint(value)) < 0.05d) {
      return Integer.toString((int) Math.rint(value)) + "%";
    }
    return String.format(Locale.ROOT, "%.1f%%", value);
  }

  private static String value(String pValue) {
    if (pValue == null || pValue.isBlank()) {
      return "-";
    }
    return pValue;
  }

  private static String escape(String pValue) {
    return ReqRendererFormatHtml.escapeHtmlText(pValue);
  }

  /**
   * Backslashes are doubled first, so the backslashes added before quotes are not doubled again.
   * For example, a"b\c becomes a\"b\\c.
   */
  private static String escapeCssString(String pValue) {
    return pValue.replace("\\", "\\\\").replace("\"", "\\\"");
  }

  // Report CSS without print footer text and without logo
  static String printableCss() {
    return printableCss("", "");
  }

  // Report CSS with the print footer text and the logo data URI inserted
  private static String printableCss(String pPrintFooterText, String pLogoDataUri) {
    // With no footer text the placeholder becomes empty, and printed pages get no bottom-left
    // margin box.
    String bottomLeft = "";
    if (pPrintFooterText != null && !pPrintFooterText.isEmpty()) {
      bottomLeft =
          "@bottom-left{content:\""
              + escapeCssString(pPrintFooterText)
              + ColorScheme.resolveCss("\";vertical-align:top;color:${REPORT_MUTED_TEXT};font-size:7.5pt;font-family:Arial,Helvetica,sans-serif;}");
    }
    // ColorScheme resolves the colour placeholders first. The footer and logo placeholders are
    // substituted afterwards, so the inserted values are not colour-resolved at that point.
    return ColorScheme.resolveCss(":root{--blue:${REPORT_TITLE_BACKGROUND};--blue2:${REPORT_TITLE_BACKGROUND};--blue-soft:${REPORT_SOFT_BACKGROUND};--blue-pale:${REPORT_SOFT_BACKGROUND};--gray:${REPORT_TABLE_BACKGROUND};--gray2:${REPORT_TABLE_HEADER};--grid:${REPORT_TABLE_BORDER};--ink:${REPORT_TEXT};--muted:${REPORT_MUTED_TEXT};--dark-muted:${REPORT_TEXT};--brown:${REPORT_LINK};--green:${STATUS_CORRECT};--deleted:${TABLE_COORDINATE};--error:${REPORT_COMPARISON_REMOVED};--error-bar:${REPORT_COMPARISON_REMOVED};--table-soft:${REPORT_TABLE_BACKGROUND};}\n"
        + "*{box-sizing:border-box;-webkit-print-color-adjust:exact;print-color-adjust:exact;}\n"
        + "html{background:${REPORT_TABLE_BACKGROUND};color:var(--ink);}\n"
        + "body{margin:0;background:${REPORT_TABLE_BACKGROUND};color:var(--ink);font:12px/1.28 Arial,Helvetica,sans-serif;}\n"
        + "a{color:var(--ink);text-decoration:none;}\n"
        + "h1,h2,h3{line-height:1.2;margin:0;}\n"
        + "h1{font-size:24px;}\n"
        + "h2{font-size:17px;margin:18px 0 10px;}\n"
        + "h3{font-size:14px;}\n"
        + ".screen-nav{position:fixed;left:0;top:0;bottom:0;width:54mm;padding:10mm 6mm;background:${REPORT_TABLE_BACKGROUND};border-right:1px solid var(--grid);overflow:auto;}\n"
        + ".screen-nav>a{display:block;margin:0 0 6mm;color:var(--blue);font-weight:700;font-size:14px;}\n"
        + ".screen-nav ol{list-style:none;margin:0;padding:0;font-size:12px;line-height:1.35;}\n"
        + ".screen-nav li{margin:0 0 2.5mm;}\n"
        + ".screen-nav a{color:var(--ink);text-decoration:none;}\n"
        + ".screen-nav a:hover{color:var(--blue);text-decoration:underline;}\n"
        + ".report-document{width:100%;max-width:190mm;margin:0 auto;padding:12mm 0 14mm;}\n"
        + ".toc{display:none;}\n"
        + ".cover-page{min-height:250mm;background:${REPORT_TABLE_BACKGROUND};}\n"
        + ".cover-identity{display:block;width:100%;max-width:100%;margin:0 0 80px 0;padding:0;background:${REPORT_TABLE_BACKGROUND};overflow:visible;}\n"
        + ".report-logo{display:block;width:100%;max-width:100%;height:auto;margin:0;}\n"
        + ".cover-page h1{font-size:28px;font-weight:700;text-align:center;margin:0 0 7mm;color:var(--ink);}\n"
        + ".cover-chart{display:grid;grid-template-columns:56mm minmax(0,1fr);gap:9mm;align-items:center;max-width:164mm;margin:0 0 12mm 26mm;}\n"
        + ".cover-pie{width:56mm;height:56mm;border-radius:50%;justify-self:start;border:0.35mm solid ${REPORT_PIE_OUTLINE};}\n"
        + ".cover-legend{list-style:none;margin:0;padding:0;font-size:10pt;line-height:1.7;}\n"
        + ".cover-legend span{display:inline-block;width:4mm;height:4mm;border-radius:50%;margin-right:3mm;vertical-align:-0.6mm;border:0.2mm solid ${REPORT_LEGEND_BORDER};}\n"
        + ".cover-metrics{margin:3mm 0 0;}\n"
        + ".cover-metrics h2{font-size:13pt;margin:3mm 0 1.5mm;}\n"
        + ".cover-metrics .rc-table{margin:1.5mm 0 3mm;}\n"
        + ".cover-metrics .rc-table th,.cover-metrics .rc-table td{padding:1.4mm 2mm;}\n"
        + ".cover-files .rc-table{margin-bottom:0;}\n"
        + ".toc ol{font-size:14px;line-height:1.7;margin-top:18px;}\n"
        + ".toc,.report-section{margin:36pt 0 18px;}\n"
        + ".cover-files h2,.report-section>h1,.toc>h1,.status-group>h2{background:var(--blue2);color:${REPORT_TITLE_TEXT};text-align:center;font-size:18pt;line-height:1;font-weight:400;height:2em;padding:0 4mm;margin:0 0 4mm;border-radius:3mm;display:flex;align-items:center;justify-content:center;}\n"
        + ".section-note{color:var(--muted);}\n"
        + ".rc-table{width:100%;border-collapse:collapse;margin:4mm 0 8mm;table-layout:auto;}\n"
        + ".rc-table th,.rc-table td{border:1.75px solid var(--grid);padding:1.1mm 2mm;vertical-align:middle;word-break:break-word;line-height:1.2;}\n"
        + ".rc-table th{background:${REPORT_TABLE_HEADER};color:var(--dark-muted);text-align:center;font-weight:600;}\n"
        + ".rc-table td{background:var(--table-soft);}\n"
        + "/* Keep file identifiers and hexadecimal checksums readable on screen and in print. */\n"
        + ".files-table th:first-child,.files-table td:first-child{min-width:10ch;white-space:nowrap;word-break:normal;}\n"
        + ".files-table th:last-child,.files-table td:last-child{min-width:8ch;white-space:nowrap;word-break:normal;}\n"
        + ".status-chart{background:var(--gray);padding:4mm;margin:4mm 0 6mm;}\n"
        + ".chart-row{display:grid;grid-template-columns:48mm minmax(0,1fr) 16mm;gap:3mm;align-items:center;margin:2mm 0;}\n"
        + ".chart-row div{height:4mm;background:${REPORT_TABLE_BACKGROUND};border:0;}\n"
        + ".chart-row i{display:block;height:100%;}\n"
        + ".chart-row i.status-error{background:var(--error-bar);}\n"
        + ".chart-row i.status-covered{background:var(--green);}\n"
        + ".chart-row i.status-deleted{background:var(--deleted);}\n"
        + ".chart-row i.status-warning{background:var(--brown);}\n"
        + ".status-badge{display:inline-block;border:0;border-radius:0;padding:0;font-size:12px;font-style:italic;font-weight:400;background:transparent;}\n"
        + ".status-covered{color:var(--green);}\n"
        + ".status-warning{color:var(--brown);}\n"
        + ".status-deleted{color:${REPORT_MUTED_TEXT};}\n"
        + ".status-error{color:var(--error);}\n"
        + ".status-group{margin-top:12mm;}\n"
        + ".group-count{float:none;color:${REPORT_TITLE_TEXT};font-size:inherit;}\n"
        + ".group-count:before{content:\": \";}\n"
        + ".group-count:after{content:\" requirements\";}\n"
        + ".requirement-card{border:0;padding:0 5mm;margin:7mm 0 5mm;background:${REPORT_TABLE_BACKGROUND};break-inside:avoid;page-break-inside:avoid;font-size:10pt;line-height:1.2;}\n"
        + ".requirement-card h3{display:flex;gap:3mm;align-items:center;justify-content:space-between;margin:0 0 2mm;background:var(--blue-soft);border-radius:5px;padding:1.7mm 3mm;font-weight:400;color:var(--ink);}\n"
        + ".requirement-title{display:flex;align-items:center;gap:2mm;min-width:0;}\n"
        + ".requirement-icon{width:7mm;height:7mm;object-fit:contain;flex:0 0 auto;}\n"
        + ".requirement-card h4{font-size:10pt;color:var(--dark-muted);margin:3mm 0 1mm;text-transform:none;font-weight:700;}\n"
        + ".requirement-card .rc-table{margin:1mm 0 3mm;}\n"
        + ".requirement-card .rc-table th,.requirement-card .rc-table td{padding:0.8mm 1.5mm;line-height:1.2;}\n"
        + ".requirement-card .rc-table th{background:${REPORT_TABLE_HEADER};color:var(--dark-muted);font-weight:600;}\n"
        + ".requirement-card .rc-table.compact-table{font-size:10pt;margin:1mm 0 2mm;}\n"
        + ".requirement-card .rc-table.compact-table th{background:${REPORT_TABLE_HEADER};font-weight:600;color:var(--dark-muted);}\n"
        + ".requirement-card .rc-table.compact-table td{background:${REPORT_TABLE_BACKGROUND};}\n"
        + ".requirement-card p{margin:2mm 0;}\n"
        + ".rc-text-block{background:var(--gray);border:0;border-radius:0;padding:2mm 3mm;white-space:pre-wrap;margin:1mm 0 3mm;font-size:10pt;line-height:1.2;}\n"
        + ".rc-code{background:var(--gray);border:0;padding:3mm 4mm;white-space:pre-wrap;margin:3mm 0 6mm;color:var(--ink);}\n"
        + ".rc-bullet-list{margin:2mm 0 4mm 6mm;padding:0;font-size:10pt;line-height:1.2;}\n"
        + ".attribute-table td{width:50%;background:${REPORT_TABLE_BACKGROUND};}\n"
        + ".attribute-label,.statement-label{color:var(--dark-muted);font-weight:400;}\n"
        + "@media screen and (min-width:1100px){\n"
        + "  .report-document{margin-left:62mm;margin-right:auto;}\n"
        + "}\n"
        + "@media screen and (max-width:1099px){\n"
        + "  .screen-nav{position:static;width:auto;max-height:70vh;border-right:0;border-bottom:1px solid var(--grid);}\n"
        + "}\n"
        + "@page{size:A4 portrait;margin:12mm 10mm;\n"
        + "  ${bottom-left}\n"
        + "  @bottom-right{content:\"Page \" counter(page) \" / \" counter(pages);vertical-align:top;color:${REPORT_MUTED_TEXT};font-size:7.5pt;font-family:Arial,Helvetica,sans-serif;}\n"
        + "}\n"
        + "@page:first{margin-top:42mm;\n"
        + "  @top-center{content:\"\";width:190mm;margin:4mm 0;background-image:url(\"${report-logo}\");background-position:center;background-size:contain;background-repeat:no-repeat;print-color-adjust:exact;}\n"
        + "}\n"
        + "@media print{\n"
        + "  body{font-size:10pt;}\n"
        + "  h1{font-size:18pt;}\n"
        + "  h2{font-size:14pt;}\n"
        + "  h3{font-size:10.5pt;}\n"
        + "  .screen-nav{display:none;}\n"
        + "  .toc{display:block;}\n"
        + "  .report-document{max-width:none;padding:0 0 10mm;}\n"
        + "  .cover-page{min-height:0;}\n"
        + "  .cover-identity{display:none;}\n"
        + "  .cover-page h1{font-size:20pt;}\n"
        + "  .toc ol{font-size:11pt;}\n"
        + "  .status-badge{font-size:10pt;}\n"
        + "  .requirement-card h4{font-size:10pt;}\n"
        + "  .page-break{break-before:page;page-break-before:always;}\n"
        + "  .cover-page{break-after:page;page-break-after:always;}\n"
        + "  table,.requirement-card,.status-chart{break-inside:avoid;page-break-inside:avoid;}\n"
        + "  thead{display:table-header-group;}\n"
        + "  tr{break-inside:avoid;page-break-inside:avoid;}\n"
        + "  a{color:${REPORT_PRINTED_LINK};text-decoration:none;}\n"
        + "}\n")
        .replace("${bottom-left}", bottomLeft)
        .replace("${report-logo}", pLogoDataUri);
  }

  /**
   * Per-file counters. A requirement with a null error status counts only toward requirements.
   */
  private static final class FileStats {
    private int requirements;

    private int covered;

    private int errors;

    private int deleted;

    void register(Requirement pReq) {
      requirements++;
      REQSTATUS status = pReq.getErrorStatus();
      if (status == null) {
        return;
      }
      if (status.isError()) {
        errors++;
      }
      if (status == REQSTATUS.DELETED) {
        deleted++;
      }
      // Covered uses the same test as the first group in orderedStatuses: not an error, not
      // DELETED and not UNCOVERED.
      if (!status.isError() && status != REQSTATUS.DELETED
          && status != REQSTATUS.UNCOVERED) {
        covered++;
      }
    }

    int requirements() {
      return requirements;
    }

    int covered() {
      return covered;
    }

    int errors() {
      return errors;
    }

    int deleted() {
      return deleted;
    }
  }

  /**
   * Selects statuses for appendStatuses when orderedStatuses builds its list.
   */
  private interface StatusPredicate {
    boolean accept(REQSTATUS status);
  }

}
