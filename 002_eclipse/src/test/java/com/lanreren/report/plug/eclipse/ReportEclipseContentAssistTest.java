/*
 * Checks that the Eclipse content-assist cover template turns a project's advanced cover regular
 * expressions into the literal text a user would type. It then appends the requirement's footprint
 * after "v".
 */
package com.lanreren.report.plug.eclipse;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanreren.data.outapi.REQSTATUS;
import com.lanreren.data.outapi.Rate;
import com.lanreren.data.outapi.Requirement;
import com.lanreren.data.outapi.RequirementComputed;
import com.lanreren.reader.common.api.DocSliceStoreBuilder;
import com.lanreren.shared.LanrerenProject;
import com.lanreren.shared.PropertyID;

import java.util.List;

import org.junit.jupiter.api.Test;

class ReportEclipseContentAssistTest {

	@Test
	void advancedCoverPatternsBecomeTheTextUsersType() {
		// The project has no file; the cover properties set next are what the template is built
		// from.
		var lProject = new LanrerenProject(null);
		lProject.set(PropertyID.OPTION_ADVREGEXP, "true");
		// The expected text shows what the template keeps of these patterns: the anchor, optional
		// whitespace and escapes are dropped, the (cov|COV) group becomes its first branch "cov",
		// and the end pattern becomes a plain "]".
		lProject.set(PropertyID.BEGIN_COVER, "^\\s*\\[(cov|COV):");
		lProject.set(PropertyID.END_COVER, "\\]");
		// The version argument is null and the footprint given to RequirementComputed is F00D,
		// which is the text expected after "v".
		var lReq = new Requirement("REQ-1", "", "Text", DocSliceStoreBuilder.create().addText("Text").toSlice(), null,
				null, true, new RequirementComputed(REQSTATUS.UNCOVERED, "F00D", null, null, 1), new Rate(0), new Rate(0));
		// without a version the footprint stands in for it
		assertEquals("[cov:REQ-1] vF00D",
				ReportEclipseContentAssist.getCoverageEclipseTemplate(lProject, null, lReq, false, List.of()));
	}
}
