/*
 * Represents a conversation member with a username and an optional display name, built by Jackson
 * and convertible to a Contact. Unlike Contact, equality and hashing here compare both fields
 * exactly, case included, so "Ann" and "ann" are different participants. Sorting, by contrast,
 * uses the shown name and ignores case.
 */
package com.eldevan.genesis.app.api.models;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public final class ConversationParticipant implements Comparable<ConversationParticipant>,
		Serializable {
	private final String username;
	private final String displayName;

	@JsonCreator
	public ConversationParticipant(@JsonProperty("username") String username,
			@JsonProperty("display_name") String displayName) {
		this.username = username;
		this.displayName = displayName;
	}

	public String getUsername() {
		return username;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getDisplayNameOrUsername() {
		return displayName != null ? displayName : username;
	}

	/**
	 * Passes the raw display name, possibly null, so the Contact applies its own username
	 * fallback.
	 */
	public Contact toContact() {
		return new Contact(username, displayName);
	}

	@Override
	public int compareTo(ConversationParticipant another) {
		// Sorting needs at least a username: with both names null, this throws
		// NullPointerException.
		return getDisplayNameOrUsername().compareToIgnoreCase(another.getDisplayNameOrUsername());
	}

	@Override
	public String toString() {
		return "ConversationParticipant [username=" + username + ", displayName=" + displayName
				+ "]";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof ConversationParticipant))
			return false;
		ConversationParticipant that = (ConversationParticipant) o;

		if (username == null ? that.username != null : !username.equals(that.username))
			return false;
		if (displayName == null ? that.displayName != null : !displayName.equals(that.displayName))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Hashes both fields that equals compares, keeping equal participants' hashes equal.
		int result = 17;

		result = 31 * result + (username == null ? 0 : username.hashCode());
		result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
		return result;
	}
}
