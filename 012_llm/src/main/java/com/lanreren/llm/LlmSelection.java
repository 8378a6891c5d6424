/*
 * Lists AI effort levels and tells, from a level or its name, whether requirements get grouped
 * semantically; only NONE turns grouping off.
 */
package com.lanreren.llm;

/**
 * AI effort levels; every level above NONE groups requirements semantically.
 */
public enum LlmSelection {
	/** No AI. */
	NONE,
	/** Semantic grouping with a small model. */
	LOW,
	/** Semantic grouping with a medium model. */
	MEDIUM,
	/** Semantic grouping with a large model. */
	HIGH;

	/** @return true when requirements are grouped semantically. */
	public boolean isSemanticEnabled() {
		return this != NONE;
	}

	/**
	 * @param pEffort The name of a level.
	 * @return true when that level groups requirements semantically.
	 */
	public static boolean isSemanticEnabled(String pEffort) {
		// valueOf needs the exact constant name: "low" or an unknown name throws
		// IllegalArgumentException, and null throws NullPointerException.
		return valueOf(pEffort).isSemanticEnabled();
	}
}
