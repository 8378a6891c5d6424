/*
 * Wraps an int that lambdas can read and increase.
 */
package com.lanreren.util.helpers;

import org.jspecify.annotations.NullMarked;

/**
 * A counter a lambda can advance, since a lambda cannot assign a local variable. Starts at 0.
 */
@NullMarked
public final class LambdaCounter {
	private int value;

	/**
	 * @return The current value.
	 */
	public int value() {
		return value;
	}

	/**
	 * Adds one.
	 *
	 * @return The new value.
	 */
	public int inc() {
		// Pre-increment, so the first call returns 1.
		return ++value;
	}
}
