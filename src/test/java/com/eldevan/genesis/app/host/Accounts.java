package com.eldevan.genesis.app.host;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;

import com.eldevan.genesis.app.api.HootApiClient;
import com.eldevan.genesis.app.api.handlers.account.AccountInfoHandler;
import com.eldevan.genesis.app.api.handlers.account.CreateAccountHandler;
import com.eldevan.genesis.app.api.handlers.account.LoginHandler;
import com.eldevan.genesis.app.api.handlers.contact.ModifyContactsHandler;
import com.eldevan.genesis.app.api.models.AccountInfo;
import com.eldevan.genesis.app.utils.Utils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicReference;

/** Accounts made and used through the app's own calls (HootApiClient), as its screens make them. */
public final class Accounts {

    private Accounts() {
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The first client asks GCM for an id; the device delivers the registration (sign-up and login wait for it). */
    public static void registerDevice() throws Exception {
        HootApiClient.clearCookies(app());
        Host.deliverStartedServices();
    }

    /** Signs up (e-mail name@example.com) as Register does; returns "ok" or what went wrong. */
    public static String createAccount(String name, String password) throws Exception {
        AtomicReference<String> outcome = new AtomicReference<String>();
        HootApiClient.createAccount(app(), name, password, name + "@example.com", new CreateAccountHandler() {
            @Override
            public void handleSuccess() {
                outcome.set("ok");
            }

            @Override
            public void handleErrors(EnumSet<CreateAccountError> errors) {
                outcome.set(errors.toString());
            }

            @Override
            public void handleUnknownException(Throwable t) {
                outcome.set(t.toString());
            }

            @Override
            public void handleConnectionFailure(Context context) {
                outcome.set("connection failure");
            }
        });
        return await(outcome);
    }

    /** Logs in as Register does; returns "ok", "reset" with the token, or what went wrong. */
    public static String login(String usernameOrEmail, String password) throws Exception {
        AtomicReference<String> outcome = new AtomicReference<String>();
        HootApiClient.login(app(), usernameOrEmail, password, new LoginHandler() {
            @Override
            public void handleSuccess() {
                outcome.set("ok");
            }

            @Override
            public void handleForcePasswordChange(String resetToken, String username) {
                outcome.set("reset " + resetToken);
            }

            @Override
            public void handleErrors(EnumSet<LoginError> errors) {
                outcome.set(errors.toString());
            }

            @Override
            public void handleUnknownException(Throwable t) {
                outcome.set(t.toString());
            }

            @Override
            public void handleConnectionFailure(Context context) {
                outcome.set("connection failure");
            }
        });
        return await(outcome);
    }

    /** Each signs up (password pw) and, as Register then does, is the logged-in user; the last one stays. */
    public static void signUp(String... names) throws Exception {
        for (String name : names) {
            assertEquals("ok", createAccount(name, "pw"));
            Utils.handleLogin(Robolectric.buildActivity(Activity.class).setup().get(), name);
        }
    }

    /** Logs in (password pw) as Register does: the session cookie and the logged-in name switch. */
    public static void logIn(String name) throws Exception {
        assertEquals("ok", login(name, "pw"));
        Utils.handleLogin(Robolectric.buildActivity(Activity.class).setup().get(), name);
    }

    /** The logged-in user adds these people. */
    public static void addContacts(String... names) throws Exception {
        AtomicReference<String> outcome = new AtomicReference<String>();
        HootApiClient.addContacts(app(), Arrays.asList(names), modifyContactsHandler(outcome));
        assertEquals("ok", await(outcome));
    }

    /** Records "ok" or what went wrong with a change to the contacts. */
    public static ModifyContactsHandler modifyContactsHandler(AtomicReference<String> outcome) {
        return new ModifyContactsHandler() {
            @Override
            public void handleSuccess() {
                outcome.set("ok");
            }

            @Override
            public void handleErrors(EnumSet<ModifyContactsError> errors) {
                outcome.set(errors.toString());
            }

            @Override
            public void handleUnknownException(Throwable t) {
                outcome.set(t.toString());
            }
        };
    }

    /** The logged-in user's account as the server reports it. */
    public static AccountInfo accountInfo() throws Exception {
        AtomicReference<AccountInfo> account = new AtomicReference<AccountInfo>();
        HootApiClient.viewAccountInfo(app(), new AccountInfoHandler() {
            @Override
            public void handleSuccess(AccountInfo accountInfo) {
                account.set(accountInfo);
            }

            @Override
            public void handleUnknownException(Throwable t) {
                throw new AssertionError(t);
            }
        });
        return await(account);
    }

    private static <T> T await(AtomicReference<T> outcome) throws Exception {
        Host.idleUntil(() -> outcome.get() != null);
        return outcome.get();
    }
}
