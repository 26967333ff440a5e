/*
 * Holds a user as read by Jackson, together with their relation to the current user as a
 * ContactStatus value.
 */
package com.eldevan.genesis.app.api.models;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public final class AllUser {
	private final String username;
	private final String displayName;
	private final ContactStatus contactStatus;
	
	@JsonCreator
	private AllUser(@JsonProperty("username") String username,
			@JsonProperty("display_name") String displayName,
			@JsonProperty("contact_status") ContactStatus contactStatus) {
		this.username = username;
		this.displayName = displayName;
		this.contactStatus = contactStatus;
	}

	public String getUsername() {
		return username;
	}
	
	public String getDisplayName() {
		// Falls back to the username when no display name was sent, so callers get text whenever
		// username is set. toString still prints the raw, possibly null, display name.
		return displayName != null ? displayName : username;
	}
	
	public ContactStatus getContactStatus() {
		return contactStatus;
	}

	@Override
	public String toString() {
		return "AllUser ["
				+ "username=" + username
				+ ", displayName=" + displayName
				+ ", contactStatus=" + contactStatus
				+ "]";
	}
}
