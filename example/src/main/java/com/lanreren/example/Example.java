package com.lanreren.example;

import com.lanreren.data.inapi.ReqFile;
import com.lanreren.data.outapi.COVERAGETYPE;
import com.lanreren.data.outapi.ControlError;
import com.lanreren.data.outapi.ControlRule;
import com.lanreren.data.outapi.Coverage;
import com.lanreren.data.outapi.Output;
import com.lanreren.data.outapi.REQSTATUS;
import com.lanreren.data.outapi.Rate;
import com.lanreren.data.outapi.Requirement;
import com.lanreren.data.outapi.RequirementComputed;
import com.lanreren.reader.common.api.DocSliceStoreBuilder;
import com.lanreren.reader.common.api.Position;
import com.lanreren.report.common.ReportContext;
import com.lanreren.report.common.ReportFactory;
import com.lanreren.shared.ApplicationInfo;
import com.lanreren.shared.LanrerenProject;
import com.lanreren.shared.PropertyID;
import com.lanreren.shared.RequirementAttribute;

import java.io.File;
import java.util.List;

/**
 * Does the application's part: makes a project, a context and an analysis result, then writes the reports that the
 * command line names.
 * <p>
 * Arguments: an output folder, then report command-line options; {@code rsxlsupdate} is followed by an existing
 * verification workbook.
 * </p>
 */
public final class Example {

	private Example() {
	}

	public static void main(String[] pArgs) throws Exception {
		File lFolder = new File(pArgs[0]).getAbsoluteFile();
		lFolder.mkdirs();
		ReportContext lContext = context(lFolder);
		Output lOutput = output(lFolder);
		ReportFactory lFactory = ReportFactory.instance();
		for (int i = 1; i < pArgs.length; i++) {
			try {
				var lDescriptor = lFactory.getReportDescriptorByCliOption(pArgs[i]);
				var lReport = lDescriptor.usesExistingReport()
						? lFactory.create(lDescriptor.getId(), lContext, new File(pArgs[++i]))
						: lFactory.create(lDescriptor.getId(), lContext);
				lReport.check();
				File lFile = lReport.getReportFile("report");
				lReport.build(lOutput, lFile);
				System.out.println(lFile);
			} catch (Exception e) {
				System.out.println(pArgs[i] + ": " + e.getMessage());
			}
		}
	}

	/**
	 * @param pFolder The output folder, which also holds the project file.
	 * @return A context with one custom statement tag and one custom coverage tag.
	 */
	static ReportContext context(File pFolder) {
		var lProject = new LanrerenProject(new File(pFolder, "example.lrp"));
		lProject.set(PropertyID.OUTPUTFILE, new File(pFolder, "Example").getPath());
		var lApplication = new ApplicationInfo("Lanreren", "1.0.0", "https://www.tracetool.example/", "Example licence");
		var lOwner = new RequirementAttribute("Owner", "Who owns the requirement", "@owner:", RequirementAttribute.Type.CELL_TEXT);
		var lTested = new RequirementAttribute("Tested", "Whether the link is tested", "@tested:", RequirementAttribute.Type.YESNO);
		return new ReportContext(lProject, List.of(lOwner), List.of(lTested), lApplication, "REQ-1", "[cov:REQ-1]", "");
	}

	/**
	 * @param pFolder The folder of the analysed documents.
	 * @return Four requirements: REQ-1 covered by REQ-3, REQ-2 uncovered, REQ-3 with a check error, REQ-4 deleted.
	 */
	static Output output(File pFolder) {
		var lSpec = new ReqFile("SPE", new File(pFolder, "spec.docx"));
		var lDesign = new ReqFile("DES", new File(pFolder, "design.docx"));
		var lOutput = new Output(new Rate(75), new Rate(50));
		lOutput.addFile(lSpec);
		lOutput.addFile(lDesign);

		var lReq1 = requirement("REQ-1", "Login", "The user shall log in with a password.", "2", lSpec, false,
				new RequirementComputed(REQSTATUS.COVERED, "A1B2", "en", null, 1));
		var lReq2 = requirement("REQ-2", "Logout", "The user shall log out.", "1", lSpec, true,
				new RequirementComputed(REQSTATUS.UNCOVERED, "C3D4", "en", null, 1));
		var lComputed3 = new RequirementComputed(REQSTATUS.MISSING_ATTRIBUTE_ERROR, "E5F6", "en", null, 2);
		lComputed3.addMissingAttribute("Owner");
		lComputed3.addError(new ControlError(new ControlRule("Vague word", "Wording", "Replace the vague word."),
				"\"fast\" is vague", ControlError.RequirementPart.TEXT, 21, 25));
		var lReq3 = requirement("REQ-3", "Password check", "The password check is fast.", null, lDesign, true, lComputed3);
		var lReq4 = requirement("REQ-4", "Guest access", "Guests may browse.", "1", lSpec, true,
				new RequirementComputed(REQSTATUS.DELETED, "G7H8", "en", null, 0));

		lReq1.addTag("Owner", "Alice");
		lReq2.addTag("Owner", "Bob");
		lReq1.addLinked(lReq2);
		var lCoverage = new Coverage(new Position(lDesign.toFile(), null, "p.2"), COVERAGETYPE.FULL, "Full", "2", lReq3);
		lCoverage.addTag("Tested", "Yes");
		lReq1.addCoverage(lCoverage);
		for (var lReq : List.of(lReq1, lReq2, lReq3, lReq4)) {
			lOutput.addRequirement(lReq);
		}
		return lOutput;
	}

	private static Requirement requirement(String pID, String pTitle, String pText, String pVersion, ReqFile pFile,
			boolean pLeaf, RequirementComputed pComputed) {
		var lReq = new Requirement(pID, pTitle, pText, DocSliceStoreBuilder.create().addText(pText).toSlice(), pVersion,
				pFile, pLeaf, pComputed, new Rate(pComputed.getErrorStatus() == REQSTATUS.COVERED ? 100 : 0),
				new Rate(pComputed.getErrorStatus() == REQSTATUS.COVERED ? 100 : 0));
		lReq.addStatement(new Position(pFile.toFile(), pFile.toFile().toURI().toString(), "p.1"));
		return lReq;
	}
}
