/*
 * Holds one group of requirements plus links to other groups, forming a graph of groups.
 * Requirements and neighbours are only ever added, never removed. Callers read both through
 * read-only views that follow later additions.
 */
package com.lanreren.data.outapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jspecify.annotations.NullMarked;

/**
 * A group of semantically close requirements.
 */
@NullMarked
public final class RequirementGroup {
	private final int groupId;
	private final String name;
	private final List<Requirement> requirements = new ArrayList<>();
	/**
	 * Links are one-way: adding B to A does not add A to B, and the same group may be added twice.
	 */
	private final List<RequirementGroup> neighbours = new ArrayList<>();

	/**
	 * Constructor.
	 *
	 * @param pGroupId The group identifier.
	 * @param pName The group name.
	 */
	public RequirementGroup(int pGroupId, String pName) {
		groupId = pGroupId;
		name = pName;
	}

	/**
	 * @param pRequirement A requirement of the group.
	 */
	public void addRequirement(Requirement pRequirement) {
		requirements.add(pRequirement);
	}

	/**
	 * @param pGroup A neighbour group.
	 */
	public void addNeighbour(RequirementGroup pGroup) {
		neighbours.add(pGroup);
	}

	/** @return The group name. */
	public String getName() {
		return name;
	}

	/** @return The group identifier. */
	public int getGroupId() {
		return groupId;
	}

	/** @return The requirements of the group. */
	public List<Requirement> getRequirements() {
		// A view, not a copy: it shows requirements added after this call, and writing through it
		// throws UnsupportedOperationException.
		return Collections.unmodifiableList(requirements);
	}

	/** @return The neighbour groups. */
	public List<RequirementGroup> getNeighbours() {
		return Collections.unmodifiableList(neighbours);
	}
}
