package com.eldevan.genesis.app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.eldevan.genesis.app.api.handlers.account.LoginHandler.LoginError;
import com.eldevan.genesis.app.api.models.AccountInfo;
import com.eldevan.genesis.app.host.Accounts;
import com.eldevan.genesis.app.host.ServerTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.EnumSet;

/** HootApiClient, as the app calls it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HootApiClientServerTest extends ServerTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The first client triggers the GCM registration; the device delivers it to GCMIntentService.
        Accounts.registerDevice();
    }

    @Test
    public void signUpThenLoginCarriesCookieToLoggedInCall() throws Exception {
        assertEquals("ok", Accounts.createAccount("alice", "secret"));

        HootApiClient.clearCookies(context);
        assertFalse(HootApiClient.fetchLoginCookieValue(context).isPresent());
        assertEquals("ok", Accounts.login("alice", "secret"));
        assertTrue(HootApiClient.fetchLoginCookieValue(context).isPresent());

        AccountInfo account = Accounts.accountInfo();
        assertEquals("alice", account.getUsername());
        assertEquals("alice@example.com", account.getEmail());
    }

    @Test
    public void wrongPasswordGivesInvalidLogin() throws Exception {
        Accounts.createAccount("bob", "right");
        assertEquals(EnumSet.of(LoginError.INVALID_LOGIN).toString(), Accounts.login("bob", "wrong"));
    }
}
