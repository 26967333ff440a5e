package com.eldevan.genesis.app.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.EditText;

import com.eldevan.genesis.app.R;
import com.eldevan.genesis.app.api.models.Conversation;
import com.eldevan.genesis.app.api.models.ConversationAction;
import com.eldevan.genesis.app.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

import server.StubServer;

/** Recording a hoot on the camera page and sending it, in each of its forms. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    private StubServer server;
    private People people;

    @Before
    public void setUp() throws Exception {
        Host.freshProcess();
        server = StubServer.start(80, 443);
        people = new People().signUp("alice", "bob");
        Phone.declareCameras();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Stops the running recording with the record button and confirms it with this caption. */
    private static void stopAndConfirm(View recordPage, String headline, String caption) {
        Phone.idleFor(600);  // the record button turns into stop once the wheel starts
        recordPage.findViewById(R.id.recording_button).performClick();
        Phone.idleFor(2500);  // the recorder stops after the shortest length and a tail
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(headline, Phone.text(confirm.getWindow().getDecorView(), R.id.dialog_headline));
        if (caption != null) {
            ((EditText) confirm.findViewById(R.id.caption)).setText(caption);
        }
        confirm.findViewById(R.id.button_positive).performClick();
    }

    @Test
    public void replyCountsDownRecordsByItselfAndReachesTheConversation() throws Exception {
        people.as("bob").hoots("alice");
        people.as("alice");
        MRController controller = Phone.openTile(Phone.openStream(2), 0);
        Phone.play(Phone.page(controller, 0)).getOnCompletionListener().onCompletion(new MediaPlayer());
        final View record = Phone.page(controller, 1);
        Phone.createSurface(record);

        Host.idleUntil(() -> Phone.shown(record, R.id.movie_wheel));
        Phone.idleFor(50);
        assertEquals("3", Phone.text(record, R.id.movie_wheel));
        Phone.idleFor(1000);
        assertEquals("2", Phone.text(record, R.id.movie_wheel));
        Phone.idleFor(2000);
        assertFalse(Phone.shown(record, R.id.movie_wheel));
        assertTrue(Phone.shown(record, R.id.countdown_progress_bar));
        Phone.recorderWrites(controller, "alice's reply");
        stopAndConfirm(record, "Send this video?", "hi bob");
        assertEquals("Sent to bob!", ShadowToast.getTextOfLatestToast());
        assertTrue(controller.isFinishing());
        assertEquals("alice's reply", new String(Files.readAllBytes(Phone.stash(controller)[0].toPath()), "UTF-8"));

        Phone.idleFor(3000);
        Host.deliverStartedServices();
        assertEquals(0, Phone.stash(controller).length);
        people.as("bob");
        Conversation conversation = people.conversations().get(0);
        assertEquals(2, conversation.getActions().size());
        ConversationAction reply = conversation.getLastAction();
        assertEquals("alice", reply.getUsername());
        assertEquals("hi bob", reply.getCaptionText());
    }

    @Test
    public void worldwideTileRecordsOnTapAfterTheTipWithoutCountdownAndSendsToTheWorld() throws Exception {
        people.as("alice");
        MRController controller = Phone.openTile(Phone.openStream(1), 0);
        final View record = Phone.page(controller, 0);
        Phone.createSurface(record);
        Host.idleUntil(() -> Phone.shown(record, R.id.onboarding_layout));
        assertEquals("Send to the world!", Phone.text(record, R.id.headline));
        record.findViewById(R.id.onboarding_layout).performClick();
        Phone.idleFor(3500);
        assertFalse(Phone.shown(record, R.id.movie_wheel));
        assertFalse(Phone.shown(record, R.id.countdown_progress_bar));

        Phone.tap(record.findViewById(R.id.recording_button));
        Phone.idleFor(100);
        assertTrue(Phone.shown(record, R.id.countdown_progress_bar));
        Phone.recorderWrites(controller, "hello world");
        stopAndConfirm(record, "Send this video to the world?", "hi all");
        assertEquals("Sent to the world!", ShadowToast.getTextOfLatestToast());
        Phone.idleFor(3000);
        Host.deliverStartedServices();
        people.as("bob");
        assertEquals("hi all", people.worldwide().get(0).getCaptionText());
    }
}
