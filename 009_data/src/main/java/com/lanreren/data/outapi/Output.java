/*
 * Collects an analysis result: files are appended in order, and requirements are kept by ID in
 * insertion order. The ComputationInfo is built once over the live values view of the requirement
 * map, so its counts follow later additions while its rates stay fixed. Readers get fresh
 * requirement lists or an unmodifiable view of the files.
 */
package com.lanreren.data.outapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

import com.lanreren.data.inapi.ReqFile;

/**
 * The result of an analysis, handed to every report: the analysed files and the requirements.
 */
@NullMarked
public final class Output {
	private final List<ReqFile> files = new ArrayList<>();
	/**
	 * When an ID is put again, LinkedHashMap keeps its first position, so a replaced requirement
	 * stays where its ID first appeared.
	 */
	private final Map<String, Requirement> requirements = new LinkedHashMap<>();
	private final ComputationInfo computationInfo;

	/**
	 * Constructor.
	 *
	 * @param pManagementRate The management rate of the whole analysis.
	 * @param pCoverageRate The coverage rate of the whole analysis.
	 */
	public Output(Rate pManagementRate, Rate pCoverageRate) {
		// Passes the map's live values view, not a copy. This works because field initialisers
		// have already created the map before the constructor body runs.
		computationInfo = new ComputationInfo(requirements.values(), pManagementRate, pCoverageRate);
	}

	/**
	 * @param pFile An analysed file.
	 */
	public void addFile(ReqFile pFile) {
		files.add(pFile);
	}

	/**
	 * Adds a requirement; it replaces an earlier requirement with the same ID.
	 *
	 * @param pRequirement A requirement, in analysis order.
	 */
	public void addRequirement(Requirement pRequirement) {
		requirements.put(pRequirement.getID(), pRequirement);
	}

	/**
	 * @param pSortById True to sort by ID, false to keep the analysis order.
	 * @return The requirements.
	 */
	public List<Requirement> getFilteredRequirements(boolean pSortById) {
		// A new list on every call, so callers may sort or filter it without changing the Output.
		var list = new ArrayList<>(requirements.values());
		if (pSortById) {
			// Plain string order of the IDs, so "REQ_10" comes before "REQ_2" because '1' sorts
			// before '2'.
			list.sort(Comparator.comparing(Requirement::getID));
		}
		return list;
	}

	/**
	 * @param pStatus The status.
	 * @param pSortById True to sort by ID, false to keep the analysis order.
	 * @return The requirements with that status.
	 */
	public List<Requirement> getFilteredRequirementByStatus(REQSTATUS pStatus, boolean pSortById) {
		var list = getFilteredRequirements(pSortById);
		// Filters after the sort, so the result keeps the order chosen by pSortById.
		list.removeIf(r -> r.getErrorStatus() != pStatus);
		return list;
	}

	/** @return The analysed files. */
	public List<ReqFile> getFiles() {
		return Collections.unmodifiableList(files);
	}

	/** @return The rates and counts of the analysis. */
	public ComputationInfo getComputationInfo() {
		return computationInfo;
	}

	/**
	 * @param pID The identifier.
	 * @return The requirement, or null when absent.
	 */
	public @Nullable Requirement getRequirementByID(String pID) {
		return requirements.get(pID);
	}
}
