/*
 * Refreshes a verification spreadsheet the user already has. build reads the first sheet and finds
 * the header row by locating the ID column, then maps the known columns by their header text. It
 * rewrites each existing row from current data, marking changed or deleted rows. It then inserts
 * rows for requirements not yet in the sheet, placing each one after the requirement that comes
 * before it in the filtered order. readHeader fills the sheet, rowHeader, lastRowNum and mappings
 * fields, which updateRow and the insertion loop then use, so readHeader must run first. Formulas
 * are recalculated before the workbook is written to the new report file.
 */
package com.lanreren.report.plug.xls;

import com.lanreren.data.outapi.Output;
import com.lanreren.data.outapi.Requirement;
import com.lanreren.report.common.RepMes;
import com.lanreren.report.common.ReportAbstract2;
import com.lanreren.report.common.ReportContext;
import com.lanreren.shared.PropertyID;
import com.lanreren.shared.RequirementAttribute;
import com.lanreren.shared.RuntimeError;
import com.lanreren.util.helpers.CollectionHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Instant;
import java.util.HashSet;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jspecify.annotations.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ReportVerificationUpdate extends ReportAbstract2 {
	protected static final Logger LOGGER = LoggerFactory.getLogger(ReportVerificationUpdate.class);

	/**
	 * The spreadsheet to update; set in the constructor and read by check, build and getSuffix.
	 */
	private File existingReport;
	/**
	 * Index of the sheet's last row; readHeader sets it and each inserted row raises it by one.
	 */
	private int lastRowNum;
	private XSSFSheet sheet;
	private XSSFRow rowHeader;
	protected XSSFWorkbook workbook;

	protected XlsStyleManager styles;
	/** Column mapping: excel -> array in position */
	private int[] mappings;

	@Override
	public void check() throws Exception {
		// Any file that HelperXls.isVerificationReport does not accept, such as a template, is
		// refused with error E35.
		if (!HelperXls.isVerificationReport(existingReport)) {
			context.application().throwError(RuntimeError.E35);
		}
	}

	public ReportVerificationUpdate(@NonNull ReportContext context, File pExistingReport) {
		super(context);
		this.existingReport = pExistingReport;
	}

	@Override
	public void build(Output pRequirements, File pReportFile) throws Exception {
		int reqCount = pRequirements.getComputationInfo().getRequirementCount();
		// The same 40000 limit that the new report uses, written here as a literal.
		if (reqCount > 40000)  {
			context.application().throwError(RuntimeError.E40);
		}
		LOGGER.info("Copying workbook.."); // translation test: none
		// The stream closes once loading is done, and the workbook keeps the contents in memory.
		try (InputStream input = existingReport.toURI().toURL().openStream()) {
			workbook = new XSSFWorkbook(input);
		}
		sheet = workbook.getSheetAt(0);
		HashSet<String> exportedRequirementId = new HashSet<>();

		styles = new XlsStyleManager(workbook, context.project().getPropertyContainer().getInt(PropertyID.REPORT_PIE_COLOR_STATUS_CORRECT.getProperty()));

		// Sized like the new report's mapping, with fixed slots plus one per custom tag, before
		// readHeader writes into it.
		mappings = new int[HelperXls.CMDVR.MAPPING_CUSTO1 + context.customStatementTags().size()];

		// readHeader returns -1 when no header is found, so a firstRowNum of 0 or less means
		// failure; otherwise data starts right under the header.
		int firstRowNum = readHeader() + 1;
		if (firstRowNum <= 0) {
			workbook.close();
			workbook = null;
			// translation test: none
			context.application().throwError(RuntimeError.E34, existingReport.getName(), HelperXls.CHN.XLS_COLUMN_ID); 
		}
		// Existing rows are handled first, so exportedRequirementId holds every id already in the
		// sheet before any rows are inserted.
		for (int row = firstRowNum; row <= lastRowNum; row++) {
			updateRow(row, pRequirements, pReportFile, mappings, exportedRequirementId);
		}

		Iterable<@NonNull ? extends Requirement> lAll = pRequirements.getFilteredRequirements(context.project().getBoolean(PropertyID.OPTION_REPORT_EXCEL_ID_SORT));
		// The array lets each missing requirement find its predecessor in the same filtered order
		// that lAll iterates.
		Requirement[] array = CollectionHelper.toArray(lAll, Requirement.class);

		for (Requirement req : lAll) {
			if (req != null && !exportedRequirementId.contains(req.getID())) {
				String previousReqID = null;
				// The match is by identity; the first requirement in the order has no predecessor
				// and keeps previousReqID null.
				for (int i = 0; i < array.length; i++) {
					if (array[i] == req) {
						if (i > 0) {
							previousReqID = array[i-1].getID();
						}
						break;
					}
				}
				int previousReqRow = -1;
				if (previousReqID != null) {
					// append after the last row when the previous requirement is not in the sheet
					previousReqRow = lastRowNum;
					// The search compares the ID cell text; if nothing matches, previousReqRow
					// stays lastRowNum and the row is appended.
					for (int searchRow = firstRowNum; searchRow <= lastRowNum; searchRow++) {
						// A blank row or an empty ID cell holds no requirement.
						XSSFRow searchedRow = sheet.getRow(searchRow);
						String searchedID = searchedRow == null ? null : Objects.toString(searchedRow.getCell(mappings[HelperXls.CMDVR.MAPPING_ID]), null);
						if (previousReqID.equals(searchedID)) {
							previousReqRow = searchRow;
							break;
						}
					}
				} else {
					// With no predecessor, the new row goes directly under the header.
					previousReqRow = firstRowNum - 1;
				}
				// Example: with lastRowNum 10 and the predecessor at row 7, rows 8 to 10 shift to
				// 9 to 11, lastRowNum becomes 11 and the new row is created at 8. With the
				// predecessor at row 10 nothing shifts, lastRowNum becomes 11 and the row is
				// created at 11.
				if (previousReqRow + 1 <= lastRowNum) {
					// shift
					sheet.shiftRows(previousReqRow + 1, lastRowNum++, 1);
				} else {
					// append as last
					lastRowNum++;
				}
				XSSFRow createRow = sheet.createRow(previousReqRow + 1);
				boolean createHyperlinks = context.project().getBoolean(PropertyID.OPTION_REPORT_EXCEL_HYPERLINKS);
				HelperXls.writeVerificationReportColumns(pReportFile, req, createRow, context.project(), styles, mappings, false,  createHyperlinks, context.customStatementTags());
				// The results column is optional; when it is present, new rows are labelled with
				// DUS.NEW_TEXT.
				if (mappings[HelperXls.CMDVR.MAPPING_RESULT] >= 0) {
					Cell resultCell = createRow.getCell(mappings[HelperXls.CMDVR.MAPPING_RESULT]);
					HelperXls.setCellValue(resultCell, HelperXls.DUS.NEW_TEXT, true, styles);
				}
			}
		}

		LOGGER.info("Opening stream.."); // translation test: none

		// The stream and the workbook are closed on every way out.
		try (FileOutputStream lOut = new FileOutputStream(pReportFile)) {
			LOGGER.info("Writing stream.."); // translation test: none

			CreationHelper creationHelper = workbook.getCreationHelper();
			FormulaEvaluator evaluator = creationHelper.createFormulaEvaluator();
			// evaluateAll recalculates every formula, so cached values match the rewritten and
			// inserted rows before the file is written.
			evaluator.evaluateAll();

			workbook.write(lOut);
			LOGGER.info("Closing stream.."); // translation test: none
		} finally {
			workbook.close();
		}
		LOGGER.info("Closed."); // translation test: none
		HelperXls.trustFile(pReportFile);
	}

	/**
	 * Rewrites one existing row from current data and records its id. A requirement that is gone
	 * or has no statement counts as deleted: its results text uses DUS.DELETED and every mapped cell
	 * gets the deleted style.
	 */
	private void updateRow(int pRowIndex, Output pRequirements, File pReportFile, int[] pColumnMapping, HashSet<String> pExported) {
		// The report file is passed on to writeVerificationReportColumns, which receives it for
		// every row.
		assert pReportFile != null;
		XSSFRow row = sheet.getRow(pRowIndex);
		// A blank row between data rows holds no requirement.
		if (row == null) {
			return;
		}
		// readHeader only succeeds after it finds the ID column, so a row without that cell trips
		// the assertion or is skipped.
		XSSFCell cell = row.getCell(mappings[HelperXls.CMDVR.MAPPING_ID]);
		if (cell == null) {
			assert false;
			return;
		}
		// The cell text is the lookup key; a null result means the requirement no longer exists.
		String reqID = Objects.requireNonNull(cell.toString());
			Requirement req = pRequirements.getRequirementByID(reqID);
			boolean deletedFromDocument = req == null || !req.hasStatement();
			if (req != null) {
				// Recording the id stops the insertion loop from adding this requirement again,
				// even when it has no statement.
				pExported.add(req.getID());
			}
			boolean createHyperlinks = context.project().getBoolean(PropertyID.OPTION_REPORT_EXCEL_HYPERLINKS);
			// The row is rewritten with the update flag set, even when req is null; the returned
			// int serves as the DUS status code.
			int cellModifications = HelperXls.writeVerificationReportColumns(pReportFile, req, row, context.project(), styles, pColumnMapping, true, createHyperlinks, context.customStatementTags());
			if (deletedFromDocument) {
				cellModifications = HelperXls.DUS.DELETED;
			}
			// A results text is written only for a positive code, and only when the sheet has a
			// results column.
			if (cellModifications > 0 && mappings[HelperXls.CMDVR.MAPPING_RESULT] >= 0) {
				HelperXls.setCellValue(row.getCell(mappings[HelperXls.CMDVR.MAPPING_RESULT]), HelperXls.DUS.getText(cellModifications), true, styles);
			}
			if (deletedFromDocument) {
				// Slots at -1 have no column in this sheet, so they are skipped.
				for (int i = 0; i < pColumnMapping.length; i++) {
					if (pColumnMapping[i] >= 0) {
						row.getCell(pColumnMapping[i]).setCellStyle(styles.getStyleCellDeleted());
					}
				}
			}
	}

	/**
	 * Scans rows from index 0 to lastRowNum for the first one containing the ID header and returns
	 * its index, or -1 if there is none. The other columns are then looked up in that same row,
	 * and any that are absent get -1.
	 */
	private int readHeader() {
		int rowIndex = -1;

		lastRowNum = sheet.getLastRowNum();
		mappings[HelperXls.CMDVR.MAPPING_ID] = -1;
		do {
			if (rowIndex >= lastRowNum) {
				return -1;
			}
			// rowIndex starts at -1 and is pre-incremented, so rows 0 to lastRowNum are tested; a
			// missing row makes findColumn return -1 and the scan goes on.
			rowHeader = sheet.getRow(++rowIndex);
			mappings[HelperXls.CMDVR.MAPPING_ID] = findColumn(rowHeader, HelperXls.CHN.XLS_COLUMN_ID);
			if (mappings[HelperXls.CMDVR.MAPPING_ID] >= 0) {
				break;
			}
		} while (true);

		mappings[HelperXls.CMDVR.MAPPING_DOC] = findColumn(rowHeader, HelperXls.CHN.XLS_COLUMN_DOCUMENT);
		mappings[HelperXls.CMDVR.MAPPING_POS] = findColumn(rowHeader, HelperXls.CHN.XLS_COLUMN_POSITION);
		mappings[HelperXls.CMDVR.MAPPING_VERSION] = findColumn(rowHeader, HelperXls.CHN.XLS_COLUMN_VERSION);
		mappings[HelperXls.CMDVR.MAPPING_TITLE] = findColumn(rowHeader, HelperXls.CHN.XLS_COLUMN_TITLE);
		mappings[HelperXls.CMDVR.MAPPING_TEXT] = findColumn(rowHeader, HelperXls.CHN.XLS_COLUMN_TEXT);
		mappings[HelperXls.CMDVR.MAPPING_CONTROL] = findColumn(rowHeader, HelperXls.CHN.XLS_COLUMN_CONTROL);
		mappings[HelperXls.CMDVR.MAPPING_RESULT] = findColumn(rowHeader, HelperXls.CHN.XLS_COLUMN_RESULTS);
		// translation test: none
		mappings[HelperXls.CMDVR.MAPPING_ASSIGNED] = findColumn(rowHeader, RepMes.getString("XLS_COLUMN_ASSIGNED"));
		// translation test: none
		mappings[HelperXls.CMDVR.MAPPING_COMMENT] = findColumn(rowHeader, RepMes.getString("XLS_COLUMN_COMMENT"));

		int cu =0;
		for (RequirementAttribute lCTag : context.customStatementTags()) {
			mappings[HelperXls.CMDVR.MAPPING_CUSTO1 + cu++] = findColumn(rowHeader, lCTag.getName());
		}
		return rowIndex;
	}

	/**
	 * Returns the first of columns 0 to 19 whose trimmed text equals pText, ignoring case. It
	 * returns -1 for a null argument or when nothing matches, so a header beyond column T is never
	 * found.
	 */
	private int findColumn(XSSFRow pRow, String pText) {
		if (pText == null || pRow == null) {
			return -1;
		}
		// Cap to the first 20 columns (A..T)
		for (int i = 0; i < 20; i++) {
			if (pRow != null && pRow.getCell(i) != null && pRow.getCell(i).toString().trim().equalsIgnoreCase(pText)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public @NonNull String getSuffix() {
		// Keeps the existing file's extension and adds epoch milliseconds divided by 2000, a value
		// that changes every two seconds; for example, 1000000 ms gives 500.
		String ext = "."+FilenameUtils.getExtension(existingReport.getPath());
		return "-verif-"+Instant.now().toEpochMilli()/2000+ext; 
	}
}
