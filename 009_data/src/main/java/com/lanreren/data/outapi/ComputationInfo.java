/*
 * Bundles the two overall rates with the requirements of an Output so reports can read totals. It
 * keeps a view, not a copy, so counts follow requirements added after construction.
 */
package com.lanreren.data.outapi;

import java.util.Collection;

import org.jspecify.annotations.NullMarked;

/**
 * Figures about a whole analysis: its rates and requirement counts.
 */
@NullMarked
public final class ComputationInfo {
	private final Collection<Requirement> requirements;
	private final Rate managementRate;
	private final Rate coverageRate;

	/**
	 * Constructor.
	 *
	 * @param pRequirements The requirements of the output (a live view).
	 * @param pManagementRate The management rate.
	 * @param pCoverageRate The coverage rate.
	 */
	ComputationInfo(Collection<Requirement> pRequirements, Rate pManagementRate, Rate pCoverageRate) {
		requirements = pRequirements;
		managementRate = pManagementRate;
		coverageRate = pCoverageRate;
	}

	/** @return The management rate. */
	public Rate getManagementRate() {
		return managementRate;
	}

	/** @return The coverage rate. */
	public Rate getCoverageRate() {
		return coverageRate;
	}

	/** @return The number of requirements. */
	public int getRequirementCount() {
		// Size of the Output's map view, so it equals the number of distinct IDs.
		return requirements.size();
	}

	/**
	 * @param pStatus The status.
	 * @return The number of requirements with that status.
	 */
	public int getRequirementCount(REQSTATUS pStatus) {
		// Walks all requirements on every call. A report that counts each of the eight statuses
		// walks the whole collection eight times.
		return (int) requirements.stream().filter(r -> r.getErrorStatus() == pStatus).count();
	}
}
