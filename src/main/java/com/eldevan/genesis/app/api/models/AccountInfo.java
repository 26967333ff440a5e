/*
 * Immutable holder of the account's four string fields, with every field final, built only by
 * Jackson through the private creator and read through plain getters.
 */
package com.eldevan.genesis.app.api.models;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The logged-in user's own account, read from JSON. Display name and phone may be null.
 */
public final class AccountInfo implements Serializable {

    private final String username;
    private final String email;
    private final String displayName;
    private final String phone;

    /**
     * Maps the snake_case JSON key display_name onto displayName; a key missing from the JSON
     * leaves its field null rather than failing the parse.
     */
    @JsonCreator
    private AccountInfo(@JsonProperty("username") final String username,
            @JsonProperty("email") final String email,
            @JsonProperty("display_name") final String displayName,
            @JsonProperty("phone") final String phone) {
        this.username = username;
        this.email = email;
        this.displayName = displayName;
        this.phone = phone;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPhone() {
        return phone;
    }

    @Override
    public String toString() {
        return "AccountInfo [username=" + username + ", email=" + email
                + ", displayName=" + displayName + ", phone=" + phone + "]";
    }
}
