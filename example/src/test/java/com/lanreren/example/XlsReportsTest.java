package com.lanreren.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanreren.data.inapi.ReqFile;
import com.lanreren.data.outapi.Output;
import com.lanreren.data.outapi.REQSTATUS;
import com.lanreren.data.outapi.Rate;
import com.lanreren.data.outapi.Requirement;
import com.lanreren.data.outapi.RequirementComputed;
import com.lanreren.reader.common.api.DocSlice;
import com.lanreren.reader.common.api.DocSliceStoreBuilder;
import com.lanreren.reader.common.api.Position;
import com.lanreren.report.common.ReportContext;
import com.lanreren.report.common.ReportFactory;
import com.lanreren.report.common.ReportInterface;
import com.lanreren.util.helpers.WindowsRegistryHelper;
import com.lanreren.util.helpers.WindowsRegistryHelper.RootKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Excel workbooks: coverage matrix, verification sheet and its update. */
class XlsReportsTest {

	/** The header row of every table; requirements follow it. */
	private static final int HEADER = 4;

	@TempDir
	File folder;

	private File write(String pId, ReportContext pContext, Output pOutput) throws Exception {
		ReportInterface lReport = ReportFactory.instance().create(pId, pContext);
		lReport.check();
		File lFile = lReport.getReportFile("report");
		lReport.build(pOutput, lFile);
		return lFile;
	}

	private static String text(Row pRow, int pColumn) {
		Cell lCell = pRow == null ? null : pRow.getCell(pColumn);
		return lCell == null ? "" : lCell.toString();
	}

	/** The cells of a row, from the first column up to pCount columns. */
	private static List<String> texts(Row pRow, int pCount) {
		List<String> lTexts = new ArrayList<>();
		for (int i = 0; i < pCount; i++) {
			lTexts.add(text(pRow, i));
		}
		return lTexts;
	}

	/** The first pCount cells of each row below the header, joined by spaces. */
	private static List<String> table(Sheet pSheet, int pCount) {
		List<String> lRows = new ArrayList<>();
		for (int i = HEADER + 1; i <= pSheet.getLastRowNum(); i++) {
			lRows.add(String.join(" ", texts(pSheet.getRow(i), pCount)).strip());
		}
		return lRows;
	}

	private static int column(Sheet pSheet, String pHeader) {
		for (Cell lCell : pSheet.getRow(HEADER)) {
			if (lCell.toString().equals(pHeader)) {
				return lCell.getColumnIndex();
			}
		}
		throw new AssertionError("no column " + pHeader);
	}

	private static Requirement requirement(String pID, String pText, ReqFile pFile) {
		Requirement lReq = new Requirement(pID, "", pText, DocSliceStoreBuilder.create().addText(pText).toSlice(), "1",
				pFile, true, new RequirementComputed(REQSTATUS.UNCOVERED, "F00D", "en", null, 1), new Rate(0), new Rate(0));
		lReq.addStatement(new Position(pFile.toFile(), null, "p.3"));
		return lReq;
	}

	@Test
	void coverageWorkbook() throws Exception {
		// an installed Excel: writing the workbook trusts its folder
		Process lReg = new ProcessBuilder("reg", "add", "HKLM\\SOFTWARE\\Classes\\Excel.Application\\CurVer", "/ve", "/t",
				"REG_SZ", "/d", "Excel.Application.16", "/f").redirectErrorStream(true).start();
		lReg.getInputStream().readAllBytes();
		assertEquals(0, lReg.waitFor());

		File lFile = write("coverage-xls", Example.context(folder), Example.output(folder));
		assertEquals(new File(folder, "Example-coverage.xlsx"), lFile);
		try (XSSFWorkbook lBook = new XSSFWorkbook(lFile)) {
			assertEquals(3, lBook.getNumberOfSheets());
			Sheet lStatus = lBook.getSheetAt(0);
			assertEquals("Management rate : 75.0%", text(lStatus.getRow(2), 0));
			assertEquals("Coverage rate : 50.0%", text(lStatus.getRow(2), 2));
			assertEquals(List.of("ID", "Status", "Title", "Text"), texts(lStatus.getRow(HEADER), 4));
			assertEquals(List.of("REQ-1 Covered Login", "REQ-2 Uncovered Logout", "REQ-3 Missing attribute Password check",
					"REQ-4 Deleted Guest access"), table(lStatus, 3));
			assertEquals("Alice", text(lStatus.getRow(HEADER + 1), column(lStatus, "Owner")));

			Sheet lMatrix = lBook.getSheetAt(1);
			Row lReq1 = lMatrix.getRow(HEADER + 1);
			assertEquals(List.of("REQ-1", "Covered", "Login", "spec.docx", "p.1", "2", "design.docx", "p.2",
					"\uD83D\uDCCB REQ-3", "Full", "2", "Yes"), texts(lReq1, 12));
			// the coverage requirement links to its own row
			assertEquals("A8", lReq1.getCell(column(lMatrix, "Coverage requirement")).getHyperlink().getAddress());
			assertEquals(4, lMatrix.getLastRowNum() - HEADER);

			Sheet lLevels = lBook.getSheetAt(2);
			assertEquals(List.of("Level 1", "Level 2"), texts(lLevels.getRow(HEADER), 2));
			assertEquals(List.of("REQ-1 REQ-3", "REQ-2", "REQ-4"), table(lLevels, 2));
		}
		assertEquals(folder.getAbsolutePath(), WindowsRegistryHelper.getStringValue(RootKey.CURRENT_USER,
				"Software\\Microsoft\\Office\\16.0\\Excel\\Security\\Trusted Locations\\LanrerenTrusted", "Path"));
	}

	@Test
	void workbooksRefuseTooManyRequirements() throws Exception {
		ReqFile lFile = new ReqFile("SPE", new File(folder, "spec.docx"));
		DocSlice lSlice = DocSliceStoreBuilder.create().addText("text").toSlice();
		Output lOutput = new Output(new Rate(0), new Rate(0));
		for (int i = 0; i <= 40_000; i++) {
			lOutput.addRequirement(new Requirement("R" + i, "", "text", lSlice, "1", lFile, true,
					new RequirementComputed(REQSTATUS.UNCOVERED, "F", null, null, 1), new Rate(0), new Rate(0)));
		}
		for (String lId : List.of("coverage-xls", "verification-xls")) {
			ReportInterface lReport = ReportFactory.instance().create(lId, Example.context(folder));
			File lReportFile = lReport.getReportFile("report");
			Exception lError = assertThrows(IllegalStateException.class, () -> lReport.build(lOutput, lReportFile));
			assertEquals("E40: More than 40000 requirements: too many for a spreadsheet report.", lError.getMessage());
			assertFalse(lReportFile.exists(), lId);
		}
	}

	@Test
	void verificationWorkbook() throws Exception {
		File lFile = write("verification-xls", Example.context(folder), Example.output(folder));
		assertEquals(new File(folder, "Example-verif.xlsx"), lFile);
		try (XSSFWorkbook lBook = new XSSFWorkbook(lFile)) {
			assertEquals("Verification Report", lBook.getProperties().getCoreProperties().getSubject());
			Sheet lSheet = lBook.getSheetAt(0);
			assertEquals(List.of("ID", "Document", "Position", "Version", "Title", "Text", "Control", "Assigned", "Results",
					"Comment", "Owner"), texts(lSheet.getRow(HEADER), 11));
			assertEquals(List.of("REQ-1 spec.docx p.1 2 Login The user shall log in with a password.",
					"REQ-2 spec.docx p.1 1 Logout The user shall log out.",
					"REQ-3 design.docx p.1 E5F6 Password check The password check is fast.",
					"REQ-4 spec.docx p.1 1 [DELETED] Guest access [DELETED] Guests may browse."), table(lSheet, 6));
			assertEquals("Bob", text(lSheet.getRow(HEADER + 2), 10));
			assertEquals("(x1)  \"fast\" is vague-> Replace the vague word.", text(lSheet.getRow(HEADER + 3), 6).strip());

			Sheet lSummary = lBook.getSheet("Check summary");
			assertEquals(List.of("Origin", "Count", "Description", "Workaround"), texts(lSummary.getRow(0), 4));
			assertEquals(List.of("Wording", "1.0", "Vague word", "Replace the vague word."), texts(lSummary.getRow(1), 4));
			assertEquals(1, lSummary.getLastRowNum());
		}
	}

	@Test
	void verificationUpdate() throws Exception {
		ReportContext lContext = Example.context(folder);
		Output lOutput = Example.output(folder);
		File lExisting = write("verification-xls", lContext, lOutput);
		// a blank row between REQ-1 and REQ-2
		try (XSSFWorkbook lBook = new XSSFWorkbook(new FileInputStream(lExisting))) {
			Sheet lSheet = lBook.getSheetAt(0);
			lSheet.shiftRows(HEADER + 2, lSheet.getLastRowNum(), 1);
			try (FileOutputStream lOut = new FileOutputStream(lExisting)) {
				lBook.write(lOut);
			}
		}

		// REQ-1 removed, REQ-2's text changed, REQ-5 new
		ReqFile lSpec = lOutput.getFiles().get(0);
		Output lChanged = new Output(new Rate(75), new Rate(50));
		Requirement lReq2 = requirement("REQ-2", "The user shall log out at once.", lSpec);
		lReq2.addTag("Owner", "Bob");
		lChanged.addRequirement(lReq2);
		lChanged.addRequirement(lOutput.getRequirementByID("REQ-3"));
		lChanged.addRequirement(lOutput.getRequirementByID("REQ-4"));
		lChanged.addRequirement(requirement("REQ-5", "The user shall reset the password.", lSpec));

		ReportInterface lReport = ReportFactory.instance().create("verification-xls-update", lContext, lExisting);
		lReport.check();
		File lFile = lReport.getReportFile("report");
		assertEquals(folder, lFile.getParentFile());
		assertTrue(lFile.getName().matches("Example-verif-\\d+\\.xlsx"), lFile.getName());
		lReport.build(lChanged, lFile);
		try (XSSFWorkbook lBook = new XSSFWorkbook(lFile)) {
			Sheet lSheet = lBook.getSheetAt(0);
			int lResults = column(lSheet, "Results");
			List<String> lFlags = new ArrayList<>();
			for (int i = HEADER + 1; i <= lSheet.getLastRowNum(); i++) {
				lFlags.add(text(lSheet.getRow(i), 0) + "=" + text(lSheet.getRow(i), lResults));
			}
			assertEquals(List.of("REQ-1=Deleted", "=", "REQ-2=Updated", "REQ-3=", "REQ-4=", "REQ-5=New"), lFlags);
			assertEquals("The user shall log out at once.", text(lSheet.getRow(HEADER + 3), column(lSheet, "Text")));
			assertEquals("The user shall reset the password.", text(lSheet.getRow(HEADER + 6), column(lSheet, "Text")));
		}
	}

	@Test
	void verificationUpdateNeedsAVerificationWorkbook() throws Exception {
		ReportContext lContext = Example.context(folder);
		ReportFactory lFactory = ReportFactory.instance();
		File lCoverage = write("coverage-xls", lContext, Example.output(folder));
		Exception lError = assertThrows(IllegalStateException.class,
				() -> lFactory.create("verification-xls-update", lContext, lCoverage).check());
		assertEquals("E35: The file is not a verification report.", lError.getMessage());

		// marked as a verification report, but without an ID column
		File lNoId = new File(folder, "no-id.xlsx");
		try (XSSFWorkbook lBook = new XSSFWorkbook(); FileOutputStream lOut = new FileOutputStream(lNoId)) {
			Sheet lSheet = lBook.createSheet();
			lSheet.createRow(0).createCell(0).setCellValue("Name");
			lSheet.createRow(1).createCell(0).setCellValue("REQ-1");
			lBook.getProperties().getCoreProperties().setSubjectProperty("Verification Report");
			lBook.write(lOut);
		}
		ReportInterface lReport = lFactory.create("verification-xls-update", lContext, lNoId);
		lReport.check();
		File lFile = lReport.getReportFile("report");
		lError = assertThrows(IllegalStateException.class, () -> lReport.build(Example.output(folder), lFile));
		assertEquals("E34: File no-id.xlsx has no column header \"ID\".", lError.getMessage());
		assertFalse(lFile.exists());
	}
}
