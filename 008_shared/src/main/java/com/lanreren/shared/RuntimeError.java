/*
 * Gives each user-facing error a code and an English message pattern; format puts the code in
 * front of the filled-in pattern.
 */
package com.lanreren.shared;

import java.text.MessageFormat;

import org.jspecify.annotations.NullMarked;

/**
 * Coded errors shown to the user; {n} in a message is replaced by the n-th argument.
 */
@NullMarked
public enum RuntimeError {
	/** The configured report logo is missing. */
	E06("Report logo file not found: {0}"),
	/** An existing report has no ID column. */
	E34("File {0} has no column header \"{1}\"."),
	/** An existing report is not a verification report. */
	E35("The file is not a verification report."),
	/** Too many requirements for a spreadsheet. */
	E40("More than 40000 requirements: too many for a spreadsheet report.");

	private final String message;

	RuntimeError(String pMessage) {
		message = pMessage;
	}

	/**
	 * @param pArgs The values of the message's placeholders.
	 * @return The coded message, e.g. "E06: Report logo file not found: logo.png".
	 */
	public String format(String... pArgs) {
		// Each call parses the pattern anew with MessageFormat. E34.format("r.xlsx", "ID") gives
		// "E34: File r.xlsx has no column header "ID"." A missing argument leaves {n} in the text.
		// An apostrophe in a new message must be doubled to appear.
		return name() + ": " + new MessageFormat(message).format(pArgs);
	}
}
