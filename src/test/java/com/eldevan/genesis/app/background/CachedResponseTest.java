/*
 * Checks that HootController's stream, the contacts list and the user's profile still fill in when
 * the server is stopped or answers 503. They are filled from responses kept in ResponseCacheDb
 * after an earlier successful load. setUp registers the device, signs up bob and alice, adds bob
 * as a contact and queues a hoot to him. It then lets time pass and runs the started services so
 * the hoot reaches the server. The test opens the same screens three times (normal, server
 * stopped, server failing) through one helper, which builds the activity, waits for the expected
 * rows and destroys the activity.
 */
package com.eldevan.genesis.app.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.eldevan.genesis.app.R;
import com.eldevan.genesis.app.activity.main.HootController;
import com.eldevan.genesis.app.activity.main.UserFragment;
import com.eldevan.genesis.app.db.ResponseCacheDb;
import com.eldevan.genesis.app.host.Accounts;
import com.eldevan.genesis.app.host.Host;
import com.eldevan.genesis.app.host.ServerTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** With the server down or failing, the stream, contacts and profile show what was last fetched. */
@RunWith(RobolectricTestRunner.class)
public class CachedResponseTest extends ServerTest {

    @Before
    public void setUp() throws Exception {
        Accounts.registerDevice();
        // The profile checked later reads alice, the second name here.
        Accounts.signUp("bob", "alice");
        Accounts.addContacts("bob");
        Steps.queueHoot("hello", "bob");
        // Three seconds of waiting and a run of the started services send the queued hoot, so the
        // stream has a conversation with bob.
        Steps.wait(Duration.ofSeconds(3));
        Host.deliverStartedServices();
    }

    @Test
    public void streamContactsAndProfileShowLastResponseWhenServerIsDownOrAnswers5xx() throws Exception {
        openAndSeeConversationContactAndProfile();
        // The first, normal load raises no toast.
        assertNull(ShadowToast.getLatestToast());
        for (String key : new String[] {"conversations/actionable", "contacts", "user/profile"}) {
            // Waits for each path the screens fetch. Without this the server could stop before a
            // response is stored, and the later loads would have nothing to show.
            Host.idleUntil(() -> ResponseCacheDb.getInstance(Steps.app()).fetchValue(key).isPresent());  // written aside
        }

        server.stop();
        openAndSeeConversationContactAndProfile();
        // The screens still fill, which the helper's waits prove, and one toast reports the
        // failure.
        assertEquals("Can't connect. Check your network.", ShadowToast.getTextOfLatestToast());

        // Reset so the toast from the stopped server cannot satisfy the next assert.
        ShadowToast.reset();
        server.restart(80, 443);
        // A 503 gives the same toast as no connection, and the screens again fill from stored
        // responses.
        server.failStatus = 503;
        openAndSeeConversationContactAndProfile();
        assertEquals("Can't connect. Check your network.", ShadowToast.getTextOfLatestToast());
    }

    /** The stream (page 1), then the contacts page with the user's own profile on top. */
    private static void openAndSeeConversationContactAndProfile() throws Exception {
        ActivityController<HootController> controller = Robolectric.buildActivity(HootController.class).setup();
        GridView stream = (GridView) controller.get().findViewById(R.id.grid_view);
        // The conversation with bob, then the worldwide tile.
        Host.idleUntil(() -> stream.getAdapter() != null && stream.getAdapter().getCount() == 2);

        // Switches to the user tab, then scans every fragment and keeps the last UserFragment
        // found. If none is found, user stays null and the next line fails.
        controller.get().findViewById(R.id.user_tab).performClick();
        UserFragment user = null;
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            user = fragment instanceof UserFragment ? (UserFragment) fragment : user;
        }
        ListView contacts = (ListView) user.getView().findViewById(android.R.id.list);
        TextView name = (TextView) user.getView().findViewById(R.id.username);
        // The header row, then a row of contacts: bob.
        Host.idleUntil(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 2
                && "alice".equals(name.getText().toString()));
        // Row 0 is the header, so bob's row is at index 1. Its item's toString is expected to
        // contain "username=bob".
        assertTrue(contacts.getAdapter().getItem(1).toString().contains("username=bob"));
        // Each call tears its activity down, so the next call builds a fresh one that fetches
        // again.
        controller.pause().stop().destroy();
    }
}
