/*
 * Defines the callbacks for a login reply and the Jackson types that parse it. Besides
 * handleSuccess and handleErrors with a LoginError set, the reply's data can carry a reset token
 * and a username. handleForcePasswordChange is shaped to receive those two values. LoginResponse
 * keeps okay, data and errors together in the ErrorResponse base.
 */
package com.eldevan.genesis.app.api.handlers.account;

import com.eldevan.genesis.app.api.handlers.BasicHandler;
import com.eldevan.genesis.app.api.handlers.ErrorHandler;
import com.eldevan.genesis.app.api.handlers.ErrorResponse;

import java.util.EnumSet;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * This handler is for the response from the login request.  It handles error
 * conditions as well as attempted logins with incorrect credentials.
 * 
 */
public abstract class LoginHandler extends BasicHandler implements ErrorHandler<LoginHandler.LoginError> {

    /**
     * Takes the same two values LoginData holds, in the order reset token, then username.
     */
    public abstract void handleForcePasswordChange(final String resetToken,
									               final String username);

    public abstract void handleSuccess();

    public enum LoginError {
        INVALID_LOGIN("invalid_login"),
        UNKNOWN("other");

        private final String value;
        private LoginError(String value) {
            this.value = value;
        }

        /**
         * Only the exact string "invalid_login" gives INVALID_LOGIN. Any other string, or null,
         * maps to UNKNOWN.
         */
        @JsonCreator
        public static LoginError fromValue(final String value) {
           for (final LoginError error : LoginError.values()) {
                if (error.value.equals(value)) {
                    return error;
                }
            }
            return UNKNOWN;
        }      
    }

    /**
     * Jackson fills this from the "reset_token" and "username" keys of the reply's "data" object.
     * A field stays null when its key is missing.
     */
    public static class LoginData {
        private final String resetToken;
        private final String username;

        @JsonCreator
        public LoginData(@JsonProperty("reset_token") String resetToken,
                          @JsonProperty("username") String username) {
            this.resetToken = resetToken;
            this.username = username;
        }

        public String getResetToken() {
            return resetToken;
        }

        public String getUsername() {
            return username;
        }

        @Override
        public String toString() {
            return "LoginData [resetToken=" + resetToken + ", username="
                    + username + "]";
        }    
    }
    
    /**
     * Unlike the replies whose data is Void, this passes the parsed LoginData on to the base along
     * with okay and errors.
     */
    public final static class LoginResponse extends ErrorResponse<LoginData,LoginError> {

        @JsonCreator
        private LoginResponse(@JsonProperty("okay") boolean okay,
                              @JsonProperty("data") LoginData loginData,
                              @JsonProperty("errors") EnumSet<LoginError> errors) {
            super(okay, loginData, errors);
        }
    }	

}
