/*
 * Checks the argument rules of ReportDescriptor's constructor and that its array of
 * existing-report extensions is copied both when stored and when returned.
 */
package com.lanreren.report.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;

import org.junit.jupiter.api.Test;

class ReportDescriptorTest {

	@Test
	void rejectsBlankArguments() throws Exception {
		var lIcon = new URL("file:/x.png");
		// A blank id, a blank CLI option or an empty caption throws IllegalArgumentException,
		// while a null icon URL throws NullPointerException.
		assertThrows(IllegalArgumentException.class, () -> new ReportDescriptor(" ", "-r", "cap", 1, false, lIcon, false));
		assertThrows(IllegalArgumentException.class, () -> new ReportDescriptor("r", "\t", "cap", 1, false, lIcon, false));
		assertThrows(IllegalArgumentException.class, () -> new ReportDescriptor("r", "-r", "", 1, false, lIcon, false));
		assertThrows(NullPointerException.class, () -> new ReportDescriptor("r", "-r", "cap", 1, false, null, false));
		// Each extension must be non-blank and non-null. The cast passes an array holding one null
		// entry rather than a null array, and that is refused too.
		assertThrows(IllegalArgumentException.class,
				() -> new ReportDescriptor("r", "-r", "cap", 1, false, lIcon, false, "xlsx", " "));
		assertThrows(IllegalArgumentException.class,
				() -> new ReportDescriptor("r", "-r", "cap", 1, false, lIcon, false, (String) null));
		// A null CLI option is accepted, unlike a blank one.
		assertDoesNotThrow(() -> new ReportDescriptor("r", null, "cap", 1, false, lIcon, false));
	}

	@Test
	void extensionsAreCopied() throws Exception {
		var lExtensions = new String[] { "xlsx", "xlsm" };
		var lDescriptor = new ReportDescriptor("r", "-r", "cap", 1, false, new URL("file:/x.png"), false, lExtensions);
		// Writing to the caller's array after construction, or to the array returned by the
		// getter, must leave the stored extensions unchanged.
		lExtensions[0] = "changed";
		lDescriptor.getExistingReportExtensions()[1] = "changed";

		assertArrayEquals(new String[] { "xlsx", "xlsm" }, lDescriptor.getExistingReportExtensions());
		// usesExistingReport is true once extensions are given and false when none are.
		assertTrue(lDescriptor.usesExistingReport());
		assertFalse(new ReportDescriptor("r", "-r", "cap", 1, false, new URL("file:/x.png"), false).usesExistingReport());
	}
}
