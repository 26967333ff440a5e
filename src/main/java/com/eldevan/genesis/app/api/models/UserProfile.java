/*
 * A user's profile as read from JSON. The constructor is private, so only Jackson's @JsonCreator
 * path (or this class) can create one. The class is Serializable, and equality and hashing cover
 * all five fields.
 */
package com.eldevan.genesis.app.api.models;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public final class UserProfile implements Serializable {

    private final String username;
    private final ContactStatus contactStatus;
    private final String displayName;
    private final int hootsSent;
    private final int hootsReceived;

    @JsonCreator
    private UserProfile(@JsonProperty("username") final String username,
            @JsonProperty("contact_status") final ContactStatus contactStatus,
            @JsonProperty("display_name") final String displayName,
            @JsonProperty("hoots_sent") final int hootsSent,
            @JsonProperty("hoots_received") final int hootsReceived) {
        this.username = username;
        this.contactStatus = contactStatus;
        this.displayName = displayName;
        this.hootsSent = hootsSent;
        this.hootsReceived = hootsReceived;
    }

    public String getUsername() {
        return username;
    }

    public ContactStatus getContactStatus() {
        return contactStatus;
    }

    public String getDisplayName() {
        return displayName;
    }
    
    /**
     * Falls back only on null, so an empty display name is still returned as is. Example: a null
     * display name with username "ann" gives "ann".
     */
    public String getDisplayNameOrUsername() {
        return displayName != null ? displayName : username;
    }

    public int getHootsSent() {
        return hootsSent;
    }

    public int getHootsReceived() {
        return hootsReceived;
    }

    @Override
    public String toString() {
        return "UserProfile [username=" + username + ", contactStatus=" + contactStatus
                + ", displayName=" + displayName + ", hootsSent=" + hootsSent
                + ", hootsReceived=" + hootsReceived + "]";
    }

    @Override
    public boolean equals(final Object o) {
        // Compares fields null-safely, one by one. instanceof is false for null, so equals(null)
        // is false without a separate check.
        return this == o ||
                o instanceof UserProfile &&
                (username == null ? ((UserProfile) o).username == null : username.equals(((UserProfile) o).username)) &&
                (contactStatus == null ? ((UserProfile) o).contactStatus == null : contactStatus.equals(((UserProfile) o).contactStatus)) &&
                (displayName == null ? ((UserProfile) o).displayName == null : displayName.equals(((UserProfile) o).displayName)) &&
                (hootsSent == ((UserProfile) o).hootsSent) &&
                (hootsReceived == ((UserProfile) o).hootsReceived);
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal profiles hash equally; a field added to
        // one method must be added to the other.
        int result = 17;
        result = 31 * result + (username == null ? 0 : username.hashCode());
        result = 31 * result + (contactStatus == null ? 0 : contactStatus.hashCode());
        result = 31 * result + (displayName == null ? 0 : displayName.hashCode());
        result = 31 * result + hootsSent;
        result = 31 * result + hootsReceived;
        return result;
    }
}
