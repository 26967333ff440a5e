/*
 * Models the contact-list reply for Jackson: ContactsResponse binds "okay" and "data", and "data"
 * becomes a ContactsData built from the "users" array. A subclass implements handleSuccess to take
 * the resulting list of Contact.
 */
package com.eldevan.genesis.app.api.handlers.contact;

import com.eldevan.genesis.app.api.handlers.BasicHandler;
import com.eldevan.genesis.app.api.handlers.LoggedInHandler;
import com.eldevan.genesis.app.api.handlers.Response;
import com.eldevan.genesis.app.api.models.Contact;

import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public abstract class ContactsHandler extends BasicHandler implements LoggedInHandler {

    public abstract void handleSuccess(final List<Contact> contacts);

    /**
     * Holds the "users" array as Jackson built it (a mutable list; callers sort it in place). It
     * is null if "users" is absent.
     */
    public static class ContactsData {
        private final List<Contact> contacts;

        @JsonCreator
        public ContactsData(@JsonProperty("users") List<Contact> contacts) {
            this.contacts = contacts;
        }

        public List<Contact> getContacts() {
            return contacts;
        }

        @Override
        public String toString() {
            return "ContactsData [contacts=" + contacts + "]";
        }

    }

    public final static class ContactsResponse extends Response<ContactsData> {

        /**
         * Private, so only Jackson's creator builds it; an absent "data" field arrives here as
         * null and is passed up unchanged.
         */
        @JsonCreator
        private ContactsResponse(@JsonProperty("okay") boolean okay,
                                 @JsonProperty("data") ContactsData contacts) {
            super(okay, contacts);
        }

    }

}
