package com.eldevan.genesis.app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.eldevan.genesis.app.api.handlers.account.AccountInfoHandler;
import com.eldevan.genesis.app.api.handlers.account.CreateAccountHandler;
import com.eldevan.genesis.app.api.handlers.account.CreateAccountHandler.CreateAccountError;
import com.eldevan.genesis.app.api.handlers.account.LoginHandler;
import com.eldevan.genesis.app.api.handlers.account.LoginHandler.LoginError;
import com.eldevan.genesis.app.api.models.AccountInfo;
import com.eldevan.genesis.app.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicReference;

import server.StubServer;

/** HootApiClient, as the app calls it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HootApiClientServerTest {

    private StubServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        Host.freshProcess();
        server = StubServer.start(80, 443);
        context = RuntimeEnvironment.getApplication();
        // The first client triggers the GCM registration; the device delivers it to GCMIntentService.
        HootApiClient.clearCookies(context);
        Host.deliverStartedServices();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void signUpThenLoginCarriesCookieToLoggedInCall() throws Exception {
        final AtomicReference<String> created = new AtomicReference<String>();
        HootApiClient.createAccount(context, "alice", "secret", "alice@example.com", new CreateAccountHandler() {
            @Override
            public void handleSuccess() {
                created.set("ok");
            }

            @Override
            public void handleErrors(EnumSet<CreateAccountError> errors) {
                created.set(errors.toString());
            }

            @Override
            public void handleUnknownException(Throwable t) {
                created.set(t.toString());
            }

            @Override
            public void handleConnectionFailure(Context context) {
                created.set("connection failure");
            }
        });
        Host.idleUntil(() -> created.get() != null);
        assertEquals("ok", created.get());

        HootApiClient.clearCookies(context);
        assertFalse(HootApiClient.fetchLoginCookieValue(context).isPresent());
        final AtomicReference<String> login = new AtomicReference<String>();
        HootApiClient.login(context, "alice", "secret", new RecordingLoginHandler(login));
        Host.idleUntil(() -> login.get() != null);
        assertEquals("ok", login.get());
        assertTrue(HootApiClient.fetchLoginCookieValue(context).isPresent());

        final AtomicReference<AccountInfo> account = new AtomicReference<AccountInfo>();
        HootApiClient.viewAccountInfo(context, new AccountInfoHandler() {
            @Override
            public void handleSuccess(AccountInfo accountInfo) {
                account.set(accountInfo);
            }

            @Override
            public void handleUnknownException(Throwable t) {
                throw new AssertionError(t);
            }
        });
        Host.idleUntil(() -> account.get() != null);
        assertEquals("alice", account.get().getUsername());
        assertEquals("alice@example.com", account.get().getEmail());
    }

    @Test
    public void wrongPasswordGivesInvalidLogin() throws Exception {
        final AtomicReference<String> created = new AtomicReference<String>();
        HootApiClient.createAccount(context, "bob", "right", "bob@example.com", new CreateAccountHandler() {
            @Override
            public void handleSuccess() {
                created.set("ok");
            }

            @Override
            public void handleErrors(EnumSet<CreateAccountError> errors) {
                created.set(errors.toString());
            }

            @Override
            public void handleUnknownException(Throwable t) {
                created.set(t.toString());
            }

            @Override
            public void handleConnectionFailure(Context context) {
                created.set("connection failure");
            }
        });
        Host.idleUntil(() -> created.get() != null);

        final AtomicReference<String> login = new AtomicReference<String>();
        HootApiClient.login(context, "bob", "wrong", new RecordingLoginHandler(login));
        Host.idleUntil(() -> login.get() != null);
        assertEquals(EnumSet.of(LoginError.INVALID_LOGIN).toString(), login.get());
    }

    private static class RecordingLoginHandler extends LoginHandler {
        private final AtomicReference<String> outcome;

        RecordingLoginHandler(AtomicReference<String> outcome) {
            this.outcome = outcome;
        }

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
    }
}
