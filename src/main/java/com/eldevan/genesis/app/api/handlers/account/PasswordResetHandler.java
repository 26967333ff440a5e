/*
 * Defines the callbacks for the reply to starting a password reset, with a response type Jackson
 * builds from okay and errors. No data is kept. UNKNOWN is the only error constant, so every error
 * the reply lists reaches handleErrors as UNKNOWN.
 */
package com.eldevan.genesis.app.api.handlers.account;

import com.eldevan.genesis.app.api.handlers.BasicHandler;
import com.eldevan.genesis.app.api.handlers.ErrorHandler;
import com.eldevan.genesis.app.api.handlers.ErrorResponse;

import java.util.EnumSet;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * This is the handler for the response when the user initiates a password reset.
 * 
 */
public abstract class PasswordResetHandler extends BasicHandler
                                           implements ErrorHandler<PasswordResetHandler.PasswordResetError> {

    public abstract void handleSuccess();

    /**
     * With a single constant, every error string resolves to UNKNOWN. Because duplicates collapse
     * in the EnumSet, handleErrors gets a set holding at most that one value.
     */
    public enum PasswordResetError {
        UNKNOWN("other");

        private final String value;
        private PasswordResetError(String value) {
            this.value = value;
        }

        /**
         * The loop can match only "other", and every other input falls through to the same
         * UNKNOWN. The result is therefore UNKNOWN for any input.
         */
        @JsonCreator
        public static PasswordResetError fromValue(final String value) {
           for (final PasswordResetError error : PasswordResetError.values()) {
                if (error.value.equals(value)) {
                    return error;
                }
            }
            return UNKNOWN;
        }
        
    }

    public final static class PasswordResetResponse extends ErrorResponse<Void,PasswordResetError> {

        /**
         * The private constructor leaves creation to Jackson. The "data" value is discarded and
         * null passed on with okay and errors.
         */
        @JsonCreator
        private PasswordResetResponse(@JsonProperty("okay") boolean okay,
                                      @JsonProperty("data") Void ignore,
                                      @JsonProperty("errors") EnumSet<PasswordResetError> errors) {
            super(okay, null, errors);
        }

    }

}
