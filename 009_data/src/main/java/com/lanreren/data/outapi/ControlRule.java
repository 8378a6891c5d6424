/*
 * Immutable description of a check rule: the error it detects, its category and how to fix it;
 * ControlError instances refer to it. Equality is by identity, since equals is not overridden.
 */
package com.lanreren.data.outapi;

import org.jspecify.annotations.NullMarked;

/**
 * A check rule applied to the requirements.
 */
@NullMarked
public final class ControlRule {
	private final String error;
	private final String category;
	private final String workaround;

	/**
	 * Constructor.
	 *
	 * @param pError The description of the error the rule detects.
	 * @param pCategory The category (origin) of the rule.
	 * @param pWorkaround How to fix the error.
	 */
	public ControlRule(String pError, String pCategory, String pWorkaround) {
		error = pError;
		category = pCategory;
		workaround = pWorkaround;
	}

	/** @return The description of the error the rule detects. */
	public String getError() {
		return error;
	}

	/** @return The category (origin) of the rule. */
	public String getCategory() {
		return category;
	}

	/** @return How to fix the error. */
	public String getWorkaround() {
		return workaround;
	}
}
