package com.lanreren.report.plug.xls;

import com.lanreren.data.outapi.ControlError;
import com.lanreren.data.outapi.Coverage;
import com.lanreren.data.outapi.Output;
import com.lanreren.data.outapi.REQSTATUS;
import com.lanreren.data.outapi.Rate;
import com.lanreren.data.outapi.Requirement;
import com.lanreren.data.outapi.RequirementGroup;
import com.lanreren.llm.LlmSelection;
import com.lanreren.reader.common.api.PositionInterface;
import com.lanreren.report.common.ReportAbstract2;
import com.lanreren.report.common.ReportContext;
import com.lanreren.shared.PropertyID;
import com.lanreren.shared.RequirementAttribute;
import com.lanreren.shared.RuntimeError;
import com.lanreren.util.helpers.CollectionHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.PrintOrientation;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jspecify.annotations.NonNull;

/**
 * Builds the coverage workbook from a bundled template: a status sheet, a flat coverage matrix,
 * and a multi-level coverage tree, linked to each other by requirement ID.
 */
public final class ReportCoverageTableXlsx extends ReportAbstract2
{

	/**
	 * Column index of requirement numbers.
	 */
	private static final int COL_ID = 0;

	/**
	 * Name of column of the first table column.
	 */
	private static final char ID_COLUMN_NAME = 'A';
	
	private boolean showNoStatErrorInMultiLevel;
	
	private int maxRequirement;
	
	private int maxChilds;

	/**
	 * Row index of the first table row in the coverage matrix.
	 */
	private static final int START_TABLE_ROW = 4;

	/**
	 * POI workbook.
	 */
	private XSSFWorkbook workbook;

	/**
	 * Column index of requirement reference.
	 */
	private int coverageReqColumn;

	/**
	 * Style manager
	 */
	private XlsStyleManager styles;

	/**
	 * Requirement id <-> row position mapping (coverage tab)
	 */
	private HashMap<String, Integer> idMatPositions;

	/**
	 * Requirement id <-> row position mapping (statements tab)
	 */
	private HashMap<String, Integer> idStatPositions;

	public ReportCoverageTableXlsx(@NonNull ReportContext context)
	{
		super(context);
		this.showNoStatErrorInMultiLevel = context.project().getBoolean(PropertyID.OPTION_MULTILEVEL_SHOW_NO_STAT_ERROR);
		// Row limits: requirements per report, and the ancestor-chain depth in the level sheet.
		this.maxRequirement = 40_000;
		this.maxChilds = 100;
	}

	/**
	 * Build the report from existing requirements of the given requirement
	 * outputs.
	 *
	 * @param pRequirements
	 *            The output containing requirement outputs.
	 * @param pReportFile
	 *            The file to which the report should be saved.
	 */
	@Override public void build(final Output pRequirements, final File pReportFile) throws Exception
	{
		int reqCount = pRequirements.getComputationInfo().getRequirementCount();
		// Large inputs are rejected before any workbook is built; the limit is set in the
		// constructor.
		if (reqCount > this.maxRequirement)
		{
			this.context.application().throwError(RuntimeError.E40);
		}

		// Open template
		String name = this.context.project().getBoolean(PropertyID.OPTION_REPORT_EXCEL_HYPERLINKS)
				? "/report/CoverageReport.xlsm"
				: "/report/CoverageReport.xlsx";
		
		URL lUrl = this.getClass().getResource(name);
		InputStream stream = lUrl.openStream();
		this.workbook = new XSSFWorkbook(stream);
		stream.close();
		
		// Initialize styles
		this.styles = new XlsStyleManager(
				this.workbook,
				this.context.project().getPropertyContainer().getInt(PropertyID.REPORT_PIE_COLOR_STATUS_CORRECT.getProperty()));

		// Retrieve Requirements from ReportContext
		Iterable<@NonNull Requirement> requirements = pRequirements.getFilteredRequirements(
				this.context.project().getBoolean(PropertyID.OPTION_REPORT_EXCEL_ID_SORT));

		// Get sheets
		XSSFSheet sheetStatus = this.workbook.getSheetAt(0);
		// Sheet order is fixed by the template: 0 status, 1 flat matrix, 2 level matrix.
		XSSFSheet sheetMatrix = this.workbook.getSheetAt(1);
		XSSFSheet sheetLevelMatrix = this.workbook.getSheetAt(2);

		// Write spreadsheet
		writeSheetStatus(pRequirements, requirements, sheetStatus, pReportFile);
		writeSheetFlatMatrix(requirements, sheetMatrix, pReportFile, sheetStatus.getSheetName());
		int levelCount = multiLevelWriteSheet(requirements, sheetLevelMatrix, pReportFile, sheetStatus.getSheetName(), pRequirements);
		
		// All three sheets are built before this loop because the auto filter below spans the
		// finished rows.
		for (XSSFSheet lSheet : new XSSFSheet[] { sheetStatus, sheetMatrix, sheetLevelMatrix })
		{
			lSheet.setDisplayGridlines(false);
			lSheet.getPrintSetup().setOrientation(PrintOrientation.LANDSCAPE);
			//Handle column widths
			if (lSheet != sheetStatus && lSheet != sheetMatrix)
			{
				// Levels column
				for (int i = 0; i < levelCount; i++)
				{
					lSheet.setColumnWidth(i, 4000);
				}
			}
			else
			{
				// Widths are assigned by position. Adding or reordering a column in
				// writeStatementTitles or writeCoverageTitles needs the same change here. The
				// status sheet always uses the extended column set.
				boolean displayAllColumns = lSheet == sheetStatus || this.context.project().getBoolean(PropertyID.OPTION_EXTENDED_COVERAGE_MATRIX);
				int lCol = 0;
				lSheet.setColumnWidth(lCol++, 4000);
				lSheet.autoSizeColumn(lCol++);
				if (this.context.project().getBoolean(PropertyID.OPTION_REQTITLE))
				{
					lSheet.setColumnWidth(lCol++, 6000);
				}
				if (displayAllColumns)
				{
					lSheet.setColumnWidth(lCol++, 9000);
					lSheet.setColumnWidth(lCol++, 3200);
					lSheet.setColumnWidth(lCol++, 2900);
				}
				lSheet.setColumnWidth(lCol++, 4000);
				lSheet.setColumnWidth(lCol++, 3000);
				lSheet.setColumnWidth(lCol++, 3000);
				// group name column
				if (LlmSelection.isSemanticEnabled(this.context.project().getString(PropertyID.OPTION_AI_EFFORT)))
				{
					lSheet.autoSizeColumn(lCol++);
				}
				if (displayAllColumns)
				{
					lSheet.autoSizeColumn(lCol++);
					for (int i = 0; i < this.context.customStatementTags().size(); i++)
					{
						lSheet.setColumnWidth(lCol++, 3000);
					}
				}
				lSheet.setColumnWidth(lCol++, 4000);
				lSheet.setColumnWidth(lCol++, 4000);
				lSheet.setColumnWidth(lCol++, 4000);
				lSheet.autoSizeColumn(lCol++);
				lSheet.autoSizeColumn(lCol++);
			}
			
			lSheet.disableLocking();
			
			// Scan the header row, starting at column 1, until the first missing cell. The filter
			// then covers columns 0 to lastColumn - 1. This relies on each writer having created
			// the header row at START_TABLE_ROW.
			int lastColumn = 0;
			while (lSheet.getRow(START_TABLE_ROW).getCell(++lastColumn) != null)
			{
				// Look for the last column
			}
			lSheet.setAutoFilter(new CellRangeAddress(START_TABLE_ROW, lSheet.getLastRowNum(), COL_ID, lastColumn - 1)); 
		
			// Write version, license information
			HelperXls.writeTitleLicense(
					this.workbook,
					lSheet,
					null,
					this.context.application().getApplicationVersion(),
					this.context.project(),
					this.context.project().getPropertyContainer().getString(PropertyID.VERSION_COVER.getStorageKey(), "1"),
					this.styles);
			// warning
			int requirementCount = pRequirements.getComputationInfo().getRequirementCount(REQSTATUS.NO_STATEMENT_ERROR);
			// The hidden-status warning goes only on the level sheet, only when those requirements
			// are hidden and at least one exists. Row 2 is expected to exist in the template.
			if (lSheet == sheetLevelMatrix && !this.showNoStatErrorInMultiLevel && requirementCount > 0)
			{
				String format = String.format("%d requirement(s) with the status %s are not presented in this table.", requirementCount, REQSTATUS.NO_STATEMENT_ERROR.name());
				lSheet.getRow(2).createCell(0).setCellValue(format);
				lSheet.getRow(2).getCell(0).setCellStyle(this.styles.getStyleSheetAlert());
				
			}
		}
		// Save workbook; the stream and the workbook are closed on every way out
		try (FileOutputStream lOut = new FileOutputStream(pReportFile))
		{
			this.workbook.write(lOut);
		}
		finally
		{
			this.workbook.close();
		}
		HelperXls.trustFile(pReportFile);
	}

	/**
	 * Write requirements status sheet.
	 *
	 * @param pOut
	 * 			   Control output
	 * @param pRequirements
	 *            Requirement, which are put into the spreadsheet.
	 * @param pSheet
	 *            Sheet in the spreadsheet to which the information is added.
	 * @param pReportFile
	 *            for creation of hyperlinks
	 */
	private void writeSheetStatus(Output pOut, Iterable<@NonNull Requirement> pRequirements, XSSFSheet pSheet, File pReportFile)
	{
		this.idStatPositions = new HashMap<String, Integer>();
	
		// Create title row
		Row lRow = pSheet.createRow(START_TABLE_ROW);
		writeStatementTitles(pSheet, lRow, true);

		// Write requirement status data
		int lRownum = START_TABLE_ROW + 1;
		for (Requirement lReq : pRequirements)
		{
			// Write requirement status data
			lRow = pSheet.createRow(lRownum++);
			// Map
			if (this.idStatPositions != null && this.idStatPositions.get(lReq.getID()) == null)
			{
				this.idStatPositions.put(lReq.getID(), lRow.getRowNum());
			}
			writeStatementData(lRow, 0, lReq, pReportFile, null, true);
		}
		
		// Project-wide rates go in row 2, above the table: management rate in column 0 and
		// coverage rate in column 2.
		String manrate = String.format("%s : %s", HelperXls.CHN.XLS_COLUMN_MAN_RATE, pOut.getComputationInfo().getManagementRate().toText(1));
		String covrate = String.format("%s : %s", HelperXls.CHN.XLS_COLUMN_COV_RATE, pOut.getComputationInfo().getCoverageRate().toText(1));
		HelperXls.setCellValueStyle(pSheet.createRow(2), 0, manrate, this.styles.getStyleSheetResult());
		HelperXls.setCellValueStyle(pSheet.getRow(2), 2, covrate, this.styles.getStyleSheetResult());
	}

	/**
	 * Write requirement coverage sheet (link specification statement <-> coding
	 * fragment).
	 *
	 * @param pRequirements
	 *            Requirement, which are put into the spreadsheet.
	 * @param pSheet
	 *            Sheet in the spreadsheet to which the information is added.
	 * @param pReportFile
	 *            for creation of hyperlinks
	 */
	private void writeSheetFlatMatrix(
			Iterable<@NonNull Requirement> pRequirements,
			XSSFSheet pSheet,
			File pReportFile,
			String statusSheetName)
	{
		this.idMatPositions = new HashMap<String, Integer>();
		
		boolean extendedColumns = this.context.project().getBoolean(PropertyID.OPTION_EXTENDED_COVERAGE_MATRIX);

		// Create title row
		Row lRow = pSheet.createRow(START_TABLE_ROW);
		int cellnum = writeStatementTitles(pSheet, lRow, extendedColumns);
		writeCoverageTitles(pSheet, lRow, cellnum);

		// Write requirement coverage data
		int lRownum = START_TABLE_ROW + 1;
		if (!CollectionHelper.isEmpty(pRequirements))
		{
			for (Requirement lReq : pRequirements)
			{
				// A requirement without coverages still gets one row, with blank coverage columns.
				// Otherwise it gets one row per coverage, and the statement data is repeated on
				// each.
				@NonNull List<Coverage> cov = lReq.getCoverages();
				if (cov.isEmpty())
				{
					lRow = pSheet.createRow(lRownum++);

					// Map
					if (this.idMatPositions != null && this.idMatPositions.get(lReq.getID()) == null)
					{
						this.idMatPositions.put(lReq.getID(), lRow.getRowNum());
					}

					int lCellnum = writeStatementData(lRow, 0, lReq, pReportFile, null, extendedColumns);
					// No coverage
					writeCoverageData(lRow, lCellnum, null, pReportFile);
				}
				else
				{
					// For each coverage generate one entry in the report. First
					// element explains the requirement
					for (Coverage lCover : cov)
					{
						// Write requirement coverage data
						lRow = pSheet.createRow(lRownum++);

						// Map
						if (this.idMatPositions != null && this.idMatPositions.get(lReq.getID()) == null)
						{
							this.idMatPositions.put(lReq.getID(), lRow.getRowNum());
						}

						int lCellnum = writeStatementData(lRow, 0, lReq, pReportFile, null, extendedColumns);
						writeCoverageData(lRow, lCellnum, lCover, pReportFile);
					}
				}

				// Retrieve several statements error
				if (lReq.getStatements() != null && lReq.getStatements().size() >= 2)
				{
					// Table contains one statement element
					for (int i = 1; i < lReq.getStatements().size(); i++)
					{
						// Write requirement status data
						lRow = pSheet.createRow(lRownum++);
						PositionInterface stat = lReq.getStatements().get(i);
						int lCellnum = writeStatementData(lRow, 0, lReq, pReportFile, stat, extendedColumns);

						// Several statements, no specification statement defined: mark as error
						HelperXls.getCell(lRow, 1).setCellValue(REQSTATUS.SEVERAL_STAT_ERROR.title());
						// 5 is the number of fixed columns written by writeCoverageTitles,
						// followed by one column per custom coverage tag.
						int limit = lCellnum + 5 + this.context.customCoverageTags().size();
						for (int j = lCellnum; j < limit; j++)
						{
							HelperXls.setCellStyle(HelperXls.getCell(lRow, j), this.styles.getStyleCellText());
							HelperXls.getCell(lRow, j).setCellValue(REQSTATUS.SEVERAL_STAT_ERROR.title());
						}
					}
				}
			}
		}

		// Links are added only after every row exists, because writeLink2Parent needs the complete
		// idMatPositions map.
		for (int row = START_TABLE_ROW + 1; row < lRownum; row++)
		{
			writeLink2Parent(pSheet.getRow(row));
			writeLink2Detail(pSheet.getRow(row), 0, statusSheetName);
		}
	}

	/**
	 * Write requirement coverage sheet for multi-level.
	 *
	 * @param req
	 *            Requirement
	 * @param sheet
	 *            Sheet in the spreadsheet to which the information is added.
	 * @param reportFile
	 *            xlsx report file
	 * @param output
	 *            Project requirement database
	 * @return maxlevel
	 */
	private int multiLevelWriteSheet(Iterable<@NonNull Requirement> req, XSSFSheet sheet, File reportFile, String statusSheetName, Output output)
	{
		Row titleRow = sheet.createRow(START_TABLE_ROW);
		// One-element array used as a mutable row counter shared across the recursive calls; every
		// written row advances it.
		int[] currentRow = new int[1];
		currentRow[0] = START_TABLE_ROW + 1;
		int maxLevel = 0;
		// Unreported requirements for detecting cycles
		HashSet<@NonNull Requirement> allRequirements = new HashSet<>();
		// remaining is the same set as allRequirements, not a copy. multiLevelWriteRow removes
		// each requirement it writes, so a requirement already printed under a higher-level parent
		// is not written again as a root.
		HashSet<@NonNull Requirement> remaining = allRequirements;
		CollectionHelper.addAll(allRequirements, req);
		maxLevel = 1;
		// maxLevel starts at 1 and grows inside the loop, so the outer loop also visits the deeper
		// levels found while writing. Roots at level i are written only if no earlier row has
		// consumed them.
		for (int i = 1; i <= maxLevel; i++)
		{
			for (Requirement r : req)
			{
				if (r.getComputed().getLevel() == i && remaining.contains(r))
				{
					int l = multiLevelWriteChilds(sheet, new ArrayList<Object>(), r, currentRow, reportFile, statusSheetName, remaining);
					// A row cut at the depth limit holds maxChilds parents plus "...", so
					// l <= maxChilds keeps such rows out of the level count.
					if (l <= this.maxChilds && maxLevel < l)
					{
						maxLevel = l;
					}
				}
			}
		}
		// Requirements below level 1 never start a tree. Those with an error status get a single
		// row of their own, and NO_STATEMENT_ERROR appears only when the option allows it.
		for (Requirement lReq : req)
		{
			REQSTATUS status = lReq.getComputed().getErrorStatus();
			boolean show = status != null && (!status.equals(REQSTATUS.NO_STATEMENT_ERROR) || this.showNoStatErrorInMultiLevel);
			if (lReq.getComputed().getLevel() < 1 && show)
			{
				XSSFRow row = sheet.createRow(currentRow[0]++);
				multiLevelWriteRow(List.of(lReq), row, reportFile, statusSheetName, remaining);
			}
		}
		// Header and tooltips are added only after all rows exist, because maxLevel is known only
		// then.
		for (int columnIndex = 0; columnIndex < maxLevel; columnIndex++)
		{
			HelperXls.setCellValueStyle(titleRow, columnIndex, String.format("Level %d", columnIndex + 1), this.styles.getStyleHeader());
			for (int rowIndex = START_TABLE_ROW+1; rowIndex < currentRow[0]; rowIndex++)
			{
				XSSFRow row = sheet.getRow(rowIndex);
				Cell cell = HelperXls.getCell(row, columnIndex);
				if (cell != null)
				{
					//Add comment
					String cellText = cell.getStringCellValue();
					if (cellText.length() == 0)
					{
						cell.setCellStyle(this.styles.getStyleCellText());
					}
					Requirement req2 = null;
					// Only cells whose text is an ID known to output get a summary comment;
					// position cells and "..." find no requirement.
					if (cellText != null && cellText.length() > 0)
					{
						req2 = output.getRequirementByID(cellText);
					}
					if (req2 != null)
					{
						XSSFRichTextStringExt comment = XSSFRichTextStringExt.computeCommentSummary(req2, this.styles);
						HelperXls.setCellComment(sheet, comment, cell);
					}
				}
			}
		}
		return maxLevel;
	}

	/**
	 * Recursively writes one row per leaf of the coverage tree below item. parents holds the chain
	 * of ancestors indexed by level - 1, and null marks an empty column. Returns the widest row
	 * width written.
	 */
	private int multiLevelWriteChilds(XSSFSheet sheet, ArrayList<Object> parents, Object item, int[] currentRow, File reportFile, String statusSheetName, HashSet<Requirement> remaining)
	{
		int maxLevel = 0;
		// Depth guard: once the chain reaches maxChilds entries, write the chain ending in "..."
		// and stop descending. This bounds recursion when requirements cover each other in a
		// cycle.
		if (parents.size() >= this.maxChilds)
		{
			XSSFRow row = sheet.createRow(currentRow[0]++);
			parents.add("...");
			maxLevel = multiLevelWriteRow(parents, row, reportFile, statusSheetName, remaining);
		}
		else if (item instanceof Requirement itemreq && itemreq.getCoverages().size() > 0 && itemreq.getComputed().getLevel() >= 1)
		{
			List<Coverage> coverages = itemreq.getCoverages();
			// Tracks enclosing requirements already expanded under this item, so each child
			// requirement appears once per parent. A HashSet is used above 10 coverages for faster
			// lookups. Coverages without an enclosing requirement are never deduplicated.
			Collection<Object> childDoublons = coverages.size() > 10 ? new HashSet<Object>() : new ArrayList<Object>();
			for (Coverage c : coverages)
			{
				Object child;
				if (c.getEnclosingRequirement() != null)
				{
					child = c.getEnclosingRequirement();
					if (childDoublons.contains(child))
					{
						child = null;
					}
				}
				else
				{
					child = c;
				}
				if (child != null)
				{
					// The chain is copied for each child, so siblings do not see each other's
					// entries.
					ArrayList<Object> newParent= new ArrayList<Object>(parents);
					int itemLevel = itemreq.getComputed().getLevel();
					// Pad the chain with nulls so the item lands at index level - 1. Example: a
					// level-3 item with one parent gives [p, null, item], and the gap becomes an
					// empty cell.
					while (newParent.size() <= itemLevel - 1)
					{
						newParent.add(null);
					}
					newParent.set(itemLevel - 1, item);
					int childLevel = multiLevelWriteChilds(sheet, newParent, child, currentRow, reportFile, statusSheetName, remaining);
					maxLevel = Math.max(maxLevel, childLevel);
				}
				if (child != null && child instanceof Requirement)
				{
					childDoublons.add(child);
				}
			}
		}
		else if (item instanceof Requirement && ((Requirement) item).getComputed().getLevel() < 1)  
		{
			XSSFRow row = sheet.createRow(currentRow[0]++);
			maxLevel = multiLevelWriteRow(parents, row, reportFile, statusSheetName, remaining);
		}
		else
		{
			// Item is coverage or requirement: add to the row
			XSSFRow row = sheet.createRow(currentRow[0]++);
			// Add enclosing Requirement at level (index) of requirement level - 1
			if (item instanceof Requirement)
			{
				int itemLevel = ((Requirement) item).getComputed().getLevel();
				while (parents.size() <= itemLevel - 1)
				{
					parents.add(null);
				}
				// The slot for this level must still be empty; a filled slot would mean two
				// requirements claim the same level in one row.
				assert parents.get(itemLevel - 1) == null;
				parents.set(itemLevel - 1, item);
			}
			else
			{
				// A coverage has no level and is appended after the last requirement column.
				parents.add(item);
			}
			maxLevel = multiLevelWriteRow(parents, row, reportFile, statusSheetName, remaining);
		}
		return maxLevel;
	}

	/**
	 * Writes one cell per list entry and returns the number of columns used. Requirements become
	 * IDs linked to the status sheet, coverages become "file:position" cells, other objects become
	 * text, and null leaves an empty column.
	 */
	private int multiLevelWriteRow(List<Object> items, XSSFRow row, File reportFile, String statusSheetName, HashSet<Requirement> remaining)
	{
		int column = 0;
		for (Object obj : items)
		{
			if (obj instanceof Requirement)
			{
				REQSTATUS errorStatus = ((Requirement) obj).getComputed().getErrorStatus();
				boolean error = errorStatus != null && errorStatus.isError();
				// A NO_STATEMENT_ERROR requirement that is hidden still takes its column and is
				// still marked as reported, so the columns stay aligned by level.
				if (!REQSTATUS.NO_STATEMENT_ERROR.equals(errorStatus) || this.showNoStatErrorInMultiLevel)
				{
					HelperXls.setCellValueStyle(row, column, ((Requirement) obj).getID(), null);
					writeLink2Detail(row, column, statusSheetName);
					if (error)
					{
						HelperXls.getCell(row, column).setCellStyle(styles.getStyleCellHyperError());
					}
				}
				column++;
				// Marks the requirement as written so the root loop skips it.
				remaining.remove(obj);
			}
			else if (obj instanceof Coverage)
			{
				Cell cell = HelperXls.getCell(row, column);
				PositionInterface position = ((Coverage) obj).getPosition();
				String positionText = position.getFile().getName() + ":" + position.getPosInFile();
				HelperXls.setCellValueStyle(row, column, positionText, null);
				boolean createHyperlinks = this.context.project().getBoolean(PropertyID.OPTION_REPORT_EXCEL_HYPERLINKS);
				HelperXls.setCellHyperLink(cell, ((Coverage) obj).getPosition(), this.styles, reportFile, createHyperlinks);
				column++;
			}
			else if (obj != null)
			{
				HelperXls.setCellValueStyle(row, column++, obj.toString(), this.styles.getStyleCellText());
			}
			else
			{
				column++;
			}
		}
		return column;
	}

	/**
	 * Write column headers for requirement coverage data.
	 *
	 * @param pSheet
	 *            Sheet in the spreadsheet to which the information is added.
	 * @param pRow
	 *            Target row for information.
	 * @param pCellIndex
	 *            Start column index.
	 * @return index of next column
	 */
	private int writeCoverageTitles(XSSFSheet pSheet, Row pRow, int pCellIndex)
	{
		int cellIndex = pCellIndex;
		HelperXls.setCellValueStyle(pRow, cellIndex++, HelperXls.CHN.XLS_COLUMN_COVERAGE_DOC, this.styles.getStyleHeaderCover());
		HelperXls.setCellValueStyle(pRow, cellIndex++, HelperXls.CHN.XLS_COLUMN_COVERAGE_POS, this.styles.getStyleHeaderCover());
		this.coverageReqColumn = cellIndex;
		HelperXls.setCellValueStyle(pRow, cellIndex++, HelperXls.CHN.XLS_COLUMN_COVERAGE_REQ, this.styles.getStyleHeaderCover());
		HelperXls.setCellValueStyle(pRow, cellIndex++, HelperXls.CHN.XLS_COLUMN_COVERAGE_STATUS, this.styles.getStyleHeaderCover());
		HelperXls.setCellValueStyle(pRow, cellIndex++, HelperXls.CHN.XLS_COLUMN_VERSIONCOV, this.styles.getStyleHeaderCover());
		// Custom coverage tags
		for (@NonNull RequirementAttribute i : this.context.customCoverageTags())
		{
			HelperXls.setCellValueStyle(pRow, cellIndex++, i.getName(), this.styles.getStyleHeaderCover());
			HelperXls.setCellComment(pSheet, i.getDesc(), pRow.getCell(cellIndex - 1));
		}
		return cellIndex;
	}

	/**
	 * Write column headers for requirement statement data.
	 *
	 * @param pSheet
	 *            Sheet in the spreadsheet to which the information is added.
	 * @param pRow
	 *            Target row for information.
	 * @param pExtendedColumns
	 *            add columns "text", "managament rate" and "coverage rate" if true
	 */
	private int writeStatementTitles(XSSFSheet pSheet, Row pRow, boolean pExtendedColumns)
	{
		int lCellnum = 0;
		HelperXls.setCellValueStyle(pRow, lCellnum++, HelperXls.CHN.XLS_COLUMN_ID, this.styles.getStyleHeader());
		HelperXls.setCellValueStyle(pRow, lCellnum++, HelperXls.CHN.XLS_COLUMN_STATUS, this.styles.getStyleHeader());
		if (this.context.project().getBoolean(PropertyID.OPTION_REQTITLE))
		{
			HelperXls.setCellValueStyle(pRow, lCellnum++, HelperXls.CHN.XLS_COLUMN_TITLE, this.styles.getStyleHeader());
		}
		if (pExtendedColumns)
		{
			HelperXls.setCellValueStyle(pRow, lCellnum++, HelperXls.CHN.XLS_COLUMN_TEXT, this.styles.getStyleHeader());
			HelperXls.setCellValueStyle(pRow, lCellnum++, HelperXls.CHN.XLS_COLUMN_MAN_RATE, this.styles.getStyleHeader());
			HelperXls.setCellValueStyle(pRow, lCellnum++, HelperXls.CHN.XLS_COLUMN_COV_RATE, this.styles.getStyleHeader());
		}
		HelperXls.setCellValueStyle(pRow, lCellnum++, HelperXls.CHN.XLS_COLUMN_DOCUMENT, this.styles.getStyleHeader());
		HelperXls.setCellValueStyle(pRow, lCellnum++, HelperXls.CHN.XLS_COLUMN_POSITION, this.styles.getStyleHeader());
		HelperXls.setCellValueStyle(pRow, lCellnum++, HelperXls.CHN.XLS_COLUMN_VERSION, this.styles.getStyleHeader());
		String effort = this.context.project().getString(PropertyID.OPTION_AI_EFFORT);
		if (LlmSelection.isSemanticEnabled(effort))
		{
			HelperXls.setCellValueStyle(pRow, lCellnum++, HelperXls.CHN.XLS_COLUMN_GROUPNAME, this.styles.getStyleHeader());
		}
		if (pExtendedColumns)
		{
			HelperXls.setCellValueStyle(pRow, lCellnum++, HelperXls.CHN.XLS_COLUMN_LINKED, this.styles.getStyleHeader());
			// Custom statement tags
			for (RequirementAttribute i : this.context.customStatementTags())
			{
				HelperXls.setCellValueStyle(pRow, lCellnum++, i.getName(), this.styles.getStyleHeader());
				HelperXls.setCellComment(pSheet, i.getDesc(), pRow.getCell(lCellnum - 1));
			}
		}
		return lCellnum;
	}

	/**
	 * Write a coverage information into the specified row.
	 *
	 * @param pRow
	 *            Target row
	 * @param pCellNum
	 *            Fist cell number
	 * @param pCover
	 *            The covarage instance. If this parameter is null cells are
	 *            filled with empty strings.
	 * @param pReportFile
	 *            for creation of hyperlinks
	 */
	private void writeCoverageData(Row pRow, int pCellNum, Coverage pCover, File pReportFile)
	{
		int lCellIndex = pCellNum;

		// Technical unit
		String lCoverageDoc = pCover != null ? pCover.getFile().getName() : "";
		// Every cell is written even when pCover is null, so columns after this block keep their
		// positions.
		pRow.createCell(lCellIndex++).setCellValue(lCoverageDoc);
		pRow.getCell(lCellIndex - 1).setCellStyle(this.styles.getStyleCellText());
		// Position
		String lCoveragePos = pCover != null ? pCover.getPosInFile() : "";
		pRow.createCell(lCellIndex++).setCellValue(lCoveragePos);
		boolean createHyperlinks = this.context.project().getBoolean(PropertyID.OPTION_REPORT_EXCEL_HYPERLINKS);
		if (pCover != null)
			HelperXls.setCellHyperLink(pRow.getCell(lCellIndex - 1), pCover.getPosition(), this.styles, pReportFile, createHyperlinks);
		else
			pRow.getCell(lCellIndex - 1).setCellStyle(this.styles.getStyleCellText());
		// Requirement ID
		Requirement enclosingReq = pCover != null ? pCover.getEnclosingRequirement() : null;
		String lValue = enclosingReq != null ? enclosingReq.getID() : "";
		pRow.createCell(lCellIndex++).setCellValue(lValue);
		pRow.getCell(lCellIndex - 1).setCellStyle(this.styles.getStyleCellText());
		// Fragment explanation
		String fragmentText = (pCover != null) ? pCover.getStatusText() : "";
		pRow.createCell(lCellIndex++).setCellValue(fragmentText);
		pRow.getCell(lCellIndex - 1).setCellStyle(this.styles.getStyleCellText());
		// Coverage version
		String lCoverVersion = pCover != null ? pCover.getVersion().toString() : "";
		pRow.createCell(lCellIndex++).setCellValue(lCoverVersion);
		pRow.getCell(lCellIndex - 1).setCellStyle(this.styles.getStyleCellText());

		// Custom coverage tags
		for (RequirementAttribute i : this.context.customCoverageTags())
		{
			String lCoverageCustomTag = pCover != null ? pCover.getTagValue(i.getName()) : "";
			try
			{
				// Tag values that parse as numbers are stored as numeric cells so Excel sorts and
				// filters them by value; anything else is stored as text.
				double d = Double.parseDouble(lCoverageCustomTag);
				pRow.createCell(lCellIndex++).setCellValue(d);
			}
			catch (NumberFormatException e)
			{
				pRow.createCell(lCellIndex++).setCellValue(lCoverageCustomTag);
			}
			pRow.getCell(lCellIndex - 1).setCellStyle(this.styles.getStyleCellText());
		}
	}

	/**
	 * Turns the coverage requirement cell into a link to that requirement's first row on the same
	 * sheet. It relies on coverageReqColumn having been set by writeCoverageTitles. Cells that are
	 * empty or have an unknown ID stay plain text.
	 */
	private void writeLink2Parent(Row pRow)
	{
		Cell lCell = pRow.getCell(this.coverageReqColumn);
		if (lCell == null)
		{
			return;
		}
		String linkReqID = lCell.getStringCellValue();
		if (linkReqID == null || linkReqID.isEmpty())
		{
			return;
		}
		Integer linkRowNum = this.idMatPositions.get(linkReqID);
		if (linkRowNum == null)
		{
			return;
		}
		// The prefix is added only when the target row is found, so unlinked IDs keep their plain
		// text.
		lCell.setCellValue("\uD83D\uDCCB " + linkReqID); // Unicode 1F4CB + space -> clipboard

		CreationHelper createHelper = workbook.getCreationHelper();
		Hyperlink hyperlink = createHelper.createHyperlink(HyperlinkType.DOCUMENT);

		//set hyperlink
		String celllink =  new StringBuilder(1 + 4).append(ID_COLUMN_NAME).append(linkRowNum+1).toString();
		hyperlink.setAddress(celllink); // = A4
		lCell.setHyperlink(hyperlink);
		// use hyperlink style
		lCell.setCellStyle(this.styles.getStyleCellHypertext());
	}

	/**
	 * Links an ID cell to that requirement's row on the status sheet. Returns false and leaves the
	 * cell unchanged when the cell is empty or the ID is not in idStatPositions.
	 */
	private boolean writeLink2Detail(Row pRow, int column, String statusSheetName)
	{
		Cell lCell = pRow.getCell(column);
		if (lCell == null)
		{
			return false;
		}
		//get requirement id
		String linkReqID = lCell.getStringCellValue();
		if (linkReqID == null || linkReqID.isEmpty())
		{
			return false;
		}
		//get row id
		Integer linkRowNum = this.idStatPositions.get(linkReqID);
		if (linkRowNum == null)
		{
			return false;
		}
		CreationHelper createHelper = workbook.getCreationHelper();
		Hyperlink hyperlink = createHelper.createHyperlink(HyperlinkType.DOCUMENT);
		//set hyperlink

		String celllink = new StringBuilder(12).append('\'').append(statusSheetName).append('\'').append('!').append(ID_COLUMN_NAME).append(linkRowNum + 1).toString();
		hyperlink.setAddress(celllink); // = 'SheetName'!A4
		lCell.setHyperlink(hyperlink);
		// use hyperlink style
		lCell.setCellStyle(this.styles.getStyleCellHypertext());
		return true;
	}

	/**
	 * Write requirement statement information into the specified row.
	 *
	 * @param pRow
	 *            Target row for information.
	 * @param pCellNum
	 *            Column index number of the first free cell in the target row.
	 * @param pReq
	 *            Requirement, which coverage information are written into the
	 *            table.
	 * @param pReportFile
	 *            for hyperlinks creation if enabled
	 * @param pStat
	 *            statement to export (may be null)
	 * @param pExtendedColumns 
	 * 			  add columns for management rate, coverage rate, text
	 * @return next columns id
	 */
	private int writeStatementData(Row pRow, int pCellNum, Requirement pReq, File pReportFile, PositionInterface pStat, boolean pExtendedColumns)
	{
		int lCellInd = pCellNum;

		XSSFCellStyle textStyle = this.styles.getStyleCellText();

		// Requirement id
		HelperXls.setCellValueStyle(pRow, lCellInd++, pReq.getID(), textStyle);

		// Requirement status
		REQSTATUS errorStatus = pReq.getErrorStatus();
		HelperXls.setCellValueStyle(pRow, lCellInd++, errorStatus != null ? errorStatus.title() : "", textStyle);
		
		// Title
		if (this.context.project().getBoolean(PropertyID.OPTION_REQTITLE))
		{
			HelperXls.setCellValueStyle(pRow, lCellInd++, pReq.getTitle(), textStyle);
		}
		
		// Text, management rate, coverage rate
		if(pExtendedColumns)
		{
			// Text
			XSSFRichTextStringExt text =  HelperXls.formatRequirementText(pReq, this.styles, this.context.project());
			text.computeErrorText(this.workbook, pReq.getComputed().getErrors(), ControlError.RequirementPart.TEXT, this.styles.getErrorFont());
			HelperXls.setCellValue(pRow, lCellInd++, text, false, this.styles);
			
			Cell c = HelperXls.getCell(pRow, lCellInd++);
			c.setCellValue(pReq.getManagementRate().toText(1));
			c.setCellStyle(this.styles.getStyleCellPercent());
			
			c = HelperXls.getCell(pRow, lCellInd++);
			// A real coverage rate is stored as a fraction with a percent style; for example, 75
			// becomes 0.75 and shows as 75%. NOT_A_RATE is written as text instead. The management
			// rate above is always text.
			if (pReq.getCoverageRate() != Rate.NOT_A_RATE)
			{
				c.setCellValue((pReq.getCoverageRate().toFloat()) / 100);
				c.setCellStyle(this.styles.getStyleCellPercent());
			}
			else
			{
				c.setCellValue(pReq.getCoverageRate().toText(1));
				c.setCellStyle(textStyle);
			}
				
		}
			
		// Document name and position (position is a hyperlink)
		PositionInterface stat = pStat;
		// With no explicit statement, the requirement's first statement is used.
		if (stat == null)
		{
			stat = pReq.getFirstStatement();
		}
		if (stat != null)
		{
			HelperXls.setCellValueStyle(pRow, lCellInd++, stat.getFile().getName(), textStyle);
			Cell c = HelperXls.getCell(pRow, lCellInd++);
			c.setCellValue(stat.getPosInFile());
			boolean hyperlinks = this.context.project().getBoolean(PropertyID.OPTION_REPORT_EXCEL_HYPERLINKS);
			HelperXls.setCellHyperLink(c, stat, this.styles, pReportFile, hyperlinks);
		}
		else
		{
			// Two empty cells keep the following columns aligned when there is no statement.
			HelperXls.setCellValueStyle(pRow, lCellInd++, "", textStyle);
			HelperXls.setCellValueStyle(pRow, lCellInd++, "", textStyle);
		}

		// Version
		HelperXls.setCellValueStyle(pRow, lCellInd++, pReq.getVersionOrPrint(), textStyle);

		String effort =  this.context.project().getString(PropertyID.OPTION_AI_EFFORT);	
		if (LlmSelection.isSemanticEnabled(effort))
		{
			// Names of requirements groups
			RequirementGroup group = pReq.getComputed().getGroup();
			String groupName = group != null ? group.getName() : "";
			HelperXls.setCellValueStyle(pRow, lCellInd++, groupName, textStyle);
		}
		
		if (pExtendedColumns)
		{
			// Names oflinked requirements
			List<@NonNull Requirement> linked1 = pReq.getLinked();
			List<@NonNull Requirement> linked2 = pReq.getComputed().getNeighbours(4, 0.9);
			// Explicit links are listed in full. Automatic neighbours are limited to 3 and marked
			// "(auto)", and "[...]" shows that more were dropped.
			if (!(linked1.size() <= 0 && linked2.size() <= 0))
			{
				List<@NonNull String> list1 = linked1.stream().map(r -> r.getID()).collect(Collectors.toList());
				List<@NonNull String> list2 = new ArrayList<>(linked2.stream().limit(3).map(r -> r.getID() + " (auto)").collect(Collectors.toList()));
				if (linked2.size() > 3)
				{
					list2.add("[...]");
				}
				String join = Stream.concat(list1.stream(), list2.stream()).collect(Collectors.joining(","));
				HelperXls.setCellValueStyle(pRow, lCellInd++, join, textStyle);
			}
			else
			{
				HelperXls.setCellValueStyle(pRow, lCellInd++, "", textStyle);
			}
	
			// Custom statement tag
			for (RequirementAttribute i : this.context.customStatementTags())
			{
				String value = pReq.getTagByID(i.getName());
				try
				{
					double d = Double.parseDouble(value);
					HelperXls.setCellValueStyle(pRow, lCellInd++, d, this.styles.getStyleCellLongText());
				}
				catch (NumberFormatException e)
				{
					HelperXls.setCellValueStyle(pRow, lCellInd++, value, this.styles.getStyleCellLongText());
				}
			}
		}
		return lCellInd;
	}

	@Override
	public @NonNull String getSuffix()
	{
		// Must match the template chosen in build, which also depends on the hyperlink option.
		return this.context.project().getBoolean(PropertyID.OPTION_REPORT_EXCEL_HYPERLINKS) ? "-coverage.xlsm" : "-coverage.xlsx";
	}
}
