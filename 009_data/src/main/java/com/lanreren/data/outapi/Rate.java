/*
 * Wraps a percentage as a float and formats it for reports, with the NOT_A_RATE instance marking
 * an empty measure.
 */
package com.lanreren.data.outapi;

import java.util.Locale;

import org.jspecify.annotations.NullMarked;

/**
 * A percentage computed by the analysis, or {@link #NOT_A_RATE} when there is nothing to measure.
 */
@NullMarked
public final class Rate {
	/** The rate of an empty measure; its text is "N/A". */
	public static final Rate NOT_A_RATE = new Rate(Float.NaN);

	private final float percent;

	/**
	 * Constructor.
	 *
	 * @param pPercent The percentage, 0 to 100.
	 */
	public Rate(float pPercent) {
		percent = pPercent;
	}

	/**
	 * @param pDecimals The number of decimals.
	 * @return The percentage, e.g. "75.0%" for one decimal, or "N/A" for {@link #NOT_A_RATE}.
	 */
	public String toText(int pDecimals) {
		// An identity test, so only the NOT_A_RATE instance prints "N/A"; another Rate holding NaN
		// prints "NaN%".
		if (this == NOT_A_RATE) {
			return "N/A";
		}
		// Locale.ROOT keeps a dot as the decimal separator, and %% is a literal percent sign. 75
		// with one decimal gives "75.0%"; with zero decimals it gives "75%".
		return String.format(Locale.ROOT, "%." + pDecimals + "f%%", percent);
	}

	/** @return The percentage, 0 to 100 (NaN for {@link #NOT_A_RATE}). */
	public float toFloat() {
		return percent;
	}
}
