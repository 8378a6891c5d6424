/*
 * Builds a new verification spreadsheet from a bundled template. build picks one of four templates
 * from the title and hyperlink options. It fills the header row and one row per filtered
 * requirement, then adds an autofilter, a title area and a second sheet of control statistics, and
 * finally writes and closes the workbook. A mapping array, from logical column slot to sheet
 * column, is shared by the header writer and HelperXls.writeVerificationReportColumns. Without the
 * title option the title slot is -1 and later columns move one to the left. build sets the
 * workbook and styles fields before createHeader and buildControlStatistics read them, so those
 * helpers only work inside a build call.
 */
package com.lanreren.report.plug.xls;

import com.lanreren.data.outapi.Output;
import com.lanreren.data.outapi.Requirement;
import com.lanreren.report.common.HelperControl;
import com.lanreren.report.common.RepMes;
import com.lanreren.report.common.ReportAbstract2;
import com.lanreren.report.common.ReportContext;
import com.lanreren.shared.PropertyID;
import com.lanreren.shared.RequirementAttribute;
import com.lanreren.shared.RuntimeError;
import com.lanreren.util.helpers.CollectionHelper;
import com.lanreren.util.helpers.LambdaCounter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jspecify.annotations.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportVerification extends ReportAbstract2 {
	/** Maximum number of requirements allowed in the report. */
	private int maxReqInReport = 40000;

	public ReportVerification(@NonNull ReportContext context) {
		super(context);
	}

	private static Logger staticLOGGER = LoggerFactory.getLogger(ReportVerification.class);

	/**
	 * Zero-based index of the template's header row; data rows start one below it, so the first
	 * requirement lands on row index 5.
	 */
	protected static final int START_TABLE_ROW = 4;

	protected XSSFWorkbook workbook;

	protected XlsStyleManager styles;

	/** Builds Excel file */
	public void build(Output pRequirements, File pReportFile) throws Exception {

		staticLOGGER.info("Creating workbook..");
		boolean optionHyperlinks = context.project().getBoolean(PropertyID.OPTION_REPORT_EXCEL_HYPERLINKS);
		boolean optionReqTitle = context.project().getBoolean(PropertyID.OPTION_REQTITLE);
		int reqCount = pRequirements.getComputationInfo().getRequirementCount();
		if (reqCount > maxReqInReport)  {
			context.application().throwError(RuntimeError.E40);
		}
		// There is one slot per fixed column below MAPPING_CUSTO1 plus one per custom statement
		// tag, so with two tags the array has MAPPING_CUSTO1 + 2 entries, each starting equal to
		// its own index.
		int[] mapping = new int[HelperXls.CMDVR.MAPPING_CUSTO1 + context.customStatementTags().size()];
		for (int i = 0; i < mapping.length; i++) {
			mapping[i] = i;
		}
		if (!optionReqTitle) {
			// title column is absent, shift following columns left
			mapping[HelperXls.CMDVR.MAPPING_TITLE] = -1;
			// Every slot from MAPPING_TEXT onward is decremented, while slots before it keep their
			// column.
			for (int i = HelperXls.CMDVR.MAPPING_TEXT; i < mapping.length; i++) {
				mapping[i]--;
			}
		}
		String name;
		// The four branches cover every combination of the two booleans.
		if (optionReqTitle && optionHyperlinks) {
			// translation test: none
			name = "/report/VerificationReport.xlsm";
		} else
		if (optionReqTitle && !optionHyperlinks) {
			// translation test: none
			name = "/report/VerificationReport.xlsx";
		} else
		if (!optionReqTitle && optionHyperlinks) {
			// translation test: none
			name = "/report/VerificationReport-notitle.xlsm";
		} else
		if (!optionReqTitle && !optionHyperlinks) {
			// translation test: none
			name = "/report/VerificationReport-notitle.xlsx";
		} else throw new IllegalStateException("Missing EXCEL report template");
		URL lUrl = ReportVerification.class.getResource(name);
		InputStream is = lUrl.openStream();

		// XSSFWorkbook reads the whole template into memory, so the stream can be closed right
		// after.
		workbook = new XSSFWorkbook(is);
		is.close();
		XSSFSheet lSheet = workbook.getSheetAt(0);

		// The style manager is built on this workbook because POI cell styles belong to one
		// workbook; it also gets the correct-status colour property as an int.
		styles = new XlsStyleManager(workbook, context.project().getPropertyContainer().getInt(PropertyID.REPORT_PIE_COLOR_STATUS_CORRECT.getProperty()));
		// The ID sort option is passed to the filter call, which then fixes the row order.
		Iterable<@NonNull Requirement> lReqAll = pRequirements.getFilteredRequirements(context.project().getBoolean(PropertyID.OPTION_REPORT_EXCEL_ID_SORT));

		// The header goes in before the rows; the row loop never touches START_TABLE_ROW.
		createHeader(lSheet, mapping);

		staticLOGGER.info("Writing rows.."); // translation test: none
		// With no requirements only the template header remains, and the autofilter below then
		// spans just that row.
		if (!CollectionHelper.isEmpty(lReqAll)) {
			int lRownum = START_TABLE_ROW+1;
			for (Requirement req : lReqAll) {
				// lRownum is post-incremented, so rows are created at 5, 6, 7 and onward.
				XSSFRow row = lSheet.createRow(lRownum++);
				boolean createHyperlinks = context.project().getBoolean(PropertyID.OPTION_REPORT_EXCEL_HYPERLINKS);
				// false here is the flag that the update report sets to true when it rewrites rows
				// that already exist.
				HelperXls.writeVerificationReportColumns(pReportFile, req, row, context.project(), styles, mapping, false, createHyperlinks, context.customStatementTags());
			}
		}
		lSheet.disableLocking();
		// The filter runs from the header row to the last row written and spans one column per
		// mapping slot, counted from column 0.
		lSheet.setAutoFilter(new CellRangeAddress(START_TABLE_ROW, lSheet.getLastRowNum(), 0, mapping.length-1));

		// The cover version property falls back to "1" when it is unset.
		HelperXls.writeTitleLicense(workbook, lSheet, null, context.application().getApplicationVersion(), context.project(), context.project().getPropertyContainer().getString(PropertyID.VERSION_COVER.getStorageKey(), "1"), styles);
		// The statistics sheet is appended after the report sheet, so index 0 stays the report
		// sheet that the update report reads with getSheetAt(0).
		buildControlStatistics(lReqAll);

		staticLOGGER.info("Opening stream.."); // translation test: none
		// The stream and the workbook are closed on every way out.
		try (FileOutputStream lOut = new FileOutputStream(pReportFile)) {
			staticLOGGER.info("Writing stream.."); // translation test: none
			// The mark is set just before writing; the update report's check calls
			// HelperXls.isVerificationReport on the saved file.
			HelperXls.setVerificationReport(workbook);
			workbook.write(lOut);
			staticLOGGER.info("Closing stream.."); // translation test: none
		} finally {
			workbook.close();
		}
		staticLOGGER.info("Closed."); // translation test: none
		// trustFile runs only after the file has been fully written and the workbook closed.
		HelperXls.trustFile(pReportFile);
	}
	
	/** Create summary with verification issues */
	private void buildControlStatistics(@NonNull Iterable<@NonNull Requirement> pRequirements) {
		// The summary sheet gets a header row at index 0, then one row per registration callback
		// made by HelperControl.formatControlSummary.
		XSSFSheet sheetErrorSummary = workbook.createSheet();
		workbook.setSheetName(workbook.getSheetIndex(sheetErrorSummary),RepMes.getString("control.statistics.TITLE"));

		// The lambda must change the row index, and captured locals must be effectively final, so
		// a mutable LambdaCounter is used instead of an int.
		LambdaCounter rowIndex = new LambdaCounter();
		XSSFRow row0 = sheetErrorSummary.createRow(rowIndex.value());
		HelperXls.setCellValueStyle(row0, 0, RepMes.getString("control.statistics.ORIGIN"), styles.getStyleHeader());
		HelperXls.setCellValueStyle(row0, 1, RepMes.getString("control.statistics.COUNT"), styles.getStyleHeader());
		HelperXls.setCellValueStyle(row0, 2, RepMes.getString("control.statistics.DESC"), styles.getStyleHeader());
		HelperXls.setCellValueStyle(row0, 3, RepMes.getString("control.statistics.WORKAROUND"), styles.getStyleHeader());
		HelperControl.ErrorRegistration registration = (pOrigin,pOccurence,pMessage,pComment) -> {
			XSSFRow row = sheetErrorSummary.createRow(rowIndex.inc());
			HelperXls.setCellValueStyle(row, 0, pOrigin, styles.getStyleCellText());
			HelperXls.setCellValueStyle(row, 1, pOccurence, styles.getStyleCellText());
			HelperXls.setCellValueStyle(row, 2, pMessage, styles.getStyleCellText());
			HelperXls.setCellValueStyle(row, 3, pComment, styles.getStyleCellText());
		};
		HelperControl.formatControlSummary(pRequirements, registration);
		// The four columns are auto-sized only after every row exists, so the widths fit all the
		// content.
		sheetErrorSummary.setDisplayGridlines(false);
		sheetErrorSummary.autoSizeColumn(0);
		sheetErrorSummary.autoSizeColumn(1);
		sheetErrorSummary.autoSizeColumn(2);
		sheetErrorSummary.autoSizeColumn(3);
		// The filter spans row 0 to the counter's final value across the four columns.
		CellRangeAddress range = new CellRangeAddress(0, rowIndex.value(), 0, 3);
		sheetErrorSummary.setAutoFilter(range);
	}

	/**
	 * Writes column names into the template's header row through pMapping and skips a title slot
	 * of -1. The fixed columns use Row.getCell, so the template must already hold those cells.
	 * Custom tag columns go through HelperXls.getCell and also get the header style, a comment
	 * taken from the tag description, and a width.
	 */
	protected void createHeader(XSSFSheet pSheet, int[] pMapping) {
		staticLOGGER.info("Writing title.."); // translation test: none
		Row lRow = /* start table */ pSheet.getRow(START_TABLE_ROW);

		lRow.getCell(pMapping[HelperXls.CMDVR.MAPPING_ID]).setCellValue(HelperXls.CHN.XLS_COLUMN_ID);
		lRow.getCell(pMapping[HelperXls.CMDVR.MAPPING_DOC]).setCellValue(HelperXls.CHN.XLS_COLUMN_DOCUMENT);
		lRow.getCell(pMapping[HelperXls.CMDVR.MAPPING_POS]).setCellValue(HelperXls.CHN.XLS_COLUMN_POSITION);
		lRow.getCell(pMapping[HelperXls.CMDVR.MAPPING_VERSION]).setCellValue(HelperXls.CHN.XLS_COLUMN_VERSION);
		if (pMapping[HelperXls.CMDVR.MAPPING_TITLE] >= 0) {
			lRow.getCell(pMapping[HelperXls.CMDVR.MAPPING_TITLE]).setCellValue(HelperXls.CHN.XLS_COLUMN_TITLE);
		}
		lRow.getCell(pMapping[HelperXls.CMDVR.MAPPING_TEXT]).setCellValue(HelperXls.CHN.XLS_COLUMN_TEXT);
		lRow.getCell(pMapping[HelperXls.CMDVR.MAPPING_CONTROL]).setCellValue(HelperXls.CHN.XLS_COLUMN_CONTROL);

		int cu = 0;
		for (RequirementAttribute i : context.customStatementTags()) {
			// Custom tags fill consecutive slots from MAPPING_CUSTO1 in iteration order, the same
			// count that build used to size the mapping.
			int index = HelperXls.CMDVR.MAPPING_CUSTO1 + cu++;
			Cell c = HelperXls.getCell(lRow, pMapping[index]);
			c.setCellValue(i.getName());
			c.setCellStyle(styles.getStyleHeader());
			HelperXls.setCellComment(pSheet, i.getDesc(), c);
			switch (i.getType()) {
			case CELL_TEXT, LIST, TEXT : 
				// POI widths are in 1/256 of a character, so 6000 is about 23 characters, 10000
				// about 39 and 3000 about 12.
				pSheet.setColumnWidth(pMapping[index], 6000); // user should wrap text
				break; 
			case MULTILINE_TEXT:
				pSheet.setColumnWidth(pMapping[index], 10000);
				break; 
			case YESNO:
				pSheet.setColumnWidth(pMapping[index], 3000);
				break;
			default:
				// Any other type gets no width, and the assertion fires here when assertions are
				// enabled.
				assert false;
				break;
			}
		}
	}
	
	@Override
	public @NonNull String getSuffix() {
		// The suffix follows the hyperlink option, matching the .xlsm or .xlsx template that build
		// picks.
		return context.project().getBoolean(PropertyID.OPTION_REPORT_EXCEL_HYPERLINKS) ? "-verif.xlsm" : "-verif.xlsx"; 
	}

}
