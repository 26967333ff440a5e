/*
 * Declares the callback for a reply carrying the user's account information and the types Jackson
 * builds from it. The reply's "data" object holds the account under "account", and handleSuccess
 * takes that unwrapped AccountInfo.
 */
package com.eldevan.genesis.app.api.handlers.account;

import com.eldevan.genesis.app.api.handlers.BasicHandler;
import com.eldevan.genesis.app.api.handlers.LoggedInHandler;
import com.eldevan.genesis.app.api.handlers.Response;
import com.eldevan.genesis.app.api.models.AccountInfo;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public abstract class AccountInfoHandler extends BasicHandler implements LoggedInHandler {

    public abstract void handleSuccess(final AccountInfo accountInfo);

    public static class AccountInfoData {
        private final AccountInfo accountInfo;

        @JsonCreator
        public AccountInfoData(@JsonProperty("account") AccountInfo accountInfo) {
            this.accountInfo = accountInfo;
        }

        public AccountInfo getAccountInfo() {
            return accountInfo;
        }

        @Override
        public String toString() {
            return "AccountInfoData [accountInfo=" + accountInfo + "]";
        }   
    }
    
    public final static class AccountInfoResponse extends Response<AccountInfoData> {

        @JsonCreator
        private AccountInfoResponse(@JsonProperty("okay") boolean okay,
                                     @JsonProperty("data") AccountInfoData data) {
            super(okay, data);
        }

    }

}
