/*
 * Lists requirement statuses, each with a title, an error flag and an RGB display colour.
 * Declaration order is display order, with non-error statuses before errors, and list and of rely
 * on that order.
 */
package com.lanreren.data.outapi;

import java.util.List;

import org.jspecify.annotations.NullMarked;

/**
 * Status of a requirement after the analysis, in display order: the non-error statuses first.
 */
@NullMarked
public enum REQSTATUS {
	/** Covered by at least one coverage link. */
	COVERED("Covered", false, 0x2E7D32),
	/** Not covered, without being an error. */
	UNCOVERED("Uncovered", false, 0xF9A825),
	/** Deleted from the documents. */
	DELETED("Deleted", false, 0x9E9E9E),
	/** Not covered although it must be. */
	NO_COVERAGE_ERROR("Missing coverage", true, 0xC62828),
	/** Deleted but still covered. */
	DELETED_COVERED_ERROR("Deleted but covered", true, 0x6A1B9A),
	/** Stated more than once. */
	SEVERAL_STAT_ERROR("Several statements", true, 0xAD1457),
	/** Covered or referenced but never stated. */
	NO_STATEMENT_ERROR("No statement", true, 0xEF6C00),
	/** A mandatory attribute is missing. */
	MISSING_ATTRIBUTE_ERROR("Missing attribute", true, 0x4E342E);

	/**
	 * values() returns a new array on each call, so the immutable list is built once and shared.
	 */
	private static final List<REQSTATUS> LIST = List.of(values());

	private final String title;
	private final boolean error;
	private final int color;

	REQSTATUS(String pTitle, boolean pError, int pColor) {
		title = pTitle;
		error = pError;
		color = pColor;
	}

	/** @return All statuses in display order, which is the ordinal order. */
	public static List<REQSTATUS> list() {
		return LIST;
	}

	/**
	 * @param pOrdinal The ordinal.
	 * @return The status with that ordinal.
	 */
	public static REQSTATUS of(int pOrdinal) {
		// Maps an ordinal back to its status: of(3) is NO_COVERAGE_ERROR. An ordinal outside 0 to
		// 7 throws IndexOutOfBoundsException, and inserting a constant shifts every later ordinal.
		return LIST.get(pOrdinal);
	}

	/** @return The English title. */
	public String title() {
		return title;
	}

	/** @return True for an error status. */
	public boolean isError() {
		return error;
	}

	/** @return The display colour as RGB (0xRRGGBB). */
	public int color() {
		// A plain int rather than java.awt.Color; COVERED gives 0x2E7D32.
		return color;
	}
}
