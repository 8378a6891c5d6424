/*
 * Renders a requirement to Markdown through ReqRenderer and ReqRendererFormatMarkdown, and checks
 * that the sections come out in a fixed order with their values. The order is title, text,
 * attributes, statements, coverage links, reference links and checking errors. The output is
 * normalised so table padding does not matter, and expected lines are matched in sequence,
 * skipping any lines in between. The second test checks the placeholders shown for a requirement
 * with no version, language, tags, positions, links or errors.
 */
package com.lanreren.report.plug.markdown;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanreren.data.outapi.COVERAGETYPE;
import com.lanreren.data.outapi.ControlError;
import com.lanreren.data.outapi.ControlRule;
import com.lanreren.data.outapi.Coverage;
import com.lanreren.data.outapi.REQSTATUS;
import com.lanreren.data.outapi.Rate;
import com.lanreren.data.outapi.Requirement;
import com.lanreren.data.outapi.RequirementComputed;
import com.lanreren.data.outapi.RequirementGroup;
import com.lanreren.reader.common.api.DocSliceStoreBuilder;
import com.lanreren.reader.common.api.Position;
import com.lanreren.report.common.ReqRenderer;
import com.lanreren.shared.LanrerenProject;
import com.lanreren.shared.PropertyID;
import com.lanreren.shared.RequirementAttribute;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

class ReqRendererTest {
	/**
	 * A custom attribute passed to every render, so its value shows as an extra row in the
	 * attributes table.
	 */
	private static final RequirementAttribute OWNER =
			new RequirementAttribute("Owner", "Who owns it", "@owner", RequirementAttribute.Type.CELL_TEXT);

	/**
	 * All requirements share the same text, slice and full rates; only the id, title, version and
	 * computed data vary.
	 */
	private static Requirement requirement(String pId, String pTitle, String pVersion, RequirementComputed pComputed) {
		return new Requirement(pId, pTitle, "The system shall start.",
				DocSliceStoreBuilder.create().addText("The system shall start.").toSlice(), pVersion, null, false,
				pComputed, new Rate(100), new Rate(100));
	}

	/** Renders, then trims every line and collapses the table padding. */
	private static String render(LanrerenProject pProject, Requirement pReq) {
		var lOut = new StringBuilder();
		new ReqRenderer().convert(pProject, List.of(OWNER), List.of(), pReq, new ReqRendererFormatMarkdown(lOut));
		// Runs of spaces collapse to one and each line loses its leading and trailing space, so a
		// padded cell such as "|  Status  |" compares as "| Status |".
		return lOut.toString().replaceAll(" +", " ").replaceAll("(?m)^ | $", "");
	}

	/** Each expected line is found after the previous one. */
	private static void assertLinesInOrder(String pText, String... pLines) {
		// Each expected line is searched for only after the previous match, so a repeated line
		// such as "_None_" must appear once for each time it is expected.
		var lLines = List.of(pText.split("\n"));
		int lFrom = 0;
		for (var lLine : pLines) {
			int lIndex = lLines.subList(lFrom, lLines.size()).indexOf(lLine);
			assertTrue(lIndex >= 0, "missing after line " + lFrom + ": " + lLine + "\n" + pText);
			// lIndex is relative to the sublist, so it is added to the current start to move past
			// the match.
			lFrom += lIndex + 1;
		}
	}

	@Test
	void sectionsAppearInOrderWithValues() {
		// The group number 4 does not appear in the expected lines; only the name Startup does.
		var lComputed = new RequirementComputed(REQSTATUS.COVERED, "a1b2", "en", new RequirementGroup(4, "Startup"), 1);
		lComputed.addError(new ControlError(new ControlRule("Missing verb", "Grammar", "Add a verb"), "No verb found",
				ControlError.RequirementPart.TEXT, 0, 3));
		// Version 3 with footprint a1b2 gives the row "3 / a1b2".
		var lReq = requirement("REQ_1", "Start", "3", lComputed);
		lReq.addTag("Owner", "Alice");
		lReq.addStatement(new Position(new File("spec.docx"), null, "p.1"));
		// The child is shown only by its id, in the coverage row and in the Child(s) list.
		var lChild = requirement("REQ_2", "", null, new RequirementComputed(REQSTATUS.UNCOVERED, "c3", null, null, 2));
		// The coverage has a link, so its position becomes a Markdown link to it, while the
		// statement's null link gives an empty link target.
		lReq.addCoverage(new Coverage(new Position(new File("design.docx"), "file:///design.docx", "p.7"), COVERAGETYPE.FULL, "Full",
				"2", lChild));
		var lProject = new LanrerenProject(null);
		lProject.set(PropertyID.OPTION_AI_EFFORT, "LOW");

		// Underscores in ids are escaped in the heading and in link text but not in table cells,
		// and the child anchor uses the lower-cased id. The error row shows the rule category and
		// the error message.
		assertLinesInOrder(render(lProject, lReq),
				"### REQ\\_1 Start",
				"**Text**", "```", "The system shall start.", "```",
				"**ATTRIBUTES**", "| Item | Value |",
				"| Status | COVERED |", "| Version / Footprint | 3 / a1b2 |", "| Language | en |", "| Leaf | No |",
				"| Group | Startup |", "| Owner | Alice |",
				"**STATEMENT(S)**", "| File | Position |", "| spec.docx | [p.1]() |",
				"**COVERAGE LINKS**", "| File | Position | Status | Version | Child |",
				"| design.docx | [p.7](file:///design.docx) | Full | 2 | REQ_2 |",
				"**REFERENCE LINKS**", "* Reference Links: _None_", "* Neighbour(s): _None_",
				"* Child(s): [REQ\\_2](#user-content-req_2)",
				"**CHECKING ERROR(S)**", "| Origin | Message |", "| Grammar | No verb found |");
	}

	@Test
	void emptySectionsShowNone() {
		var lReq = requirement("REQ_3", "", null, new RequirementComputed(REQSTATUS.UNCOVERED, "c3", null, null, 2));

		var lText = render(new LanrerenProject(null), lReq);

		// With a null version the row reads None even though the footprint c3 is set, and the
		// missing Owner tag shows as "-".
		assertLinesInOrder(lText, "### REQ\\_3",
				"| Status | UNCOVERED |", "| Version / Footprint | None |", "| Language | None |", "| Owner | - |",
				"**STATEMENT(S)**", "_None_", "**COVERAGE LINKS**", "_None_",
				"**REFERENCE LINKS**", "* Reference Links: _None_", "* Neighbour(s): _None_", "* Child(s): _None_",
				"**CHECKING ERROR(S)**", "_None_");
		// Without a group, the Group row is left out instead of showing None.
		assertFalse(lText.contains("| Group |"), lText);
	}
}
