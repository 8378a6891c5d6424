package com.lanreren.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanreren.report.common.ReportContext;
import com.lanreren.report.common.ReportFactory;
import com.lanreren.report.common.ReportInterface;
import com.lanreren.shared.PropertyID;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.spi.ToolProvider;
import java.util.zip.CRC32;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The text reports: HTML, Markdown, XML, Eclipse templates and Java enum, written from the example output. */
class TextReportsTest {

	@TempDir
	File folder;

	/** CRC32 of spec.docx, which holds "spec" (4 bytes); design.docx is missing. */
	private long specCrc;

	@BeforeEach
	void writeSpec() throws Exception {
		byte[] lBytes = "spec".getBytes(StandardCharsets.US_ASCII);
		Files.write(new File(folder, "spec.docx").toPath(), lBytes);
		CRC32 lCrc = new CRC32();
		lCrc.update(lBytes);
		specCrc = lCrc.getValue();
	}

	/** Creates, checks and builds a report the way the application does; returns the file, checked by name. */
	private File write(String pId, String pFileName) throws Exception {
		ReportInterface lReport = ReportFactory.instance().create(pId, Example.context(folder));
		lReport.check();
		File lFile = lReport.getReportFile("report");
		assertEquals(new File(folder, pFileName), lFile);
		lReport.build(Example.output(folder), lFile);
		return lFile;
	}

	/** Reads a report; a message key missing from the bundle would show as "!key!". */
	private static String read(File pFile) throws Exception {
		String lText = Files.readString(pFile.toPath());
		assertFalse(Pattern.compile("![\\w.]+!").matcher(lText).find(), pFile.getName());
		return lText;
	}

	private static Document parse(File pFile) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(Files.readAllBytes(pFile.toPath())));
	}

	private static List<Element> elements(Document pDocument, String pTag) {
		NodeList lNodes = pDocument.getElementsByTagName(pTag);
		List<Element> lList = new ArrayList<>();
		for (int i = 0; i < lNodes.getLength(); i++) {
			lList.add((Element) lNodes.item(i));
		}
		return lList;
	}

	/** Asserts that the parts occur in this order. */
	private static void assertInOrder(String pText, String... pParts) {
		int lFrom = 0;
		for (String lPart : pParts) {
			int lAt = pText.indexOf(lPart, lFrom);
			assertTrue(lAt >= 0, "missing or out of order: " + lPart);
			lFrom = lAt + lPart.length();
		}
	}

	@Test
	void html() throws Exception {
		String lHtml = read(write("html", "Example.html"));
		// default logo inlined, colours resolved
		assertTrue(lHtml.contains("<img class=\"report-logo\" src=\"data:image/svg+xml;base64,"));
		assertTrue(lHtml.contains(":root{--blue:#1F4E79;"));
		assertFalse(lHtml.contains("${"));
		// per-file figures and the files table
		assertTrue(lHtml.contains("<tr><td>SPE</td><td>spec.docx</td><td>3</td><td>1</td><td>0</td><td>1</td></tr>"));
		assertTrue(lHtml.contains("<tr><td>DES</td><td>design.docx</td><td>1</td><td>0</td><td>1</td><td>0</td></tr>"));
		assertTrue(lHtml.contains("<tr><td>SPE</td><td>spec.docx</td><td>4</td>"));
		assertTrue(lHtml.contains("<td>" + Long.toHexString(specCrc).toUpperCase() + "</td></tr>"));
		assertTrue(lHtml.contains("<tr><td>DES</td><td>design.docx</td><td>0</td><td>-</td><td>-</td></tr>"));
		assertTrue(lHtml.contains("<tr><td>Management rate</td><td>75.0%</td></tr>"));
		// requirement list, then one section per status: covered, deleted, uncovered, errors
		assertInOrder(lHtml, "<h1>Requirement List</h1>", ">REQ-1</a></td><td>2</td><td>Login</td>",
				">REQ-4</a></td><td>1</td><td>Guest access</td>", ">REQ-2</a></td><td>1</td><td>Logout</td>",
				">REQ-3</a></td><td>E5F6</td><td>Password check</td>",
				"id=\"user-content-covered\"><h2>Covered <span class=\"group-count\">1</span>", "REQ-1 Login</span>",
				"id=\"user-content-deleted\"><h2>Deleted", "REQ-4 Guest access</span>",
				"id=\"user-content-uncovered\"><h2>Uncovered", "REQ-2 Logout</span>",
				"id=\"user-content-missing-attribute\"><h2>Missing attribute", "REQ-3 Password check</span>",
				"<h1>Check Summary</h1>",
				"<tr><td>Wording</td><td>1</td><td>Vague word</td><td>Replace the vague word.</td></tr>");
	}

	@Test
	void htmlLogoMustExist() throws Exception {
		ReportContext lContext = Example.context(folder);
		lContext.project().set(PropertyID.REPORT_LOGO_FILE_PATH, "missing.png");
		ReportInterface lReport = ReportFactory.instance().create("html", lContext);
		Exception lError = assertThrows(IllegalStateException.class, lReport::check);
		assertEquals("E06: Report logo file not found: " + new File(folder, "missing.png").getAbsolutePath(),
				lError.getMessage());
	}

	@Test
	void markdown() throws Exception {
		String lMd = read(write("markdown", "Example.md"));
		assertTrue(lMd.startsWith("Lanreren Report\n"));
		assertTrue(lMd.contains("Management rate: 75.0%"));
		assertTrue(lMd.contains("Coverage rate: 50.0%"));
		assertTrue(Pattern.compile("\\|\\s*\\*\\*TOTAL\\*\\*\\s*\\|\\s*\\*\\*4\\*\\*\\s*\\|").matcher(lMd).find());
		assertTrue(Pattern.compile("\\|\\s*SPE\\s*\\|\\s*spec\\.docx\\s*\\|\\s*4\\s*\\|\\s*" + specCrc + "\\s*\\|")
				.matcher(lMd).find());
		assertTrue(Pattern.compile("\\|\\s*Wording\\s*\\|\\s*1\\s*\\|\\s*Vague word\\s*\\|").matcher(lMd).find());
		// sections in status order, each with its requirements
		assertInOrder(lMd, "\nRequirements\n====", "\nCovered\n---", "[`REQ-1`](#user-content-req-1-login)",
				"### REQ-1 Login", "| design.docx |", "\nUncovered\n---", "### REQ-2 Logout", "\nDeleted\n---",
				"### REQ-4 Guest access", "\nMissing attribute\n---", "### REQ-3 Password check", "\"fast\" is vague");
	}

	@Test
	void xml() throws Exception {
		Document lXml = parse(write("xml", "Example.xml"));
		assertEquals(List.of("spec.docx", "design.docx"), elements(lXml, "path").stream().map(Element::getTextContent).toList());
		assertEquals(List.of(Long.toString(specCrc), "-"), elements(lXml, "CRC32").stream().map(Element::getTextContent).toList());
		assertEquals(List.of("4", "0"), elements(lXml, "lengthBytes").stream().map(Element::getTextContent).toList());
		assertEquals("75.0%", elements(lXml, "management_rate").get(0).getTextContent());
		assertEquals("50.0%", elements(lXml, "coverage_rate").get(0).getTextContent());
		// by status, then by ID
		List<Element> lReqs = elements(lXml, "requirement");
		assertEquals(List.of("REQ-1 Covered 2", "REQ-2 Uncovered 1", "REQ-4 Deleted 1", "REQ-3 Missing attribute E5F6"),
				lReqs.stream().map(e -> e.getAttribute("ID") + " " + e.getAttribute("status") + " " + e.getAttribute("version"))
						.toList());
		assertEquals("The user shall log in with a password.", lReqs.get(0).getElementsByTagName("texte").item(0).getTextContent());
		Element lCoverage = (Element) lReqs.get(0).getElementsByTagName("position").item(1);
		assertEquals("coverage design.docx p.2 REQ-3", lCoverage.getAttribute("type") + " " + lCoverage.getAttribute("path")
				+ " " + lCoverage.getAttribute("inside") + " " + lCoverage.getAttribute("inreq"));
		Element lError = elements(lXml, "error").get(0);
		assertEquals("Wording \"fast\" is vague", lError.getAttribute("origin") + " " + lError.getAttribute("message"));
	}

	@Test
	void eclipseTemplates() throws Exception {
		List<Element> lTemplates = elements(parse(write("eclipse-content-assist", "Example-eclipse-content-assist.xml")),
				"template");
		List<String> lNames = List.of("[cov:] @tested:", "[cov:REQ-1] v2", "[cov:REQ-2] v1", "[cov:REQ-3] vE5F6",
				"[cov:REQ-4] v1");
		assertEquals(2 * lNames.size(), lTemplates.size());
		for (int i = 0; i < lTemplates.size(); i++) {
			Element lTemplate = lTemplates.get(i);
			assertEquals(lNames.get(i / 2), lTemplate.getAttribute("name"));
			assertEquals(i % 2 == 0 ? "org.eclipse.cdt.ui.text.templates.comment" : "java", lTemplate.getAttribute("context"));
		}
		assertEquals("[cov:${cursor}] @tested:", lTemplates.get(0).getTextContent());
		assertEquals("Coverage link to a requirement", lTemplates.get(0).getAttribute("description"));
		assertEquals("[cov:REQ-1] v2", lTemplates.get(2).getTextContent());
		assertEquals("Login The user shall log in with a password.", lTemplates.get(2).getAttribute("description"));
	}

	@Test
	void javaEnumCompiles() throws Exception {
		File lSource = write("java-enum", "Example.java");
		File lClasses = new File(folder, "classes");
		StringWriter lErrors = new StringWriter();
		int lExit = ToolProvider.findFirst("javac").orElseThrow().run(new PrintWriter(lErrors), new PrintWriter(lErrors),
				"-d", lClasses.getPath(), lSource.getPath());
		assertEquals(0, lExit, lErrors.toString());
		try (URLClassLoader lLoader = new URLClassLoader(new URL[] { lClasses.toURI().toURL() })) {
			Class<?> lEnum = lLoader.loadClass("requirements.Example");
			assertEquals(List.of("TBD", "REQ_1", "REQ_2", "REQ_3", "REQ_4"),
					Arrays.stream(lEnum.getEnumConstants()).map(c -> ((Enum<?>) c).name()).toList());
			// the placeholder and deleted requirements are deprecated
			for (String lName : List.of("TBD", "REQ_1", "REQ_2", "REQ_3", "REQ_4")) {
				assertEquals(lName.equals("TBD") || lName.equals("REQ_4"),
						lEnum.getField(lName).isAnnotationPresent(Deprecated.class), lName);
			}
			// the version, or the footprint when there is none
			Object lReq3 = lEnum.getField("REQ_3").get(null);
			assertEquals("E5F6", lEnum.getMethod("getVersionDsl").invoke(lReq3));
		}
	}
}
