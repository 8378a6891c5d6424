/*
 * Checks HelperControl.formatControlSummary. It groups all control errors of a list of
 * requirements by error text, counts them, and reports one line per distinct text through a
 * callback, most frequent first. It returns the number of lines reported. The helper attaches one
 * error per rule it is given, so a rule passed twice counts twice.
 */
package com.lanreren.report.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanreren.data.outapi.ControlError;
import com.lanreren.data.outapi.ControlRule;
import com.lanreren.data.outapi.REQSTATUS;
import com.lanreren.data.outapi.Rate;
import com.lanreren.data.outapi.Requirement;
import com.lanreren.data.outapi.RequirementComputed;
import com.lanreren.reader.common.api.DocSliceStoreBuilder;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class HelperControlTest {

	/**
	 * Builds an uncovered requirement with one error per given rule, in order; with no rules it
	 * carries no errors.
	 */
	private static Requirement requirement(String pId, ControlRule... pErrors) {
		var lComputed = new RequirementComputed(REQSTATUS.UNCOVERED, "fp", null, null, 1);
		for (var lRule : pErrors) {
			lComputed.addError(new ControlError(lRule, "message", ControlError.RequirementPart.TEXT, 0, 1));
		}
		return new Requirement(pId, "", "text", DocSliceStoreBuilder.create().addText("text").toSlice(), null, null,
				true, lComputed, new Rate(100), new Rate(100));
	}

	@Test
	void summaryCountsPerErrorMostFrequentFirst() {
		var lVerb = new ControlRule("Missing verb", "Grammar", "Add a verb");
		// same error text as lVerb: counted with it, the first rule seen gives category and workaround
		var lVerbAgain = new ControlRule("Missing verb", "Other", "Other workaround");
		var lLong = new ControlRule("Too long", "Style", "Split it");
		var lVague = new ControlRule("Vague word", "Style", "Be precise");
		// Missing verb occurs in R1, R3 and R4 for a count of 3, Vague word twice in R3 for 2, and
		// Too long once in R1 for 1.
		var lRequirements = List.of(requirement("R1", lLong, lVerb), requirement("R2"),
				requirement("R3", lVague, lVerbAgain, lVague), requirement("R4", lVerb));
		var lLines = new ArrayList<String>();

		int lCount = HelperControl.formatControlSummary(lRequirements,
				(pCategory, pCount, pCause, pWorkaround) -> lLines.add(pCategory + "|" + pCount + "|" + pCause + "|"
						+ pWorkaround));

		// The counts 3, 2 and 1 all differ, so the expected order depends on the count alone and
		// not on any tie-break.
		assertEquals(List.of("Grammar|3|Missing verb|Add a verb", "Style|2|Vague word|Be precise",
				"Style|1|Too long|Split it"), lLines);
		assertEquals(3, lCount);
		// A list without errors returns zero and never calls the callback, which the unchanged
		// size of lLines confirms.
		assertEquals(0, HelperControl.formatControlSummary(List.of(requirement("R5")),
				(pCategory, pCount, pCause, pWorkaround) -> lLines.add(pCause)));
		assertEquals(3, lLines.size());
	}
}
