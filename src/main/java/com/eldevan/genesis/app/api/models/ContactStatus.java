/*
 * Maps the lowercase JSON status strings to contact relations. Jackson calls fromValue to turn
 * each string into a constant.
 */
package com.eldevan.genesis.app.api.models;

import org.codehaus.jackson.annotate.JsonCreator;

public enum ContactStatus {
	SELF("self"), CONTACT("contact"), BLOCKED("blocked"), BLOCKED_CONTACT("blocked_contact"), NO_STATUS("no_status");
	
	private final String value;
	
	private ContactStatus(String value) {
		this.value = value;
	}
	
	@JsonCreator
	public static ContactStatus fromValue(String value) {
		for (ContactStatus contactStatus : ContactStatus.values()) {
			if (contactStatus.value.equals(value)) {
				return contactStatus;
			}
		}
		
		// Unknown strings, and null, throw here, so unrecognized input fails deserialization
		// instead of mapping to NO_STATUS.
		throw new RuntimeException("Uh oh.  Unrecognized ContactStatus: " + value);
	}
}
