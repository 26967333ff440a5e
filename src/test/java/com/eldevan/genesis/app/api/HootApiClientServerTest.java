/*
 * Calls HootApiClient, mostly through Accounts helpers, against the test server. It checks sign-up
 * and login with the session cookie, how a wrong password is reported, that logged-in calls work
 * with only the https port open, and how the download cache is sized from free space. Every test
 * first registers the device in setUp.
 */
package com.eldevan.genesis.app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.eldevan.genesis.app.api.handlers.account.LoginHandler.LoginError;
import com.eldevan.genesis.app.api.models.AccountInfo;
import com.eldevan.genesis.app.host.Accounts;
import com.eldevan.genesis.app.host.ServerTest;
import com.jakewharton.disklrucache.DiskLruCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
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

        // Clearing cookies first means any cookie found after login came from that login, not from
        // sign-up.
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
        // The error comes back as the string form of an EnumSet, here "[INVALID_LOGIN]".
        assertEquals(EnumSet.of(LoginError.INVALID_LOGIN).toString(), Accounts.login("bob", "wrong"));
    }

    @Test
    public void loggedInCallsGoOverHttps() throws Exception {
        Accounts.signUp("carol");
        server.stop();
        // The profile call and the image fetch both succeed with only port 443 answering, so
        // neither uses plain http.
        server.restart(0, 443);  // nothing answers plain http on port 80
        assertEquals("carol", Accounts.accountInfo().getUsername());
        assertTrue(HootApiClient.fetchUserImageSync(context, "carol", 64).length > 0);
    }

    @Test
    public void downloadCacheTakesTwoPercentOfTheFreeSpace() throws Exception {
        // The arguments are blockCount, freeBlocks and availableBlocks. With 4096-byte blocks,
        // 524288 blocks make 2 GiB and 262144 blocks make 1 GiB.
        ShadowStatFs.registerStats(context.getCacheDir(), 524288, 262144, 262144);  // 1 GiB free of 2 GiB
        // Queuing a download creates the cache singleton that is read next.
        HootApiClient.queueActionDownload(context, "a1");  // as a hoot's push does
        // The nested class's static INSTANCE and its diskLruCache field are reached by reflection,
        // with setAccessible so private members can be read.
        Field instance = Class.forName(HootApiClient.class.getName() + "$DownloadedActionCache").getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        Field cache = instance.getType().getDeclaredField("diskLruCache");
        cache.setAccessible(true);
        // 262144 × 4096 = 1073741824 bytes available; integer division by 50 (2%) gives 21474836.
        assertEquals(262144L * 4096 / 50, ((DiskLruCache) cache.get(instance.get(null))).getMaxSize());
    }
}
