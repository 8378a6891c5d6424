/*
 * Records one cover tag found in a document: where it is, whether it covers the whole requirement
 * or a fragment, the version it names, the requirement whose text holds it, and custom tag values.
 * File and position text come from the PositionInterface as it reports them. The requirement
 * covered is the one whose list holds this object.
 */
package com.lanreren.data.outapi;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

import com.lanreren.reader.common.api.PositionInterface;

/**
 * One coverage link: a cover tag found in a document that covers a requirement.
 */
@NullMarked
public final class Coverage {
	private final PositionInterface position;
	private final COVERAGETYPE status;
	private final String statusText;
	private final String version;
	/**
	 * Null when the cover tag lies outside any requirement text. When set, it is the child in the
	 * link, not the covered requirement.
	 */
	private final @Nullable Requirement enclosingRequirement;
	/**
	 * The only state that changes after construction; addTag overwrites any value set before for
	 * the same name.
	 */
	private final Map<String, String> tagValues = new HashMap<>();

	/**
	 * Constructor.
	 *
	 * @param pPosition The position of the cover tag.
	 * @param pStatus The coverage type.
	 * @param pStatusText The status as text, e.g. the fragment explanation.
	 * @param pVersion The covered version.
	 * @param pEnclosingRequirement The requirement whose text holds the cover tag, or null.
	 */
	public Coverage(PositionInterface pPosition, COVERAGETYPE pStatus, String pStatusText, String pVersion,
			@Nullable Requirement pEnclosingRequirement) {
		position = pPosition;
		status = pStatus;
		statusText = pStatusText;
		version = pVersion;
		enclosingRequirement = pEnclosingRequirement;
	}

	/**
	 * Sets the value of a custom coverage tag.
	 *
	 * @param pName The tag name.
	 * @param pValue The tag value.
	 */
	public void addTag(String pName, String pValue) {
		tagValues.put(pName, pValue);
	}

	/** @return The file that holds the cover tag. */
	public File getFile() {
		return position.getFile();
	}

	/** @return The readable position of the cover tag in its file. */
	public String getPosInFile() {
		return position.getPosInFile();
	}

	/** @return The position of the cover tag. */
	public PositionInterface getPosition() {
		return position;
	}

	/** @return The coverage type. */
	public COVERAGETYPE getStatus() {
		return status;
	}

	/** @return The status as text. */
	public String getStatusText() {
		return statusText;
	}

	/** @return The covered version. */
	public String getVersion() {
		return version;
	}

	/** @return The requirement whose text holds the cover tag (the child), or null. */
	public @Nullable Requirement getEnclosingRequirement() {
		return enclosingRequirement;
	}

	/**
	 * @param pName The tag name.
	 * @return The tag value, or "" when the tag is absent.
	 */
	public String getTagValue(String pName) {
		// An absent tag and a tag set to "" both read as "", so callers cannot tell them apart.
		return tagValues.getOrDefault(pName, "");
	}
}
