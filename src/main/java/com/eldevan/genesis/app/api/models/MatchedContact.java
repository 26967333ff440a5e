package com.eldevan.genesis.app.api.models;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Represents the username and displayName of a contact that matched a Eldevan contact
 *
 */
public final class MatchedContact implements Serializable {

    // A username of a user that exists in Eldevan
    private final String username;

    // The display name of the contact
    private final String displayName;

    @JsonCreator
    private MatchedContact(@JsonProperty("username") String username,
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

    /**
     * Falls back to username only when displayName is null; an empty displayName is returned as it
     * is.
     */
    public String getDisplayNameOrUsername() {
        return displayName != null ? displayName : username;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof MatchedContact)) {
            return false;
        }

        MatchedContact that = (MatchedContact) o;

        return !(displayName == null ? that.displayName != null : !displayName.equals(that.displayName)) &&
                !(username == null ? that.username != null : !username.equals(that.username));
    }

    /**
     * Uses the same two fields as equals, so equal contacts hash alike.
     */
    @Override
    public int hashCode() {
        return (((username == null ? 0 : username.hashCode()) + 527) * 31) +
                (displayName == null ? 0 : displayName.hashCode());
    }

    @Override
    public String toString() {
        return "MatchedContact [username=" + username + ", displayName=" + displayName + "]";
    }
}
