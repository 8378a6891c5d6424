/*
 * Immutable record of one rule violation: the ControlRule that found it, its message, and where it
 * lies. The location is a character range in either the requirement text or its title, and
 * getErroneousPart says which of the two the offsets refer to.
 */
package com.lanreren.data.outapi;

import org.jspecify.annotations.NullMarked;

/**
 * One check error found in a requirement.
 */
@NullMarked
public final class ControlError {

	/**
	 * The part of the requirement that holds the error.
	 */
	public enum RequirementPart {
		/** The requirement text. */
		TEXT,
		/** The requirement title. */
		TITLE
	}

	private final ControlRule rule;
	private final String message;
	private final RequirementPart erroneousPart;
	/**
	 * Offsets index the unformatted string, start inclusive and end exclusive: start 4 and end 9
	 * mark the five characters at indexes 4 to 8. The constructor checks neither their order nor
	 * their bounds.
	 */
	private final int erroneousPartStart;
	private final int erroneousPartEnd;

	/**
	 * Constructor.
	 *
	 * @param pRule The rule that found the error.
	 * @param pMessage The message.
	 * @param pErroneousPart The part that holds the error.
	 * @param pErroneousPartStart The start of the error in the unformatted part.
	 * @param pErroneousPartEnd The end (exclusive) of the error in the unformatted part.
	 */
	public ControlError(ControlRule pRule, String pMessage, RequirementPart pErroneousPart, int pErroneousPartStart,
			int pErroneousPartEnd) {
		rule = pRule;
		message = pMessage;
		erroneousPart = pErroneousPart;
		erroneousPartStart = pErroneousPartStart;
		erroneousPartEnd = pErroneousPartEnd;
	}

	/** @return The rule that found the error. */
	public ControlRule getRule() {
		return rule;
	}

	/** @return The message. */
	public String getMessage() {
		return message;
	}

	/** @return The part that holds the error. */
	public RequirementPart getErroneousPart() {
		return erroneousPart;
	}

	/** @return The start of the error in the unformatted part. */
	public int getErroneousPartStart() {
		return erroneousPartStart;
	}

	/** @return The end (exclusive) of the error in the unformatted part. */
	public int getErroneousPartEnd() {
		return erroneousPartEnd;
	}
}
