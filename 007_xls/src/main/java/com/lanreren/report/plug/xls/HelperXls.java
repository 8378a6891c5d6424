/*
 * Writes requirement data into Apache POI spreadsheet cells for verification reports, and tracks
 * what changed when an existing report is updated. writeVerificationReportColumns walks one
 * requirement through the slot-indexed REQ_PROP_VR table. It passes each computed rich text to
 * setCellValue, which either writes it fresh or compares it with the cell's current text and
 * attaches a diff comment. It then ORs together the DUS flags that come back. Cell lookups go
 * through getCell, so a negative column mapping switches a slot off. The workbook's subject
 * property marks a file as a verification report, and further helpers handle hyperlinks, title
 * rows and registering the report directory as a trusted location.
 */
package com.lanreren.report.plug.xls;

import com.lanreren.data.outapi.ControlError;
import com.lanreren.data.outapi.REQSTATUS;
import com.lanreren.data.outapi.Requirement;
import com.lanreren.reader.common.api.DocSlice;
import com.lanreren.reader.common.api.DocSliceStoreBuilder;
import com.lanreren.reader.common.api.PositionInterface;
import com.lanreren.report.common.Placeholder;
import com.lanreren.report.common.RepMes;
import com.lanreren.report.common.StringWithFormat;
import com.lanreren.report.common.TableFormatting;
import com.lanreren.shared.LanrerenProject;
import com.lanreren.shared.RequirementAttribute;
import com.lanreren.util.helpers.StringHelper;
import com.lanreren.util.helpers.WindowsRegistryHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.UnsupportedFileFormatException;
import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ooxml.POIXMLException;
import org.apache.poi.ooxml.POIXMLProperties;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jspecify.annotations.NonNull;

public class HelperXls {
	/**
	 * Kept a little below Excel's per-cell limit of 32767 characters; formatRequirementText passes
	 * it to TableFormatting.project as the length bound.
	 */
	public static final int MAXIMUM_CELL_LENGTH = 32760;
	/**
	 * Prepended to the title and text of deleted requirements; because it is prepended, its length
	 * also shifts the text offsets passed to XSSFRichTextStringExt.
	 */
	private static final @NonNull String DELETEDPREFIX = RepMes.getString("commonreport.value.DELETED_E");

	/**
	 * One entry of REQ_PROP_VR; it turns a requirement into styled cell text for one column slot.
	 */
	@FunctionalInterface
	public interface ReqProperty {
		XSSFRichTextStringExt value(Requirement pReq, XlsStyleManager pStyleManager);
	}

	/**
	 * Column slots for a verification report row; the caller's pColumnMapping array is indexed by
	 * these values and gives the sheet column for each slot, and MAPPING_CUSTO1 is the first of
	 * one slot per custom statement tag.
	 */
	public final static class CMDVR {
		public static final int MAPPING_ID = 0;
		public static final int MAPPING_DOC = 1;
		public static final int MAPPING_POS = 2;
		public static final int MAPPING_VERSION = 3;
		public static final int MAPPING_TITLE = 4;
		public static final int MAPPING_TEXT = 5;
		public static final int MAPPING_CONTROL = 6;
		public static final int MAPPING_ASSIGNED = 7;
		public static final int MAPPING_RESULT = 8;
		public static final int MAPPING_COMMENT = 9;
		public static final int MAPPING_CUSTO1 = 10;
	}

	/**
	 * Indexed by CMDVR slot, so it holds entries for slots 0 to 6 only; getPropVr with
	 * MAPPING_ASSIGNED or higher falls outside the array.
	 */
	private static final ReqProperty[] REQ_PROP_VR = {(pReq, pStyleManager) -> XSSFRichTextStringExt.factory(pReq.getID(), pStyleManager.getFontStd()),

			(pReq, pStyleManager) -> {
				String result;
				// A requirement found in two or more statements shows the error status title
				// instead of a file name; with no statement the cell is empty.
				if ((pReq.getStatements() != null) && (pReq.getStatements().size() >= 2)) {
					result = REQSTATUS.SEVERAL_STAT_ERROR.title();
				} else {
					PositionInterface lStat = pReq.getFirstStatement();
					result = (lStat != null) ? lStat.getFile().getName() : "";
				}

				return XSSFRichTextStringExt.factory(result, pStyleManager.getFontStd());
			},
			(pReq, pStyleManager) -> {
				PositionInterface lStat = pReq.getFirstStatement();
				String result = (lStat != null) ? lStat.getPosInFile() : "";
				return XSSFRichTextStringExt.factory(result, pStyleManager.getFontStd());
			},
			(pReq, pStyleManager) -> {
				String result = (pReq != null) ? pReq.getVersionOrPrint() : "";
				return XSSFRichTextStringExt.factory(result, pStyleManager.getFontStd());
			},

			(pReq, pStyleManager) -> {
				String result;
				if (pReq != null) {
					// A deleted requirement's title is shown with the deleted prefix before it.
					result = (pReq.isDeleted()) ? (HelperXls.DELETEDPREFIX) : "";
					result += pReq.getTitle();
				} else {
					result = "";
				}

				return XSSFRichTextStringExt.factory(result, pStyleManager.getFontStd());
			}, (pReq, pStyleManager) -> formatRequirementText(pReq, pStyleManager, TableFormatting.TAB),
			(pReq, pStyleManager) -> formatControlList(pReq.getComputed().getErrors(), pStyleManager)};

	private static final String HYPERLINK_CD = "%cd%";

	/**
	 * For deleted requirements the prefix is stored as text ahead of the original slice, so
	 * formatting treats both as one text; an IOException from the builder is rethrown unchecked.
	 */
	private static DocSlice requirementSliceForXlsText(Requirement pReq) {
		if (!pReq.isDeleted()) {
			return pReq.getSlice();
		}
		try {
			return DocSliceStoreBuilder.create().addText(DELETEDPREFIX).addSlice(pReq.getSlice()).toSlice();
		} catch (IOException e) {
			throw new IllegalStateException("Unable to build deleted requirement text slice", e);
		}
	}

	/**
	 * Uses the project's table formatting, whereas the REQ_PROP_VR entry for the text slot uses
	 * TableFormatting.TAB.
	 */
	static XSSFRichTextStringExt formatRequirementText(Requirement pReq, XlsStyleManager pStyleManager, LanrerenProject pProject) {
		return formatRequirementText(pReq, pStyleManager, TableFormatting.from(pProject));
	}

	private static XSSFRichTextStringExt formatRequirementText(Requirement pReq, XlsStyleManager pStyleManager, TableFormatting pFormatting) {
		DocSlice slice = requirementSliceForXlsText(pReq);
		// The projected text is bounded by MAXIMUM_CELL_LENGTH, so it fits in one cell.
		StringWithFormat formatted = pFormatting.project(slice, MAXIMUM_CELL_LENGTH);
		// The offset tells the factory where the original text starts, e.g. with a 10-character
		// prefix the requirement's index 0 lands at index 10.
		int originIndexOffset = pReq.isDeleted() ? DELETEDPREFIX.length() : 0;
		return XSSFRichTextStringExt.factory(formatted, pStyleManager.getFontStd(), originIndexOffset);
	}

	/**
	 * Throws ArrayIndexOutOfBoundsException for indices outside 0 to 6.
	 */
	public static ReqProperty getPropVr(int pIndex) {
		return REQ_PROP_VR[pIndex];
	}

	/**
	 * Bit flags for cell modification status; callers OR them together, e.g. UPDATED | CREATED
	 * gives 10.
	 */
	public final static class DUS {
		public static final int UNCHANGED = 0;
		public static final int NEW = 1;
		public static final String NEW_TEXT = RepMes.getString("XLS_REPORT.VERIF_STATUS.NEW");
		public static final int UPDATED = 2;
		public static final String UPDATED_TEXT = RepMes.getString("XLS_REPORT.VERIF_STATUS.UPDATED");
		public static final int DELETED = 4;
		public static final String DELETED_TEXT = RepMes.getString("XLS_REPORT.VERIF_STATUS.DELETED");
		public static final int CREATED = 8;

		/**
		 * Texts are appended in the order updated, deleted, new, with no separator; e.g. 3 yields
		 * the new text after nothing updated-related, while 6 yields updated then deleted text;
		 * CREATED and UNCHANGED add nothing.
		 */
		public static String getText(int pCellModifications) {
			StringBuilder text = new StringBuilder();
			if ((pCellModifications & UPDATED) > 0) {
				text.append(UPDATED_TEXT);
			}
			if ((pCellModifications & DELETED) > 0) {
				text.append(DELETED_TEXT);
			}
			if ((pCellModifications & NEW) > 0) {
				text.append(NEW_TEXT);
			}

			return text.toString();
		}
	}

	/**
	 * Wraps a plain string in the workbook's own rich text type before delegating.
	 */
	public static void setCellComment(Sheet pSheet, String pText, Cell pCell) {
		CreationHelper lFactory = pSheet.getWorkbook().getCreationHelper();
		setCellComment(pSheet, lFactory.createRichTextString(pText), pCell);
	}

	public static void setCellComment(Sheet pSheet, RichTextString pText, Cell pCell) {
		// Null or empty text leaves the cell and any existing comment untouched.
		if ((pText == null) || (pText.getString() == null) || (pText.length() == 0)) {
			return;
		}

		CreationHelper lFactory = pSheet.getWorkbook().getCreationHelper();
		ClientAnchor lAnchor = lFactory.createClientAnchor();

		// The comment box spans five columns and eight rows starting at the cell.
		lAnchor.setCol1(pCell.getColumnIndex());
		lAnchor.setCol2(pCell.getColumnIndex() + 5);
		lAnchor.setRow1(pCell.getRowIndex());
		lAnchor.setRow2(pCell.getRowIndex() + 8);

		Drawing<?> drawing = pSheet.createDrawingPatriarch();

		try {
			// An existing comment is reused, so a cell keeps a single comment across updates.
			Comment lComment = pCell.getCellComment();
			if (lComment == null) {
				lComment = drawing.createCellComment(lAnchor);
			}

			// Comments stay hidden until hovered.
			lComment.setVisible(Boolean.FALSE);
			RichTextString oldComment = lComment.getString();
			// When the cell already had a comment, its text is appended under a localized header,
			// so successive updates build up a history; this happens only for XSSF rich text.
			if ((oldComment != null) && (pText instanceof XSSFRichTextString)) {
				((XSSFRichTextString) pText).append("\n" + RepMes.getString("XLS_REPORT.OLDCOMMENT") + "\n" + oldComment.toString());
			}

			lComment.setString(pText);
			pCell.setCellComment(lComment);
		} catch (IllegalArgumentException e) {
			assert (false);
		}
	}

	/**
	 * Chooses one of three outcomes: no URI gives plain text, hyperlinks requested for an .xlsm
	 * report give a link, and otherwise the statement position is written as plain text.
	 */
	public static void setCellHyperLink(Cell pCell, PositionInterface pPosition, XlsStyleManager pStyleManager, File pReportFile, boolean pCreateHyperlinks) {
		// some statements have no URI!
		String uri = (pPosition != null) ? pPosition.getUri() : null;

		if (uri == null) {
			pCell.setCellStyle(pStyleManager.getStyleCellText());
			pCell.setHyperlink(null);
		} else if (pCreateHyperlinks && doesSupportMacro(pReportFile)) {
			Workbook book = pCell.getSheet().getWorkbook();
			// reportPath is the directory's URI such as "file:/C:/reports/", and pattern is the
			// same path without the scheme, "C:/reports/".
			String reportPath = pReportFile.getParentFile().toURI().toString();
			String pattern = reportPath.startsWith("file:/") ? reportPath.substring("file:/".length()) : null;
			// URIs without a PDF anchor become ordinary links, with the report directory rewritten
			// to "./" so the link is relative to the report.
			if (!uri.contains(".pdf#")) {
				if (pattern != null) {
					uri = uri.replace(reportPath, "./");
				}
				// A URI with spaces goes into a HYPERLINK formula, with the URI cut into
				// 240-character chunks joined by "&" so the formula rebuilds it by concatenation;
				// the position text is the displayed label.
				if (uri.contains(" ") && (pPosition != null)) {
					String splittedUri = StringHelper.chunkAndJoin(uri, 240, "\"&\"");

					String format = "HYPERLINK(\"%s\",\"%s\")";
					String formula = String.format(format, splittedUri, pPosition.getPosInFile());
					pCell.setCellFormula(formula);
				} else {
					// http links are displayed in a shortened form (host and query or last path part)
					if (uri.substring(0, 4).equals("http")) {
						String niceURL = uri;
						URI parsedUri = URI.create(uri);
						if (parsedUri.getQuery() != null) {
							niceURL = String.format("🌐 %s ... %s", parsedUri.getHost(), parsedUri.getQuery());
						} else {
							niceURL = String.format("🌐 %s ... %s", parsedUri.getHost(), niceURL.substring(niceURL.lastIndexOf('/') + 1));
						}
						pCell.setCellValue(niceURL);
					}
					Hyperlink hyperlink = book.getCreationHelper().createHyperlink(HyperlinkType.URL);
					hyperlink.setAddress(uri);
					pCell.setHyperlink(hyperlink);
				}
			} else {
				// For PDF anchors the directory is replaced by the same literal as HYPERLINK_CD,
				// e.g. "file:/C:/reports/doc.pdf#page=3" becomes "file:/%cd%/doc.pdf#page=3"; the
				// cell shows that text and gets a document link to its own cell reference.
				if (pattern != null) {
					uri = uri.replace(pattern, "%cd%/");
				}
				Hyperlink hyperlink = pCell.getSheet().getWorkbook().getCreationHelper().createHyperlink(HyperlinkType.DOCUMENT);
				String cellRef = new CellReference(pCell.getRowIndex(), pCell.getColumnIndex()).formatAsString();
				hyperlink.setAddress(cellRef);
				pCell.setCellValue(uri);
				pCell.setHyperlink(hyperlink);
			}

			// Every link branch ends with the hypertext style.
			pCell.setCellStyle(pStyleManager.getStyleCellHypertext());
		} else {
			// Without hyperlinks the cell shows the position within the file instead of its URI.
			if (pPosition != null) {
				pCell.setCellValue(pPosition.getPosInFile());
			}
			pCell.setCellStyle(pStyleManager.getStyleCellText());
			pCell.setHyperlink(null);
		}

	}

	public static void writeTitleLicense(XSSFWorkbook pWorkbook, XSSFSheet pSheet, String pReportTitle, String pApplicationVersion, XlsStyleManager pStyles) {
		writeTitleLicense(pWorkbook, pSheet, pReportTitle, pApplicationVersion, null, "", pStyles);
	}

	/**
	 * Row 0 gets the title and row 1 the generated-by line; createRow replaces any rows already at
	 * those indices.
	 */
	public static void writeTitleLicense(XSSFWorkbook pWorkbook, XSSFSheet pSheet, String pReportTitle, String pApplicationVersion, LanrerenProject pProject, String pProjectVersion,
			XlsStyleManager pStyles) {
		// With a null title row 0 is not written, but row 1 still is.
		if (pReportTitle != null) {
			pSheet.createRow(0).createCell(0).setCellValue(pReportTitle);
			pSheet.getRow(0).getCell(0).setCellStyle(pStyles.getStyleSheetTitle());
		}

		pSheet.createRow(1).createCell(0).setCellValue(generatedByText(pApplicationVersion, pProject, pProjectVersion));
		pSheet.getRow(1).getCell(0).setCellStyle(pStyles.getStyleSheetLicense());
	}

	/**
	 * e.g. version "2.1" yields the localized generated-by text followed by " v2.1"; a null or
	 * blank version yields the text alone.
	 */
	static String generatedByText(String pApplicationVersion) {
		String generatedBy = RepMes.getString("commonreport.GENERATED_BY");
		if ((pApplicationVersion == null) || pApplicationVersion.isBlank()) {
			return generatedBy;
		}
		return generatedBy + " v" + pApplicationVersion;
	}

	/**
	 * With a project file, e.g. project name "alpha" and version "3", " / alpha v3" is appended; a
	 * null project version appends " vnull".
	 */
	static String generatedByText(String pApplicationVersion, LanrerenProject pProject, String pProjectVersion) {
		String generatedBy = generatedByText(pApplicationVersion);
		if ((pProject == null) || (pProject.getProjectFilePath() == null)) {
			return generatedBy;
		}
		// The project name comes from the default placeholder map built from the project file's
		// path and name.
		String projectName = Placeholder.getDefault(pProject.getProjectFilePath().toPath(), pProject.getProjectFilePath().getName()).get("projectname");
		return generatedBy + " / " + projectName + " v" + pProjectVersion;
	}

	/**
	 * Localized column header texts, read once when the class loads.
	 */
	public final static class CHN {
		public final static String XLS_COLUMN_TEXT = RepMes.getString("XLS_COLUMN_TEXT");
		public final static String XLS_COLUMN_CONTROL = RepMes.getString("XLS_COLUMN_CONTROL");
		public final static String XLS_COLUMN_ASSIGNED = RepMes.getString("XLS_COLUMN_ASSIGNED");
		public static final String XLS_COLUMN_TITLE = RepMes.getString("commonreport.field.TITLE");
		public static final String XLS_COLUMN_VERSION = RepMes.getString("commonreport.field.VERSION");
		public static final String XLS_COLUMN_LINKED = RepMes.getString("commonreport.field.LINKED");
		public static final String XLS_COLUMN_POSITION = RepMes.getString("XLS_COLUMN_POSITION");
		public static final String XLS_COLUMN_DOCUMENT = RepMes.getString("XLS_COLUMN_DOCUMENT");
		public static final String XLS_COLUMN_ID = RepMes.getString("XLS_COLUMN_ID");
		public static final String XLS_COLUMN_RESULTS = RepMes.getString("XLS_COLUMN_RESULTS");
		public static final String XLS_COLUMN_COMMENT = RepMes.getString("XLS_COLUMN_COMMENT");
		public static final String XLS_COLUMN_COVERAGE_DOC = RepMes.getString("XLS_COLUMN_COVERAGE_DOC");
		public static final String XLS_COLUMN_COVERAGE_POS = RepMes.getString("XLS_COLUMN_COVERAGE_POS");
		public static final String XLS_COLUMN_COVERAGE_REQ = RepMes.getString("XLS_COLUMN_COVERAGE_REQ");
		public static final String XLS_COLUMN_COVERAGE_STATUS = RepMes.getString("XLS_COLUMN_COVERAGE_STATUS");
		public static final String XLS_COLUMN_VERSIONCOV = RepMes.getString("XLS_COLUMN_VERSIONCOV");
		public static final String XLS_COLUMN_STATUS = RepMes.getString("commonreport.field.STATUS");
		public static final String XLS_COLUMN_COV_RATE = RepMes.getString("XLS_COLUMN_COV_RATE");
		public static final String XLS_COLUMN_MAN_RATE = RepMes.getString("XLS_COLUMN_MAN_RATE");
		public static final String XLS_COLUMN_GROUPNAME = RepMes.getString("commonreport.field.GROUPNAME");

	}

	/**
	 * Returns the OR of DUS flags for the cells written; a null requirement writes nothing and
	 * returns UNCHANGED.
	 */
	public static int writeVerificationReportColumns(File pReportFile, Requirement pRequirement, Row pRow, LanrerenProject pSettings, XlsStyleManager pStyleManager,
			int[] pColumnMapping, boolean pUpdate, boolean pCreateHyperlinks, List<? extends @NonNull RequirementAttribute> customStatementTags) {
		if (pRequirement == null) {
			return DUS.UNCHANGED;
		}

		Workbook workbook = pRow.getSheet().getWorkbook();
		// On update the ID cell is left as is, since the ID identifies the existing row.
		if (!pUpdate) {
			Cell cell = getCell(pRow, pColumnMapping[CMDVR.MAPPING_ID]);
			if (cell != null) {
				cell.setCellValue(pRequirement.getID());
				cell.setCellStyle(pStyleManager.getStyleCellText());
			}
		}
		int cellModifications = DUS.UNCHANGED;
		// Covers slots DOC to CONTROL; the text slot uses project formatting, and the title and
		// text slots get error markup for their requirement part.
		for (int c = CMDVR.MAPPING_DOC; c <= CMDVR.MAPPING_CONTROL; ++c) {
			Cell cell = getCell(pRow, pColumnMapping[c]);
			if (cell != null) {
				// Compute new text
				XSSFRichTextStringExt text = (c != CMDVR.MAPPING_TEXT) ? REQ_PROP_VR[c].value(pRequirement, pStyleManager)
						: formatRequirementText(pRequirement, pStyleManager, pSettings);
				if (c == CMDVR.MAPPING_TEXT) {
					text.computeErrorText(workbook, pRequirement.getComputed().getErrors(), ControlError.RequirementPart.TEXT, pStyleManager.getErrorFont());
				} else if (c == CMDVR.MAPPING_TITLE) {
					text.computeErrorText(workbook, pRequirement.getComputed().getErrors(), ControlError.RequirementPart.TITLE, pStyleManager.getErrorFont());
				}

				// Update cell
				if (pUpdate && (c != CMDVR.MAPPING_DOC) && (c != CMDVR.MAPPING_POS)) {
					// DOC and POS cells are rewritten without diff tracking on update, so they
					// never contribute UPDATED to the result.
					cellModifications |= setCellValue(cell, text, true, pStyleManager);
				} else {
					setCellValue(cell, text, false, pStyleManager);
				}

				// The position cell first receives its text and then may be replaced by a link or
				// formula from setCellHyperLink.
				if (c == CMDVR.MAPPING_POS) {
					PositionInterface lStat = pRequirement.getFirstStatement();
					setCellHyperLink(cell, lStat, pStyleManager, pReportFile, pCreateHyperlinks);
				}
			}
		}

		// Custom tags fill consecutive slots from MAPPING_CUSTO1, in list order; outside update
		// mode each written tag adds CREATED to the result.
		int customColumn = CMDVR.MAPPING_CUSTO1;
		for (RequirementAttribute lCTag : customStatementTags) {
			Cell cell = getCell(pRow, pColumnMapping[customColumn++]);
			if (cell != null) {
				String text = pRequirement.getTagByID(lCTag.getName());
				cellModifications |= setCellValue(cell, text, pUpdate, pStyleManager);
			}
		}

		// Several statements are flagged by giving the document cell the modified style, after the
		// loop has set its normal style.
		if ((pRequirement.getStatements() != null) && (pRequirement.getStatements().size() >= 2)) {
			// several Statements for this Requirement
			HelperXls.setCellStyle(HelperXls.getCell(pRow, pColumnMapping[CMDVR.MAPPING_DOC]), pStyleManager.getStyleCellModified());
		}

		// For new rows the assigned, result and comment columns start empty with their styles; on
		// update they keep whatever was entered in the sheet.
		if (!pUpdate) {
			Cell cell = getCell(pRow, pColumnMapping[CMDVR.MAPPING_ASSIGNED]);
			if (cell != null) {
				cell.setCellValue("");
				cell.setCellStyle(pStyleManager.getStyleCellText());
			}

			cell = getCell(pRow, pColumnMapping[CMDVR.MAPPING_RESULT]);
			if ((cell != null) && (!pUpdate)) {
				cell.setCellValue("");
				cell.setCellStyle(pStyleManager.getStyleCellText());
			}

			cell = getCell(pRow, pColumnMapping[CMDVR.MAPPING_COMMENT]);
			if (cell != null) {
				cell.setCellValue("");
				cell.setCellStyle(pStyleManager.getStyleCellLongText());
			}
		}

		return cellModifications;
	}

	/**
	 * Compares the cell's current text with the normalized new text; only a difference rewrites
	 * the cell, applies the modified style, attaches a diff comment and returns UPDATED.
	 */
	public static int setCellValue(Cell pCell, String pNewText, boolean pUpdate, XlsStyleManager pStyleManager) {
		if (pCell == null) {
			return DUS.UNCHANGED;
		}

		// Normalizing before comparing means differences only in tabs, line endings or trailing
		// spaces do not count as changes.
		String newText = normalizeExcel(pNewText);
		// when updating an existing report, only changed cells are rewritten and marked
		if (pUpdate) {
			String oldText = pCell.toString();
			if (!oldText.equals(newText)) {
				// Update cell style
				pCell.setCellStyle(pStyleManager.getStyleCellModified());
				pCell.setCellValue(pNewText);

				// compute diff and place in the comment
				XSSFRichTextString htmlDiff = XSSFRichTextStringExt.computeDiff(oldText, newText, pCell.getRow().getSheet().getWorkbook());
				setCellComment(pCell.getRow().getSheet(), htmlDiff, pCell);

				// return modification status.
				return DUS.UPDATED;
			}

			return DUS.UNCHANGED;
		}

		// Update cell style
		pCell.setCellValue(new XSSFRichTextString(newText));
		pCell.setCellStyle(pStyleManager.getStyleCellLongText());
		// A fresh write is reported as CREATED, and the long-text style replaces any earlier
		// style.
		return DUS.CREATED;
	}

	/**
	 * Rich-text variant of the comparison above; it compares the cell's string value with the new
	 * text's plain string, and the diff comment is built by the new text itself.
	 */
	static int setCellValue(Cell pCell, XSSFRichTextStringExt pNewText, boolean pUpdate, XlsStyleManager pStyleManager) {
		if (pCell == null) {
			return DUS.UNCHANGED;
		}

		// when updating an existing report, only changed cells are rewritten and marked
		if (pUpdate) {
			String oldText = pCell.getStringCellValue();
			if (!oldText.equals(pNewText.toString())) {
				// Update cell style
				pCell.setCellStyle(pStyleManager.getStyleCellModified());
				pCell.setCellValue(pNewText);

				// compute diff and place in the comment
				XSSFRichTextStringExt htmlDiff = pNewText.computeDiff(oldText, pCell.getRow().getSheet().getWorkbook());
				setCellComment(pCell.getRow().getSheet(), htmlDiff, pCell);

				// return modification status.
				return DUS.UPDATED;
			}

			return DUS.UNCHANGED;
		}

		// Update cell style
		pCell.setCellValue(pNewText);
		pCell.setCellStyle(pStyleManager.getStyleCellLongText());
		return DUS.CREATED;
	}

	public static boolean isVerificationReport(File pExistingReport) {
		// The stream and workbook are both closed by try-with-resources, whichever way the check
		// ends.
		try (InputStream lInput = pExistingReport.toURI().toURL().openStream();
				XSSFWorkbook workbook = new XSSFWorkbook(lInput)) {

			POIXMLProperties.CoreProperties coreProp = workbook.getProperties().getCoreProperties();
			String desc = coreProp.getSubject();

			// The subject must match the literal written by setVerificationReport. Any
			// IOException, including a missing file, or a file that is no workbook gives false.
			return XlsConstants.VERIFICATION_REPORT.equals(desc);
		} catch (IOException | POIXMLException | UnsupportedFileFormatException e) {
			return false;
		}
	}

	/**
	 * Marks the workbook so that isVerificationReport recognizes the saved file.
	 */
	public static void setVerificationReport(XSSFWorkbook pWorkbook) {
		POIXMLProperties.CoreProperties coreProp = pWorkbook.getProperties().getCoreProperties();
		coreProp.setSubjectProperty(XlsConstants.VERIFICATION_REPORT);
	}

	/**
	 * A negative index returns null, so a mapping of -1 switches a column off; a missing cell is
	 * created, so even lookups add cells to the row.
	 */
	public static Cell getCell(Row pRow, int pColumnIndex) {
		if ((pRow == null) || (pColumnIndex < 0)) {
			return null;
		}

		Cell cell = pRow.getCell(pColumnIndex);
		if (cell == null) {
			cell = pRow.createCell(pColumnIndex);
		}
		return cell;
	}

	/**
	 * Null cell or style is ignored, which lets callers pass getCell results directly.
	 */
	public static void setCellStyle(Cell pCell, XSSFCellStyle pStyle) {
		if ((pCell == null) || (pStyle == null)) {
			return;
		}

		pCell.setCellStyle(pStyle);
	}

	/**
	 * A null style or value leaves that part of the cell unchanged.
	 */
	public static Cell setCellValueStyle(Row pRow, int pColumnIndex, String pValue, XSSFCellStyle pStyle) {
		Cell c = getCell(pRow, pColumnIndex);
		if (c != null) {
			if (pStyle != null) {
				c.setCellStyle(pStyle);
			}

			if (pValue != null) {
				c.setCellValue(pValue);
			}
		}
		return c;
	}

	/**
	 * The extension is compared case-insensitively, so "Report.XLSM" counts; hyperlinks are only
	 * created for such files.
	 */
	public static boolean doesSupportMacro(File pReportFile) {
		return "xlsm".equals(FilenameUtils.getExtension(pReportFile.getPath()).toLowerCase());
	}

	public static void setCellValue(Row pRow, int pColumnIndex, XSSFRichTextStringExt pNewText, boolean pUpdate, XlsStyleManager pStyleManager) {
		Cell c = getCell(pRow, pColumnIndex);
		if (c != null) {
			HelperXls.setCellValue(c, pNewText, pUpdate, pStyleManager);
		}
	}

	/**
	 * Registers the directory of the report file as an Excel trusted location so that its macros
	 * can run.
	 * 
	 * @param pReportFile the report file whose directory is trusted
	 * @return true if the registry was updated.
	 */
	public static boolean trustFile(File pReportFile) {
		// Writes to a fixed key name, so each call replaces the directory trusted by the previous
		// call.
		try {
			File lParentFile = pReportFile.getParentFile();
			if (lParentFile == null) {
				return false;
			}
			String parent = lParentFile.getAbsolutePath();

			// only trust an existing directory
			if (!new File(parent).exists()) {
				return false;
			}

			// read the installed Excel version from the registry
			String currentOfficeVersion = WindowsRegistryHelper.getStringValue(WindowsRegistryHelper.RootKey.LOCAL_MACHINE, "SOFTWARE\\Classes\\Excel.Application\\CurVer", "");
			if ((currentOfficeVersion == null) || currentOfficeVersion.isEmpty()) {
				return false;
			}

			// The version is the text after the last dot, e.g. "Excel.Application.16" gives "16"
			// and the key "Software\Microsoft\Office\16.0\Excel\Security\Trusted
			// Locations\LanrerenTrusted".
			int lastDot = currentOfficeVersion.lastIndexOf('.');
			if (lastDot < 0) {
				return false;
			}

			// Takes the text after the last dot.
			currentOfficeVersion = currentOfficeVersion.substring(lastDot + 1, currentOfficeVersion.length());

			// Written under the current user's hive, so no machine-wide rights are needed.
			String trustedLocationKey = String.format("Software\\Microsoft\\Office\\%s.0\\Excel\\Security\\Trusted Locations\\LanrerenTrusted", currentOfficeVersion);
			return WindowsRegistryHelper.setStringValues(WindowsRegistryHelper.RootKey.CURRENT_USER, trustedLocationKey,
					Map.of("Path", parent, "Description", "Lanreren Last Report Location. This key can be removed without effect."));
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * Integer variant; the value is written even when no style is given.
	 */
	public static Cell setCellValueStyle(Row pRow, int pColumnIndex, int pValue, XSSFCellStyle pStyle) {
		Cell c = getCell(pRow, pColumnIndex);
		if (c != null) {
			if (pStyle != null) {
				c.setCellStyle(pStyle);
			}

			c.setCellValue(pValue);
		}
		return c;
	}

	/**
	 * Double variant with the same behaviour as the integer one.
	 */
	public static Cell setCellValueStyle(Row pRow, int pColumnIndex, double pValue, XSSFCellStyle pStyle) {
		Cell c = getCell(pRow, pColumnIndex);
		if (c != null) {
			if (pStyle != null) {
				c.setCellStyle(pStyle);
			}

			c.setCellValue(pValue);
		}
		return c;
	}

	/**
	 * Groups errors by rule category plus message and writes one line per group with its count,
	 * e.g. three equal errors give "(x3)  message-> workaround" followed by a line break.
	 */
	static XSSFRichTextStringExt formatControlList(List<ControlError> pErrors, XlsStyleManager pStyleManager) {
		// Synthesis of check errors
		HashMap<String, ControlError> synthesis = new HashMap<>();

		HashMap<String, Integer> synthesisCount = new HashMap<>();

		// The first error of each group supplies the message and workaround; later ones only raise
		// the count.
		for (ControlError e : pErrors) {
			String key = e.getRule().getCategory() + e.getMessage();
			if (synthesis.containsKey(key)) {
				// already seen error
				synthesisCount.put(key, synthesisCount.get(key) + 1);
			} else {
				// new kind of error
				synthesis.put(key, e);
				synthesisCount.put(key, 1);
			}
		}

		// An empty list yields empty text.
		XSSFRichTextStringExt result = XSSFRichTextStringExt.factory("", null);
		// HashMap iteration order is not defined, so the order of lines can differ between runs.
		for (Map.Entry<String, ControlError> entry : synthesis.entrySet()) {
			String key = entry.getKey();
			ControlError e = entry.getValue();
			int count = synthesisCount.get(key);
			result.append(String.format("(x%d) ", count), pStyleManager.getFontStd());
			result.append(" ");
			result.append(normalizeExcel(e.getMessage()), pStyleManager.getFontBold());
			result.append(normalizeExcel(String.format("-> %s\n", e.getRule().getWorkaround())), pStyleManager.getFontStd());
		}

		return result;
	}

	/**
	 * Null gives an empty string; otherwise each character is mapped on its own and trailing
	 * spaces are then cut, e.g. "a\tb \r\n" becomes "a   b \n".
	 */
	static String normalizeExcel(CharSequence pRawText) {
		if (pRawText == null) {
			return "";
		}

		int rawlen = pRawText.length();
		// result text which is normalized
		StringBuilder builder = new StringBuilder(rawlen);
		for (int i = 0; i < rawlen; i++) {
			char c = pRawText.charAt(i);
			switch (c) {
				// Characters in these cases are written as a plain space.
				case 0x0001-> {
					builder.append(' ');
				}
				case 0x000B-> {
					builder.append(' ');
				}
				case ' ', 0x00A0-> {
					builder.append(' ');
				}
				// tabs are replaced by 3 spaces to keep indentation
				case '\t' -> builder.append("   ");
				// normalize all line breaks to '\n', a CR LF pair giving one
				case '\n', '\r'-> {
					// A CR is dropped when an LF follows, and a lone CR becomes an LF.
					if (c == '\n' || i + 1 == rawlen || pRawText.charAt(i + 1) != '\n') {
						builder.append('\n');
					}
				}
				case '-', 0x2013-> {
					// en dash becomes a plain hyphen
					builder.append('-');
				}
				default -> builder.append(c);
			}
		}

		// trim trailing spaces
		while ((builder.length() > 0) && (builder.charAt(builder.length() - 1) == ' ')) {
			// Only spaces are trimmed, so a trailing line break stays.
			builder.setLength(builder.length() - 1);
		}

		return builder.toString();
	}

}
