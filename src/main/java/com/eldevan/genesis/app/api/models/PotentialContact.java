/*
 * A request body naming someone who could be added as a contact, written by Jackson from its two
 * annotated fields.
 */
package com.eldevan.genesis.app.api.models;

import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Null fields are left out entirely: a display name of null serializes as an object with only
 * email_or_phone.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public final class PotentialContact {
    @JsonProperty("email_or_phone")
    private final String emailOrPhone;
    @JsonProperty("display_name")
    private final String displayName;
    
    public PotentialContact(final String emailOrPhone, final String displayName) {
        this.emailOrPhone = emailOrPhone;
        this.displayName = displayName;
    }
    
    @Override
    public String toString() {
        return "PotentialContact [emailOrPhone=" + emailOrPhone + ", displayName=" + displayName + "]";
    }
}
