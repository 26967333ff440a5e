/*
 * Defines the callbacks for a password-change reply: handleSuccess when it succeeds, and
 * handleErrors with a set of PasswordChangeError values otherwise. Jackson builds
 * PasswordChangeResponse from the reply's okay flag and "errors" array, mapping each error string
 * through fromValue. The "data" field is ignored.
 */
package com.eldevan.genesis.app.api.handlers.account;

import com.eldevan.genesis.app.api.handlers.BasicHandler;
import com.eldevan.genesis.app.api.handlers.ErrorHandler;
import com.eldevan.genesis.app.api.handlers.ErrorResponse;

import java.util.EnumSet;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * This is the response handler for when the user changes his or her password.
 * 
 */
public abstract class PasswordChangeHandler extends BasicHandler
                                            implements ErrorHandler<PasswordChangeHandler.PasswordChangeError> {

    public abstract void handleSuccess();

    /**
     * Separates a rejected password from a rejected reset token. Any other error string is grouped
     * under UNKNOWN.
     */
    public enum PasswordChangeError {
        PASSWORD_INVALID("password_invalid"),
        RESET_TOKEN_INVALID("reset_token_invalid"),
        UNKNOWN("other");

        private final String value;
        private PasswordChangeError(String value) {
            this.value = value;
        }

        /**
         * Matching is exact and case-sensitive, so "Password_Invalid" becomes UNKNOWN, while
         * "password_invalid" gives PASSWORD_INVALID.
         */
        @JsonCreator
        public static PasswordChangeError fromValue(final String value) {
           for (final PasswordChangeError error : PasswordChangeError.values()) {
                if (error.value.equals(value)) {
                    return error;
                }
            }
            return UNKNOWN;
        }
        
    }

    public final static class PasswordChangeResponse extends ErrorResponse<Void,PasswordChangeError> {

        /**
         * Data is bound to Void and dropped, and null goes to the base.
         */
        @JsonCreator
        private PasswordChangeResponse(@JsonProperty("okay") boolean okay,
                                       @JsonProperty("data") Void ignore,
                                       @JsonProperty("errors") EnumSet<PasswordChangeError> errors) {
            super(okay, null, errors);
        }

    }

}
