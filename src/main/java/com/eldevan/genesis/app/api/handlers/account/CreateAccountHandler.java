package com.eldevan.genesis.app.api.handlers.account;

import com.eldevan.genesis.app.api.handlers.BasicHandler;
import com.eldevan.genesis.app.api.handlers.ErrorHandler;
import com.eldevan.genesis.app.api.handlers.ErrorResponse;

import java.util.EnumSet;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * This is the response handler for account creation. It handles the known sign-up errors.
 * 
 */
public abstract class CreateAccountHandler extends BasicHandler
                                           implements ErrorHandler<CreateAccountHandler.CreateAccountError> {

    public abstract void handleSuccess();

    /**
     * Each constant holds the exact string that fromValue compares against. Declaration order is
     * the order an EnumSet iterates in.
     */
    public enum CreateAccountError {
        USERNAME_INVALID("username_invalid"),
        PASSWORD_INVALID("password_invalid"),
        EMAIL_INVALID("email_invalid"),
        USERNAME_EXISTS("username_exists"),
        EMAIL_EXISTS("email_exists"),
        UNKNOWN("other");

        private final String value;
        private CreateAccountError(String value) {
            this.value = value;
        }

        /**
         * Unlisted strings, and null, become UNKNOWN instead of making deserialization fail.
         */
        @JsonCreator
        public static CreateAccountError fromValue(final String value) {
           for (final CreateAccountError error : CreateAccountError.values()) {
                if (error.value.equals(value)) {
                    return error;
                }
            }
            return UNKNOWN;
        }

    }

    /**
     * The "data" field is bound but discarded, and null is always passed up as the payload.
     */
    public final static class CreateAccountResponse extends ErrorResponse<Void,CreateAccountError> {

        @JsonCreator
        private CreateAccountResponse(@JsonProperty("okay") boolean okay,
                                      @JsonProperty("data") Void ignore,
                                      @JsonProperty("errors") EnumSet<CreateAccountError> errors) {
            super(okay, null, errors);
        }

    }

}
