/*
 * Holds a user as a contact and can be written with both Jackson and Java serialization. Identity
 * is the username compared without regard to case: hashCode and equals both go through the same
 * US-locale lowercasing and ignore the display name. compareTo instead sorts by the shown name,
 * ignoring case.
 */
package com.eldevan.genesis.app.api.models;

import java.io.Serializable;
import java.util.Locale;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

public final class Contact implements Comparable<Contact>, Serializable {
	private final String username;
	private final String displayName;
	
	@JsonCreator
	public Contact(@JsonProperty("username") String username,
			@JsonProperty("display_name") String displayName) {
		this.username = username;
		this.displayName = displayName;
	}
	
	public String getUsername() {
		return username;
	}
	
	@JsonIgnore
	private String getLoweredUsername() {
		return username != null ? username.toLowerCase(Locale.US) : null;
	}
	
	/**
	 * Writes the value under display_name, the key the constructor reads, so a round trip through
	 * JSON keeps it.
	 */
	@JsonProperty("display_name")
	public String getDisplayName() {
		return displayName;
	}
	
	@JsonIgnore
	public String getDisplayNameOrUsername() {
		return displayName != null ? displayName : username;
	}
	
	@Override
	public int compareTo(Contact another) {
		// Sorts by display name, or by username when there is none, ignoring case, so "bob" comes
		// before "Carol". If both names are null, this throws NullPointerException.
		return getDisplayNameOrUsername().compareToIgnoreCase(another.getDisplayNameOrUsername());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 17;
		
		// Hashes the same lowercased username that equals compares, so "Ann" and "ann" get the
		// same hash as well as being equal.
		String loweredUsername = getLoweredUsername();
		result = prime * result
				+ ((loweredUsername == null) ? 0 : loweredUsername.hashCode());
		return result;
	}

	// Equality ignores the display name and compares usernames case-insensitively.
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof Contact))
			return false;
		Contact other = (Contact) obj;
		String loweredUsername = getLoweredUsername();
		String otherLoweredUsername = other.getLoweredUsername();
		if (loweredUsername == null) {
			if (otherLoweredUsername != null)
				return false;
		} else if (!loweredUsername.equals(otherLoweredUsername))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "Contact ["
				+ "username=" + username
				+ ", displayName=" + displayName
				+ "]";
	}
}
