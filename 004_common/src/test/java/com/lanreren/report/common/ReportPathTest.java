/*
 * Checks how ReportPath turns the project's output-file setting into the report file. Placeholders
 * are replaced, a bare name or a folder ending in a separator falls back to the project folder or
 * the default name, and an unsaved project writes into the system temporary folder. Characters
 * that are forbidden in file names throw InvalidPathException.
 */
package com.lanreren.report.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanreren.shared.LanrerenProject;
import com.lanreren.shared.PropertyID;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportPathTest {

	@TempDir
	Path dir;

	@Test
	void placeholdersResolveIntoProjectFolder() throws Exception {
		var lProject = new LanrerenProject(dir.resolve("demo.lrr").toFile());
		lProject.set(PropertyID.OUTPUTFILE, "{projectdir}/out/{projectname}_{date}");

		// The second argument is the default name; it does not show in the result because the
		// setting already names the file.
		var lFile = new ReportPath(lProject, "ignored").getReportFile(".html");

		// {projectdir} is the folder holding demo.lrr, {projectname} is "demo", and {date} is
		// LocalDate's ISO text for today; the extension is then appended.
		assertEquals(dir.resolve("out").resolve("demo_" + LocalDate.now() + ".html").toFile(), lFile);
	}

	@Test
	void bareOrEmptyNameFallsBackToProjectFolderAndDefaultName() throws Exception {
		var lProject = new LanrerenProject(dir.resolve("demo.lrr").toFile());
		lProject.set(PropertyID.OUTPUTFILE, "report");
		// A name with no folder is placed beside the project file, with the extension appended.
		assertEquals(dir.resolve("report.md").toFile(), new ReportPath(lProject, "x").getReportFile(".md"));

		lProject.set(PropertyID.OUTPUTFILE, "");
		// An empty setting uses the default name, whose placeholders are replaced as well, giving
		// demo-matrix.md.
		assertEquals(dir.resolve("demo-matrix.md").toFile(),
				new ReportPath(lProject, "{projectname}-matrix").getReportFile(".md"));

		// a folder ending in a separator keeps the default name
		lProject.set(PropertyID.OUTPUTFILE, "{projectdir}/out/");
		assertEquals(dir.resolve("out").resolve("demo-matrix.md").toFile(),
				new ReportPath(lProject, "{projectname}-matrix").getReportFile(".md"));
	}

	@Test
	void unsavedProjectUsesTranslatedNameInTempFolder() throws Exception {
		var lProject = new LanrerenProject(null);
		// The file name comes from the project's translation, so the expected file depends on this
		// text.
		assertEquals("Unsaved", lProject.translate("common.UNSAVED"));
		// The expected folder is the absolute, normalized temporary path, which is the form the
		// result is compared in.
		var lTemp = Paths.get(System.getProperty("java.io.tmpdir")).toAbsolutePath().normalize();

		assertEquals(new File(lTemp.toFile(), "Unsaved.xlsx"), new ReportPath(lProject, "x").getReportFile(".xlsx"));
	}

	@Test
	void forbiddenCharacterInNameThrows() {
		for (var lName : new String[] { "a:b", "a*b", "a?b", "a|b", "a<b" }) {
			// Colon, star, question mark, pipe and less-than each throw InvalidPathException.
			assertThrows(InvalidPathException.class, () -> new ReportPath("out", lName, "default"), lName);
		}
		// A double quote in the default name throws even when the other parts are null, and the
		// two-argument constructor checks its path as well.
		assertThrows(InvalidPathException.class, () -> new ReportPath(null, null, "bad\"name"));
		assertThrows(InvalidPathException.class, () -> new ReportPath("out/re?port", "default"));
	}
}
