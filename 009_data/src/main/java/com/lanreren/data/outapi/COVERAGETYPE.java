package com.lanreren.data.outapi;

/**
 * How much of a requirement a coverage link covers.
 */
public enum COVERAGETYPE {
	/** The link covers the whole requirement. */
	FULL,
	/** The link covers a fragment of the requirement. */
	FRAGMENT
}
