/*
 * Immutable holder for the list of actions read by Jackson from the JSON property "actions". A
 * missing list becomes an empty one, so the getter never returns null.
 */
package com.eldevan.genesis.app.api.models;

import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class WorldwideInfo implements Serializable {
	private final List<WorldwideAction> worldwideActions;
	
	@JsonCreator public WorldwideInfo(@JsonProperty("actions") List<WorldwideAction> worldwideActions) {
		// ImmutableList.copyOf makes a copy that later changes to the caller's list cannot affect,
		// and it throws NullPointerException if any element is null.
		this.worldwideActions = worldwideActions != null ? ImmutableList.copyOf(worldwideActions) : Collections.<WorldwideAction>emptyList();
	}

	public List<WorldwideAction> getWorldwideActions() {
		return worldwideActions;
	}

	@Override
	public String toString() {
		return "WorldwideInfo [worldwideActions=" + worldwideActions + "]";
	}

	@Override
	public boolean equals(Object o) {
		boolean result = true;
		if (this == o) {
			result = true;
		} else if (!(o instanceof WorldwideInfo)) {
			result = false;
		} else {
			final WorldwideInfo that = (WorldwideInfo) o;

			if (this.worldwideActions == null) {
				if (that.worldwideActions != null) {
					result = false;
				} else {
					result = true;
				}
			} else {
				// List.equals compares contents, so an empty ImmutableList equals the empty list.
				result = this.worldwideActions.equals(that.worldwideActions);
			} 
		}
		return result;
	}
	
	@Override
	public int hashCode() {
		// Equal lists give equal hashes, which keeps hashCode consistent with equals.
		return (this.worldwideActions == null ? 0 : this.worldwideActions.hashCode()) + 527;
	}
}
