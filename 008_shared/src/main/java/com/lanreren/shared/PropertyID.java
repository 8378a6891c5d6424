/*
 * Lists the project settings with their string defaults, which PropertyContainer loads into every
 * new container. The constant name is the storage key, and LanrerenProject.getEnum looks settings
 * up by that name. Renaming a constant therefore changes the key under which its value is stored
 * and found.
 */
package com.lanreren.shared;

import org.jspecify.annotations.NullMarked;

/**
 * Project settings with their defaults; each is stored under its name.
 */
@NullMarked
public enum PropertyID {
	/** Report table format: TAB, RC or GRID. */
	OPTION_REPORT_TABLE_FORMAT("TAB"),
	/** Report file path; may hold {projectdir}, {projectname}, {date}, {time} and {temp}. */
	OUTPUTFILE("{projectdir}/{projectname}"),
	/** AI effort level (a LlmSelection name). */
	OPTION_AI_EFFORT("NONE"),
	/** HTML report logo; empty for the default logo. */
	REPORT_LOGO_FILE_PATH(""),
	/** HTML report title; empty for the default title. */
	REPORT_TITLE(""),
	/** The version that coverage links must cover. */
	VERSION_COVER("1"),
	/** The cover patterns are regular expressions. */
	OPTION_ADVREGEXP("false"),
	/** Text before the requirement ID in a coverage link. */
	BEGIN_COVER("[cov:"),
	/** Text after the requirement ID in a coverage link. */
	END_COVER("]"),
	/** Text before the version in a coverage link. */
	VERSION_COV_PREFIX("v"),
	/** Text after the version in a coverage link. */
	VERSION_COV_SUFFIX(""),
	/** Excel reports hold hyperlinks (macro-enabled workbooks). */
	OPTION_REPORT_EXCEL_HYPERLINKS("false"),
	/** Excel reports list requirements sorted by ID. */
	OPTION_REPORT_EXCEL_ID_SORT("true"),
	/** RGB colour of the correct status. */
	REPORT_PIE_COLOR_STATUS_CORRECT("3381555"),
	/** Reports show requirement titles. */
	OPTION_REQTITLE("true"),
	/** The multi-level matrix shows requirements without statement errors. */
	OPTION_MULTILEVEL_SHOW_NO_STAT_ERROR("false"),
	/** The coverage matrix shows all columns. */
	OPTION_EXTENDED_COVERAGE_MATRIX("false");

	/**
	 * Kept as text for every setting, booleans and numbers included; readers convert it when they
	 * read it.
	 */
	private final String defaultValue;

	PropertyID(String pDefaultValue) {
		defaultValue = pDefaultValue;
	}

	/** @return The key under which the value is stored. */
	public String getStorageKey() {
		// Uses the enum name, so BEGIN_COVER is stored under "BEGIN_COVER". Reordering constants
		// has no effect on keys.
		return name();
	}

	/** @return The key under which the value is stored (same as {@link #getStorageKey()}). */
	public String getProperty() {
		return getStorageKey();
	}

	/** @return The value of a new project. */
	public String getDefault() {
		return defaultValue;
	}
}
