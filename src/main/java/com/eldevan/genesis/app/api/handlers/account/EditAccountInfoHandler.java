/*
 * Defines the callbacks for the reply to editing account details: handleSuccess for success, and
 * handleErrors, from ErrorHandler, for the set of EditAccountInfoError values parsed from the
 * reply. Jackson maps each string in the "errors" array through fromValue. The response keeps no
 * data.
 */
package com.eldevan.genesis.app.api.handlers.account;

import com.eldevan.genesis.app.api.handlers.BasicHandler;
import com.eldevan.genesis.app.api.handlers.ErrorHandler;
import com.eldevan.genesis.app.api.handlers.ErrorResponse;
import com.eldevan.genesis.app.api.handlers.LoggedInHandler;

import java.util.EnumSet;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * This is the response handler for the editing of account information (email, display
 * name, etc.).
 * 
 */
public abstract class EditAccountInfoHandler extends BasicHandler
                                             implements LoggedInHandler,
                                                        ErrorHandler<EditAccountInfoHandler.EditAccountInfoError> {

    public abstract void handleSuccess();

    /**
     * Each constant stores the exact string the server sends for it. UNKNOWN's "other" is also
     * what fromValue falls back to.
     */
    public enum EditAccountInfoError {
        DISPLAY_NAME_INVALID("display_name_invalid"),
        EMAIL_INVALID("email_invalid"),
        EMAIL_EXISTS("email_exists"),
        UNKNOWN("other");

        private final String value;
        private EditAccountInfoError(String value) {
            this.value = value;
        }

        /**
         * Scans values() in order and compares each stored string with equals. A string that
         * matches no constant, such as "name_taken", yields UNKNOWN instead of an exception.
         * Because equals is called on the constant's non-null value, a null input also yields
         * UNKNOWN.
         */
        @JsonCreator
        public static EditAccountInfoError fromValue(final String value) {
           for (final EditAccountInfoError error : EditAccountInfoError.values()) {
                if (error.value.equals(value)) {
                    return error;
                }
            }
            return UNKNOWN;
        }
        
    }
    
    public final static class EditAccountInfoResponse extends ErrorResponse<Void,EditAccountInfoError> {

        /**
         * Whatever arrives under "data" is bound to Void and discarded. The base always receives
         * null as the data.
         */
        @JsonCreator
        private EditAccountInfoResponse(@JsonProperty("okay") boolean okay,
                                        @JsonProperty("data") Void ignore,
                                        @JsonProperty("errors") EnumSet<EditAccountInfoError> errors) {
            super(okay, null, errors);
        }

    }

}
