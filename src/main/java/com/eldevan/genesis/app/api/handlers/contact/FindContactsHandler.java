/*
 * Defines the callback for a contact-search reply and the types Jackson parses it into. The
 * reply's "data" object holds the matches under "users", and handleSuccess takes that list of
 * MatchedContact.
 */
package com.eldevan.genesis.app.api.handlers.contact;

import com.eldevan.genesis.app.api.handlers.BasicHandler;
import com.eldevan.genesis.app.api.handlers.LoggedInHandler;
import com.eldevan.genesis.app.api.handlers.Response;
import com.eldevan.genesis.app.api.models.MatchedContact;

import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public abstract class FindContactsHandler extends BasicHandler implements LoggedInHandler {

    public abstract void handleSuccess(final List<MatchedContact> matchedContacts);

    /**
     * Stores the list exactly as given, with no copy. It is null when the "users" key is absent.
     */
    public static class MatchedContactsData {
        private final List<MatchedContact> matchedContacts;
        
        @JsonCreator
        public MatchedContactsData(@JsonProperty("users") List<MatchedContact> contacts) {
            this.matchedContacts = contacts;
        }

        public List<MatchedContact> getMatchedContacts() {
            return matchedContacts;
        }

        @Override
        public String toString() {
            return "MatchedContactsData [matchedContacts=" + matchedContacts
                    + "]";
        } 
        
    }
    
    /**
     * Only Jackson builds this, through the private creator, which passes okay and the parsed data
     * to Response.
     */
    public final static class FindContactsResponse extends Response<MatchedContactsData> {

        @JsonCreator
        private FindContactsResponse(@JsonProperty("okay") boolean okay,
        		                    @JsonProperty("data") MatchedContactsData matchedContacts) {
            super(okay, matchedContacts);
        }

    }

}
