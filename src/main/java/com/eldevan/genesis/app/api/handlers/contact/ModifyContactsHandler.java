/*
 * Defines the callbacks for the reply to changing contacts: handleSuccess, or handleErrors with a
 * ModifyContactsError set. As in the password-reset reply, only UNKNOWN exists, so every listed
 * error string collapses to it. The response ignores data.
 */
package com.eldevan.genesis.app.api.handlers.contact;

import com.eldevan.genesis.app.api.handlers.BasicHandler;
import com.eldevan.genesis.app.api.handlers.ErrorHandler;
import com.eldevan.genesis.app.api.handlers.ErrorResponse;
import com.eldevan.genesis.app.api.handlers.LoggedInHandler;

import java.util.EnumSet;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * This is the response handler for when the user modifies contacts.
 * 
 */
public abstract class ModifyContactsHandler extends BasicHandler
                                            implements ErrorHandler<ModifyContactsHandler.ModifyContactsError>, LoggedInHandler {

    public abstract void handleSuccess();

    /**
     * Has only the catch-all constant, so handleErrors can tell that errors occurred but not which
     * ones.
     */
    public enum ModifyContactsError {
        UNKNOWN("other");

        private final String value;
        private ModifyContactsError(String value) {
            this.value = value;
        }

        /**
         * Whatever the input, including null, the result is UNKNOWN, since "other" is the only
         * string that can match and it yields the same constant as the fallback.
         */
        @JsonCreator
        public static ModifyContactsError fromValue(final String value) {
           for (final ModifyContactsError error : ModifyContactsError.values()) {
                if (error.value.equals(value)) {
                    return error;
                }
            }
            return UNKNOWN;
        }
        
    }

    /**
     * The "data" value is typed Void and replaced by null. Only okay and the parsed error set
     * reach the ErrorResponse base.
     */
    public final static class ModifyContactsResponse extends ErrorResponse<Void, ModifyContactsError> {

        @JsonCreator
        private ModifyContactsResponse(@JsonProperty("okay") boolean okay,
                                       @JsonProperty("data") Void ignore,
                                       @JsonProperty("errors") EnumSet<ModifyContactsError> errors) {
            super(okay, null, errors);
        }

    }

}
