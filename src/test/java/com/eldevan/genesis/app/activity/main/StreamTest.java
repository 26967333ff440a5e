/*
 * Drives HootController's conversations grid as alice against the test server. Each test signs up
 * three accounts, posts hoots as other users, then builds the activity and waits until the grid
 * has tiles. Tiles are read back as "names | time" strings in grid order, so assertions compare
 * plain text. One test checks order, unread counts, preview images and two refresh paths: a
 * pull-down swipe and re-tapping the tab. The other opens a tile's popup menu to nudge a
 * conversation's people and to hide it, including a hide the server rejects. The clock skew
 * property a test sets is cleared after each one.
 */
package com.eldevan.genesis.app.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.eldevan.genesis.app.R;
import com.eldevan.genesis.app.host.Host;
import com.eldevan.genesis.app.host.ServerTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The conversations stream (HootController page 1) and a tile's popup menu. */
@RunWith(RobolectricTestRunner.class)
public class StreamTest extends ServerTest {
    /**
     * Signed-up accounts. The chained calls show that as(name) picks who acts next, so every hoots
     * call must follow an as for its sender.
     */
    private People people;
    /**
     * Set only by openStreamAsAlice, so tiles(), waitForNames and the swipe work only after the
     * stream has been opened.
     */
    private GridView grid;

    @Before
    public void setUp() throws Exception {
        // Three fresh accounts per test: alice is the viewer, and bob and carol send to her.
        people = new People().signUp("alice", "bob", "carol");
    }

    @After
    public void tearDown() {
        // Clearing the skew keeps one test's clock offset from leaking into the tests that run
        // after it.
        System.clearProperty("stub.clock.skew");
    }

    /**
     * Switches to alice before building the activity, so the stream is loaded with her login. The
     * grid fills only after the fetch returns, so this waits until at least one child view exists.
     */
    private HootController openStreamAsAlice() throws Exception {
        people.as("alice");
        HootController controller = Robolectric.buildActivity(HootController.class).setup().get();
        grid = (GridView) controller.findViewById(R.id.grid_view);
        Host.idleUntil(() -> grid.getChildCount() > 0);
        return controller;
    }

    /** "names | time (unread)" of each tile, in grid order. */
    private List<String> tiles() {
        List<String> tiles = new ArrayList<String>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            // For example "bob, carol | 5 secs (2)", or "World | Videos from everyone" for the
            // worldwide tile.
            tiles.add(((TextView) tile.findViewById(R.id.grid_item_name)).getText() + " | "
                    + ((TextView) tile.findViewById(R.id.grid_item_ts)).getText());
        }
        return tiles;
    }

    /**
     * Passes only when the names, in order, equal expected exactly, so an extra or missing tile
     * keeps it waiting.
     */
    private void waitForNames(final String... expected) throws Exception {
        Host.idleUntil(() -> {
            List<String> names = new ArrayList<String>();
            for (String tile : tiles()) {
                // split takes a regex, so the pipe is escaped. "bob, carol | 3 secs (2)" gives
                // "bob, carol".
                names.add(tile.split(" \\| ")[0]);
            }
            return names.equals(Arrays.asList(expected));
        });
    }

    @Test
    public void streamListsNewestFirstWithNamesAgeUnreadFramesThenWorldwideAndRefreshes() throws Exception {
        // Ages are still expected in seconds below, so the stream must measure them against the
        // server's time, not the phone's.
        System.setProperty("stub.clock.skew", "-600");  // the phone's clock runs 10 minutes ahead of the server's
        // Two hoots from bob into one conversation with alice and carol give that tile the "(2)"
        // asserted below.
        people.as("bob").hoots("alice", "carol").hoots("alice", "carol");
        // carol's hoot to alice alone is newer, so her tile comes first.
        people.as("carol").hoots("alice").hootsWorldwide();
        HootController controller = openStreamAsAlice();

        List<String> tiles = tiles();
        assertEquals(3, tiles.size());
        // "secs?" accepts both "1 sec" and "5 secs". carol's single hoot carries no count in
        // parentheses, while bob's two show "(2)".
        assertTrue(tiles.get(0), tiles.get(0).matches("carol \\| \\d+ secs?"));
        assertTrue(tiles.get(1), tiles.get(1).matches("bob, carol \\| \\d+ secs? \\(2\\)"));
        // The worldwide tile ends the grid with fixed text instead of an age. It also appears in
        // the other test, where no worldwide hoot was sent.
        assertEquals("World | Videos from everyone", tiles.get(2));
        // Picasso hands decoded images over in 200 ms batches, on the clock the main looper moves.
        Host.idleUntil(() -> {
            // Each check moves the main looper's clock 200 ms so a pending batch can be delivered.
            // The loop ends once the first tile's preview has a drawable.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return ((ImageView) grid.getChildAt(0).findViewById(R.id.grid_item_action_preview)).getDrawable() != null;
        });

        // Swipe down on the grid (the empty place beside the worldwide tile).
        people.as("bob").hoots("alice");
        // Back to alice so the refresh loads her stream, not bob's.
        people.as("alice");
        // All three events share down time t. The move and up follow 50 ms and 100 ms later,
        // dragging at x=240 from y=220 to y=380, a 160 px pull downward.
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240, 220, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 240, 300, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 240, 380, 0));
        // bob's new hoot to alice alone starts a new conversation and is the newest, so it leads.
        waitForNames("bob", "carol", "bob, carol", "World");

        // The conversations tab, tapped while on the stream.
        people.as("carol").hoots("alice");
        people.as("alice");
        // Tapping the logo while already on the stream reloads it. The wait ends only when carol's
        // tile shows her two unread hoots.
        controller.switchTab(controller.findViewById(R.id.hoot_logo_in_actionbar));
        Host.idleUntil(() -> tiles().get(0).matches("carol \\| .* \\(2\\)"));
    }

    /**
     * The nudge is sent from bob's group tile at index 1. The hide is applied to carol's tile at
     * index 0, first against a 501 answer and then successfully.
     */
    @Test
    public void tileMenuHidesConversationAndNudgesItsPeople() throws Exception {
        people.as("bob").hoots("alice", "carol");
        people.as("carol").hoots("alice");
        openStreamAsAlice();
        waitForNames("carol", "bob, carol", "World");

        // Clicking the tile's detail area opens its popup menu. The item listener is then called
        // directly, as a user's pick would call it.
        grid.getChildAt(1).findViewById(R.id.layout_for_detail).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_nudge));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The prompt names the conversation's other people and leaves out alice.
        assertEquals("Ask bob and carol for a video:",
                ((TextView) dialog.findViewById(R.id.nudge_prompt)).getText().toString());
        ((EditText) dialog.findViewById(R.id.input)).setText("say hi");
        dialog.findViewById(R.id.button_positive).performClick();
        assertEquals("Nudge sent.", ShadowToast.getTextOfLatestToast());
        // The nudge goes out only after main-looper time passes and the started services run, so
        // both steps come before the outbox is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Host.deliverStartedServices();
        // There is one push per recipient, bob's first. For bob the sender and text are checked;
        // for carol only the prefix.
        assertTrue(server.store.outbox.toString(), server.store.outbox.get(0).matches(
                "push nudge to bob: .* from_username=alice nudge_text=say hi"));
        assertTrue(server.store.outbox.get(1).startsWith("push nudge to carol: "));

        server.failStatus = 501;  // a hide the server answers with a status the app has no handling for
        grid.getChildAt(0).findViewById(R.id.layout_for_detail).performClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_hide));
        Host.idleUntil(() -> "Something went wrong.".equals(ShadowToast.getTextOfLatestToast()));
        // Reset to 0 so the retried hide is answered normally.
        server.failStatus = 0;
        // The failed hide left the grid as it was, so index 0 is still carol's tile.
        grid.getChildAt(0).findViewById(R.id.layout_for_detail).performClick();
        menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_hide));
        Host.idleUntil(() -> "Conversation hidden.".equals(ShadowToast.getTextOfLatestToast()));
        // Only carol's conversation is gone; the group tile and World remain.
        waitForNames("bob, carol", "World");
        // The server now lists only the three-person conversation for alice, so the hide was
        // stored there and not only dropped from the grid.
        assertEquals(1, people.conversations().size());
        assertEquals(3, people.conversations().get(0).getConversationParticipants().size());
    }
}
