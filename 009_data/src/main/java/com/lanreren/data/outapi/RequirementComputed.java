/*
 * Holds what the analysis derived for one requirement: status, text footprint, optional language
 * and semantic group, and coverage-tree level. It also keeps lists of check errors, missing
 * mandatory attributes and semantic neighbours. Scalars are fixed at construction and the lists
 * grow through the add methods. Getters return unmodifiable views, and Requirement delegates its
 * status and footprint lookups here.
 */
package com.lanreren.data.outapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

/**
 * The analysis results of one requirement.
 */
@NullMarked
public final class RequirementComputed {
	private final REQSTATUS errorStatus;
	private final String footPrint;
	private final @Nullable String languageStr;
	private final @Nullable RequirementGroup group;
	private final int level;
	private final List<ControlError> errors = new ArrayList<>();
	private final List<String> missingAttributes = new ArrayList<>();
	/**
	 * Order matters: neighbours are returned in the order added, which the analysis makes closest
	 * first.
	 */
	private final List<Requirement> neighbours = new ArrayList<>();

	/**
	 * Constructor.
	 *
	 * @param pErrorStatus The status.
	 * @param pFootPrint The footprint of the requirement text.
	 * @param pLanguageStr The language of the text, or null.
	 * @param pGroup The semantic group, or null.
	 * @param pLevel The level in the coverage tree (1 for a root, below 1 outside any tree).
	 */
	public RequirementComputed(REQSTATUS pErrorStatus, String pFootPrint, @Nullable String pLanguageStr,
			@Nullable RequirementGroup pGroup, int pLevel) {
		errorStatus = pErrorStatus;
		footPrint = pFootPrint;
		languageStr = pLanguageStr;
		group = pGroup;
		level = pLevel;
	}

	/**
	 * @param pError A check error.
	 */
	public void addError(ControlError pError) {
		// Kept in insertion order, with no duplicate check.
		errors.add(pError);
	}

	/**
	 * @param pName The name of a missing mandatory attribute.
	 */
	public void addMissingAttribute(String pName) {
		// No duplicate check: a name added twice is listed twice.
		missingAttributes.add(pName);
	}

	/**
	 * @param pRequirement A semantic neighbour, closest first.
	 */
	public void addNeighbour(Requirement pRequirement) {
		neighbours.add(pRequirement);
	}

	/** @return The check errors. */
	public List<ControlError> getErrors() {
		return Collections.unmodifiableList(errors);
	}

	/** @return The names of the missing mandatory attributes. */
	public List<String> getMissingAttributes() {
		return Collections.unmodifiableList(missingAttributes);
	}

	/** @return The footprint of the requirement text. */
	public String getFootPrint() {
		return footPrint;
	}

	/** @return The language of the text, or null. */
	public @Nullable String getLanguageStr() {
		return languageStr;
	}

	/** @return The semantic group, or null. */
	public @Nullable RequirementGroup getGroup() {
		return group;
	}

	/**
	 * The analysis stores the neighbours already selected, so the arguments do not filter them.
	 *
	 * @param pMaxCount The maximum count the callers ask for.
	 * @param pMinSimilarity The minimum similarity the callers ask for.
	 * @return The semantic neighbours, closest first.
	 */
	public List<Requirement> getNeighbours(int pMaxCount, double pMinSimilarity) {
		// Both arguments are ignored: getNeighbours(3, 0.8) with five stored neighbours returns
		// all five.
		return Collections.unmodifiableList(neighbours);
	}

	/** @return The level in the coverage tree (1 for a root, below 1 outside any tree). */
	public int getLevel() {
		return level;
	}

	/** @return The status. */
	public REQSTATUS getErrorStatus() {
		return errorStatus;
	}
}
