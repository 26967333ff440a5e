/*
 * Exercises MRController, the pager that plays a conversation's hoots, opened through Phone
 * helpers by tapping a stream tile. Each test signs up three users and declares cameras, posts
 * hoots, opens the stream as Alice and walks the pager, whose position is read from the static
 * mPager. The first test follows one conversation from its first unviewed hoot, played from the
 * download cache, through the pause overlay and the viewers dialog to the recorder page. It then
 * checks that the server marked the hoots viewed. The other two tests cover downloads or
 * preparation that fail and end watching with a toast, and worldwide hoots that can be hearted or
 * reported.
 */
package com.eldevan.genesis.app.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.eldevan.genesis.app.R;
import com.eldevan.genesis.app.api.models.ConversationAction;
import com.eldevan.genesis.app.host.Host;
import com.eldevan.genesis.app.host.ServerTest;
import com.google.common.io.ByteStreams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import server.StubServer;

/** Watching hoots in MRController, opened from a stream tile. */
@RunWith(RobolectricTestRunner.class)
public class WatchTest extends ServerTest {
    /**
     * Signed-up accounts; as(name) chooses who acts next.
     */
    private People people;

    @Before
    public void setUp() throws Exception {
        people = new People().signUp("Alice", "bob", "carol");
        // Set in setUp so the cameras are declared before any test opens a controller, whose last
        // page is the recorder.
        Phone.declareCameras();
    }

    @Test
    public void tileOpensFirstUnviewedHootPlayedFromTheCacheMarkedViewedThenNextHootAndTheRecorder() throws Exception {
        // Each user sends one hoot to the two others, so all three land in one conversation in the
        // order Alice, bob, carol. Alice's own hoot needs no viewing, so the pager opens on bob's
        // at position 1.
        people.as("Alice").hoots("bob", "carol");
        people.as("bob").hoots("Alice", "carol");
        people.as("carol").hoots("Alice", "bob");
        people.as("Alice");
        // The argument matches the number of tiles expected: here the conversation and the World
        // tile. Tile 0 is the conversation.
        MRController controller = Phone.openTile(Phone.openStream(2), 0);
        assertEquals(1, MRController.mPager.getCurrentItem());
        View bobs = Phone.page(controller, 1);
        assertEquals("bob", Phone.text(bobs, R.id.contextHeader));
        // The other two people's faces; not Alice's own (whose name has a capital).
        assertTrue(Phone.shown(bobs, R.id.grid_item_userimage_left) && Phone.shown(bobs, R.id.grid_item_userimage_right));
        assertFalse(Phone.shown(bobs, R.id.grid_item_userimage_right_top));

        Phone.play(bobs);
        Uri uri = Uri.parse(Phone.video(bobs).getVideoURIString());
        // Only the part up to the last slash is compared. The last segment holds a file path under
        // the cache dir, which is checked next.
        assertEquals("content://com.eldevan.genesis.app.cachedaction/", uri.toString().replaceFirst("[^/]*$", ""));
        assertTrue(uri.getLastPathSegment().startsWith(controller.getCacheDir() + "/DownloadedActions/"));
        // Reading through the content resolver shows the provider serves the cached file's bytes.
        assertTrue(new String(ByteStreams.toByteArray(controller.getContentResolver().openInputStream(uri)), "UTF-8")
                .startsWith("video 2 "));  // bob's upload, as the player reads it
        // One second of playback, then completion, moves the pager on to carol's hoot at position
        // 2.
        Phone.idleFor(1000);
        Phone.complete(bobs);
        assertEquals(2, MRController.mPager.getCurrentItem());

        // Pausing carol's hoot shows the overlay; mute and loop act on the player.
        View carols = Phone.page(controller, 2);
        MediaPlayer player = Phone.play(carols);
        // An ACTION_UP on the video view is the tap that pauses it.
        Phone.touch(carols.findViewById(R.id.actionVideoView), MotionEvent.ACTION_UP);
        for (int id : new int[] {R.id.paused_layout_container, R.id.mute_button, R.id.loop_button, R.id.leave_watching,
                R.id.recipient_userimages}) {
            assertTrue(Phone.shown(carols, id));
        }
        carols.findViewById(R.id.mute_button).performClick();
        assertTrue(MRController.isMuted());
        // Muting sets the player's left volume to exactly 0 (a delta of 0), and the button
        // switches to the sound-off drawable.
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        assertEquals(R.drawable.ic_action_soundoff_white,
                shadowOf(((ImageView) carols.findViewById(R.id.mute_button)).getDrawable()).getCreatedFromResId());
        carols.findViewById(R.id.loop_button).performClick();
        assertTrue(player.isLooping());

        // Who saw it: carol (who sent it) and Alice herself; bob not yet.
        carols.findViewById(R.id.recipient_userimages).performClick();
        // Idling with no time passing lets posted work run, so the dialog exists before
        // getLatestDialog reads it.
        Phone.idleFor(0);
        Dialog seen = ShadowDialog.getLatestDialog();
        int[] names = {R.id.username_1, R.id.username_2, R.id.username_3};
        int[] ticks = {R.id.viewed_1, R.id.viewed_2, R.id.viewed_3};
        // Builds one string of each name followed by "+" for a visible tick or "-" otherwise. For
        // example, "Alice+ bob- carol+ " checks order and ticks in one assert.
        String rows = "";
        for (int i = 0; i < 3; i++) {
            rows += Phone.text(seen.getWindow().getDecorView(), names[i])
                    + (seen.findViewById(ticks[i]).getVisibility() == View.VISIBLE ? "+ " : "- ");
        }
        assertEquals("Alice+ bob- carol+ ", rows);
        seen.cancel();  // dismissing it plays on
        Phone.idleFor(0);
        Phone.complete(carols);
        assertEquals(3, MRController.mPager.getCurrentItem());  // the recorder

        // After three seconds and a run of the started services, the server's copy shows bob's and
        // carol's hoots (indices 1 and 2) as viewed.
        Phone.idleFor(3000);
        Host.deliverStartedServices();
        List<ConversationAction> actions = people.conversations().get(0).getActions();
        assertTrue(actions.get(1).isViewed() && actions.get(2).isViewed());
    }

    /** Waits, as time passes, for the toast, and checks that watching ends. */
    private void waitForToastAndFinish(final MRController controller, final String text) throws Exception {
        // Each check moves the clock 250 ms, so a five-second limit inside the app is passed after
        // 20 checks.
        Host.idleUntil(() -> {
            Phone.idleFor(250);
            return text.equals(ShadowToast.getTextOfLatestToast());
        });
        // The toast alone is not enough: the controller must also be finishing.
        assertTrue(controller.isFinishing());
        // Reset so the next call cannot match text left over from this one.
        ShadowToast.reset();
    }

    @Test
    public void downloadThatFailsOrVideoThatNeverPreparesEndsWatchingWithItsMessage() throws Exception {
        people.as("bob").hoots("Alice");
        people.as("Alice");
        // Kept and reused for each tap below, so every retry opens tile 0 of the same stream.
        HootController stream = Phone.openStream(2);

        server.stop();  // no connection
        waitForToastAndFinish(Phone.openTile(stream, 0), "Can't connect. Check your network.");

        // Tried again with the server back but without its hoots (a new, empty one): 404.
        server = StubServer.start(80, 443);
        // The new server starts with no data, so the accounts are signed up again. The
        // conversation the old stream still shows is unknown to it, which gives the 404.
        people.signUp("Alice", "bob");
        waitForToastAndFinish(Phone.openTile(stream, 0), "This video could not be played.");
        server.failStatus = 501;  // a status the app has no handling of its own for
        waitForToastAndFinish(Phone.openTile(stream, 0), "This video could not be played.");
        server.failStatus = 0;

        // A download that the player never gets ready within 5 seconds.
        people.as("bob").hoots("Alice");
        people.as("Alice");
        // A fresh stream is opened because the earlier one lists a conversation that belonged to
        // the stopped server.
        MRController controller = Phone.openTile(Phone.openStream(2), 0);
        final View page = Phone.page(controller, 0);
        // A URI means the download finished; only preparation is left, and nothing here calls
        // onPrepared.
        Host.idleUntil(() -> Phone.video(page).getVideoURIString() != null);
        waitForToastAndFinish(controller, "This video could not be played.");
    }

    @Test
    public void worldwideTileShowsWorldHootsToHeartAndToReportWhichMovesOnAndHidesIt() throws Exception {
        // Two worldwide hoots from carol. Alice has no conversations, so the stream has one tile,
        // World.
        people.as("carol").hootsWorldwide().hootsWorldwide();
        people.as("Alice");
        MRController controller = Phone.openTile(Phone.openStream(1), 0);
        assertEquals(3, MRController.mPager.getAdapter().getCount());  // two hoots and the recorder
        View first = Phone.page(controller, 0);
        // Worldwide pages show one full-size face and a report button.
        assertTrue(Phone.shown(first, R.id.grid_item_userimage_full) && Phone.shown(first, R.id.abuse_button));

        // Reported while it loads: the next hoot comes up.
        Host.idleUntil(() -> Phone.video(first).getVideoURIString() != null);
        first.findViewById(R.id.abuse_button).performClick();
        Phone.idleFor(0);
        Dialog report = ShadowDialog.getLatestDialog();
        assertEquals("Report this video as inappropriate?",
                Phone.text(report.getWindow().getDecorView(), R.id.dialog_description));
        report.findViewById(R.id.button_positive).performClick();
        assertEquals("Reported. Thanks!", ShadowToast.getTextOfLatestToast());
        // Confirming the report moves the pager from position 0 to 1.
        assertEquals(1, MRController.mPager.getCurrentItem());
        Phone.video(first).getOnPreparedListener().onPrepared(new MediaPlayer());  // its player, late

        View second = Phone.page(controller, 1);
        Phone.play(second);
        second.findViewById(R.id.heart_button_helper).performClick();
        Phone.idleFor(3000);
        Host.deliverStartedServices();
        String push = server.store.outbox.get(0);
        // total_hearts=1 because this is the only heart so far.
        assertTrue(push, push.matches("push ww_heart to carol: action_id=\\S+ total_hearts=1"));
        assertTrue(people.worldwide().isEmpty());  // one reported, one seen
        // bob still sees both, so reporting and viewing removed them only from Alice's list.
        people.as("bob");
        assertEquals(2, people.worldwide().size());
    }
}
