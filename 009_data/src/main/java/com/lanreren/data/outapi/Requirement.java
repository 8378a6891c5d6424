/*
 * Holds one requirement found by the analysis. Identity, text, version, document and rates are
 * fixed in the constructor, while statements, coverage links, linked requirements and tag values
 * are added afterwards. Status and footprint come from the shared RequirementComputed. Readers get
 * unmodifiable views of the lists, so they see later additions but cannot change them.
 */
package com.lanreren.data.outapi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

import com.lanreren.data.inapi.ReqFile;
import com.lanreren.reader.common.api.DocSlice;
import com.lanreren.reader.common.api.PositionInterface;

/**
 * A requirement found by the analysis, with its statements, coverage links and analysis results.
 */
@NullMarked
public final class Requirement {
	private final String id;
	private final String title;
	/**
	 * Null and "" differ: the text is null when the requirement has none, while the title uses ""
	 * for none.
	 */
	private final @Nullable String text;
	private final DocSlice slice;
	/**
	 * Null when no version is given; getVersionOrPrint then uses the footprint instead.
	 */
	private final @Nullable String version;
	/**
	 * Null when no document states the requirement; statement positions are kept separately in
	 * statements.
	 */
	private final @Nullable ReqFile reqFile;
	private final boolean leaf;
	private final RequirementComputed computed;
	private final Rate managementRate;
	private final Rate coverageRate;
	/**
	 * Kept in the order added, so getFirstStatement returns the position added first.
	 */
	private final List<PositionInterface> statements = new ArrayList<>();
	private final List<Coverage> coverages = new ArrayList<>();
	private final List<Requirement> linked = new ArrayList<>();
	/**
	 * Keeps tag names in first-insertion order for getTags. Adding a name again replaces its value
	 * but keeps its place.
	 */
	private final Map<String, String> tags = new LinkedHashMap<>();

	/**
	 * Constructor.
	 *
	 * @param pID The identifier.
	 * @param pTitle The title, "" when none.
	 * @param pText The plain text, or null when the requirement has none.
	 * @param pSlice The formatted text.
	 * @param pVersion The version, or null.
	 * @param pReqFile The document that states the requirement, or null.
	 * @param pLeaf True for a leaf requirement.
	 * @param pComputed The analysis results.
	 * @param pManagementRate The management rate.
	 * @param pCoverageRate The coverage rate.
	 */
	public Requirement(String pID, String pTitle, @Nullable String pText, DocSlice pSlice, @Nullable String pVersion,
			@Nullable ReqFile pReqFile, boolean pLeaf, RequirementComputed pComputed, Rate pManagementRate,
			Rate pCoverageRate) {
		id = pID;
		title = pTitle;
		text = pText;
		slice = pSlice;
		version = pVersion;
		reqFile = pReqFile;
		leaf = pLeaf;
		computed = pComputed;
		managementRate = pManagementRate;
		coverageRate = pCoverageRate;
	}

	/**
	 * @param pPosition A position where the requirement is stated.
	 */
	public void addStatement(PositionInterface pPosition) {
		// No duplicate check: the same position added twice is listed twice.
		statements.add(pPosition);
	}

	/**
	 * @param pCoverage A coverage link to this requirement.
	 */
	public void addCoverage(Coverage pCoverage) {
		coverages.add(pCoverage);
	}

	/**
	 * @param pRequirement A requirement this one references.
	 */
	public void addLinked(Requirement pRequirement) {
		// One-way: this adds nothing to the other requirement's list.
		linked.add(pRequirement);
	}

	/**
	 * Sets the value of a custom statement tag.
	 *
	 * @param pName The tag name.
	 * @param pValue The tag value.
	 */
	public void addTag(String pName, String pValue) {
		tags.put(pName, pValue);
	}

	/** @return The identifier. */
	public String getID() {
		return id;
	}

	/** @return The title, "" when none. */
	public String getTitle() {
		return title;
	}

	/** @return True when the title is not empty. */
	public boolean hasTitle() {
		// Only the empty string counts as no title; a title of spaces counts as a title.
		return !title.isEmpty();
	}

	/** @return The plain text, or null. */
	public @Nullable String getText() {
		return text;
	}

	/** @return The formatted text. */
	public DocSlice getSlice() {
		return slice;
	}

	/** @return The status. */
	public REQSTATUS getErrorStatus() {
		return computed.getErrorStatus();
	}

	/** @return The analysis results. */
	public RequirementComputed getComputed() {
		return computed;
	}

	/** @return The version, or null. */
	public @Nullable String getVersion() {
		return version;
	}

	/** @return The version, or the footprint when there is no version. */
	public String getVersionOrPrint() {
		// Version "2" comes back as is. Without a version the footprint is used, and it is
		// non-null, so the result is never null.
		return version != null ? version : computed.getFootPrint();
	}

	/** @return True for a leaf requirement. */
	public boolean isLeaf() {
		return leaf;
	}

	/** @return True when the status is {@link REQSTATUS#DELETED} or {@link REQSTATUS#DELETED_COVERED_ERROR}. */
	public boolean isDeleted() {
		var status = getErrorStatus();
		// Both deletion statuses count, so a deleted requirement that is still covered is also
		// reported as deleted.
		return status == REQSTATUS.DELETED || status == REQSTATUS.DELETED_COVERED_ERROR;
	}

	/**
	 * @param pName The tag name.
	 * @return The tag value, or "" when the tag is absent.
	 */
	public String getTagByID(String pName) {
		return tags.getOrDefault(pName, "");
	}

	/** @return The names of the tags, in the order they were added. */
	public Collection<String> getTags() {
		// A view of the key set: names added later appear in it, and callers cannot remove any.
		return Collections.unmodifiableSet(tags.keySet());
	}

	/** @return True when the requirement has at least one statement. */
	public boolean hasStatement() {
		return !statements.isEmpty();
	}

	/** @return The positions where the requirement is stated. */
	public List<PositionInterface> getStatements() {
		return Collections.unmodifiableList(statements);
	}

	/** @return The first statement, or null. */
	public @Nullable PositionInterface getFirstStatement() {
		// Null when the requirement has no statement; the two helpers below turn that case into
		// "".
		return statements.isEmpty() ? null : statements.get(0);
	}

	/** @return The file name of the first statement, or "". */
	public String getFirstStatementFileName() {
		var first = getFirstStatement();
		return first != null ? first.getFile().getName() : "";
	}

	/** @return The file path of the first statement, or "". */
	public String getFirstStatementFilePath() {
		var first = getFirstStatement();
		return first != null ? first.getFile().getPath() : "";
	}

	/** @return True when the requirement has at least one coverage link. */
	public boolean hasCoverage() {
		return !coverages.isEmpty();
	}

	/** @return The coverage links to this requirement. */
	public List<Coverage> getCoverages() {
		return Collections.unmodifiableList(coverages);
	}

	/** @return The requirements this one references. */
	public List<Requirement> getLinked() {
		return Collections.unmodifiableList(linked);
	}

	/** @return The document that states the requirement, or null. */
	public @Nullable ReqFile getReqFile() {
		return reqFile;
	}

	/** @return The management rate. */
	public Rate getManagementRate() {
		return managementRate;
	}

	/** @return The coverage rate. */
	public Rate getCoverageRate() {
		return coverageRate;
	}
}
