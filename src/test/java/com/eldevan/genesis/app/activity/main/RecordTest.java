/*
 * Tests recording a hoot on the camera page and sending it, each driving real screens through
 * Phone and checking what the server holds afterwards through People. Every test starts with alice
 * and bob signed up and the cameras declared. A test logs in as the sender, opens the screen that
 * records, waits for the surface and countdown, writes the recording file and stops. It then
 * confirms with a caption, advances the clock and delivers started services so the queued upload
 * runs. Finally it logs in as a recipient to read the conversation or worldwide list. Other tests
 * check ChooseRecipients, its restored dialog, its error toast, orientation listeners and the
 * share-by-link path.
 */
package com.eldevan.genesis.app.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.eldevan.genesis.app.R;
import com.eldevan.genesis.app.api.models.Contact;
import com.eldevan.genesis.app.api.models.Conversation;
import com.eldevan.genesis.app.api.models.ConversationAction;
import com.eldevan.genesis.app.api.models.NudgeReceivedNotification;
import com.eldevan.genesis.app.api.notify.NotificationHandler;
import com.eldevan.genesis.app.host.Host;
import com.eldevan.genesis.app.host.ServerTest;
import com.google.common.base.Optional;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Recording a hoot on the camera page and sending it, in each of its forms. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest extends ServerTest {
    /**
     * Built fresh for each test in setUp; it carries the logged-in user between the app's screens
     * and the server checks.
     */
    private People people;

    @Before
    public void setUp() throws Exception {
        // bob signs up last, so he stays logged in until a test switches user.
        people = new People().signUp("alice", "bob");
        Phone.declareCameras();
    }

    /** Stops the running recording with the record button and confirms it with this caption. */
    private static void stopAndConfirm(View recordPage, String headline, String caption) {
        Phone.idleFor(600);  // the record button turns into stop once the wheel starts
        recordPage.findViewById(R.id.recording_button).performClick();
        Phone.idleFor(2500);  // the recorder stops after the shortest length and a tail
        // The latest dialog is the confirm dialog; its headline tells a reply from a worldwide
        // hoot.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(headline, Phone.text(confirm.getWindow().getDecorView(), R.id.dialog_headline));
        // With null, nothing is typed and the dialog keeps its prefilled caption; the nudge test
        // relies on that.
        if (caption != null) {
            ((EditText) confirm.findViewById(R.id.caption)).setText(caption);
        }
        confirm.findViewById(R.id.button_positive).performClick();
    }

    @Test
    public void replyCountsDownRecordsByItselfAndReachesTheConversation() throws Exception {
        // bob's hoot to alice gives her stream one tile more than the worldwide test's stream,
        // which waits for 1 tile.
        people.as("bob").hoots("alice");
        people.as("alice");
        MRController controller = Phone.openTile(Phone.openStream(2), 0);
        // On a conversation tile, page 0 is the watch page; playing it through to completion leads
        // to the record page at position 1.
        Phone.play(Phone.page(controller, 0));
        Phone.complete(Phone.page(controller, 0));
        final View record = Phone.page(controller, 1);
        Phone.createSurface(record);

        Host.idleUntil(() -> Phone.shown(record, R.id.movie_wheel));
        // Worked timeline of the countdown: at 50 ms the wheel shows "3", at 1050 ms "2", and by
        // 3050 ms the wheel is gone and the recording progress bar shows.
        Phone.idleFor(50);
        assertEquals("3", Phone.text(record, R.id.movie_wheel));
        Phone.idleFor(1000);
        assertEquals("2", Phone.text(record, R.id.movie_wheel));
        Phone.idleFor(2000);
        assertFalse(Phone.shown(record, R.id.movie_wheel));
        assertTrue(Phone.shown(record, R.id.countdown_progress_bar));
        // Written while recording, before stop, so the upload carries exactly these bytes.
        Phone.recorderWrites(controller, "alice's reply");
        stopAndConfirm(record, "Send this video?", "hi bob");
        assertEquals("Sent to bob!", ShadowToast.getTextOfLatestToast());
        assertTrue(controller.isFinishing());
        // Right after sending, the recording is still the only stash file, waiting to be uploaded.
        assertEquals("alice's reply", new String(Files.readAllBytes(Phone.stash(controller)[0].toPath()), "UTF-8"));

        // Three seconds let the app queue its flush, and delivering the started service runs it;
        // an empty stash afterwards shows the file was uploaded and removed.
        Phone.idleFor(3000);
        Host.deliverStartedServices();
        assertEquals(0, Phone.stash(controller).length);
        people.as("bob");
        Conversation conversation = people.conversations().get(0);
        // Two actions: bob's hoot and alice's reply.
        assertEquals(2, conversation.getActions().size());
        ConversationAction reply = conversation.getLastAction();
        assertEquals("alice", reply.getUsername());
        assertEquals("hi bob", reply.getCaptionText());
    }

    @Test
    public void worldwideTileRecordsOnTapAfterTheTipWithoutCountdownAndSendsToTheWorld() throws Exception {
        people.as("alice");
        // With no conversations the stream has a single tile, and its tile opens straight onto a
        // record page at position 0.
        MRController controller = Phone.openTile(Phone.openStream(1), 0);
        final View record = Phone.page(controller, 0);
        Phone.createSurface(record);
        Host.idleUntil(() -> Phone.shown(record, R.id.onboarding_layout));
        assertEquals("Send to the world!", Phone.text(record, R.id.headline));
        record.findViewById(R.id.onboarding_layout).performClick();
        // 3500 ms outlasts the 3-second countdown of the reply test, so with both the wheel and
        // the progress bar hidden no recording started by itself.
        Phone.idleFor(3500);
        assertFalse(Phone.shown(record, R.id.movie_wheel));
        assertFalse(Phone.shown(record, R.id.countdown_progress_bar));

        // A tap starts recording, and the progress bar shows within 100 ms.
        Phone.tap(record.findViewById(R.id.recording_button));
        Phone.idleFor(100);
        assertTrue(Phone.shown(record, R.id.countdown_progress_bar));
        Phone.recorderWrites(controller, "hello world");
        stopAndConfirm(record, "Send this video to the world?", "hi all");
        assertEquals("Sent to the world!", ShadowToast.getTextOfLatestToast());
        Phone.idleFor(3000);
        Host.deliverStartedServices();
        people.as("bob");
        // bob has not seen alice's worldwide hoot yet, so it is first in his list with her
        // caption.
        assertEquals("hi all", people.worldwide().get(0).getCaptionText());
    }

    /** HootController's camera page, recorded on by tapping and holding, with no recipients yet. */
    private View holdToRecordOnCameraPage(HootController controller) throws Exception {
        // Position 2 of the stream's pager is the camera page.
        controller.switchTab(controller.findViewById(R.id.camera_tab));
        final View record = Phone.page(controller, 2);
        Phone.createSurface(record);
        Host.idleUntil(() -> Phone.shown(record, R.id.onboarding_layout));
        record.findViewById(R.id.onboarding_layout).performClick();
        View button = record.findViewById(R.id.recording_button);
        // Press and hold: down, 700 ms of recording, the file written, then up, and 2500 ms for
        // the recorder to stop. No recipients are set, so the page starts ChooseRecipients for a
        // result instead of confirming.
        Phone.touch(button, MotionEvent.ACTION_DOWN);
        Phone.idleFor(700);
        assertTrue(Phone.shown(record, R.id.countdown_progress_bar));
        Phone.recorderWrites(controller, "to my friends");
        Phone.touch(button, MotionEvent.ACTION_UP);
        Phone.idleFor(2500);
        return record;
    }

    /** Opens the ChooseRecipients the camera page started, once its contacts have loaded, past its tip. */
    private static ChooseRecipients chooseRecipients(ActivityController<ChooseRecipients> screen, final int contacts)
            throws Exception {
        // Focus is given to the window as a shown screen would have. The wait needs the list to
        // hold exactly this many contacts, which is 0 when the user has none.
        ChooseRecipients chooser = screen.setup().windowFocusChanged(true).get();
        final ListView list = chooser.getListView();
        Host.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == contacts);
        chooser.findViewById(R.id.onboarding_layout).performClick();  // the first-time tip, tapped away
        Phone.idleFor(20);
        return chooser;
    }

    @Test
    public void cameraPageChoosesContactsAndAnAddressBookPickThenSends() throws Exception {
        // dave signs up but is not one of alice's contacts; he is reached only through the
        // address-book pick.
        people.signUp("carol", "dave").as("alice").adds("bob", "carol");
        RoboCursor book = new RoboCursor();
        // A fake Email provider with one row, served to the e-mail autocomplete through the
        // content resolver.
        book.setColumnNames(Arrays.asList(Email.DISPLAY_NAME, Email.DATA, Email.LOOKUP_KEY));
        book.setResults(new Object[][] {{"Dave", "dave@example.com", "1"}});
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(Email.CONTENT_URI, book);
        HootController controller = Phone.openStream(1);
        holdToRecordOnCameraPage(controller);

        ShadowActivity.IntentForResult pick = shadowOf(controller).getNextStartedActivityForResult();
        ChooseRecipients chooser = chooseRecipients(Robolectric.buildActivity(ChooseRecipients.class, pick.intent), 2);
        ListView list = chooser.getListView();
        assertEquals("bob", Phone.text(list.getChildAt(0), R.id.display_name));
        assertEquals("carol", Phone.text(list.getChildAt(1), R.id.display_name));
        // With bob checked, send is enabled and share is not; the share-by-link test has share
        // clickable with an empty list.
        list.getChildAt(0).performClick();
        assertTrue(chooser.findViewById(R.id.send).isClickable());
        assertFalse(chooser.findViewById(R.id.share).isClickable());

        // Typing offers the phone's e-mail contacts; picking one adds it on top, checked.
        final AutoCompleteTextView email = (AutoCompleteTextView) chooser.findViewById(R.id.email_textview);
        email.requestFocus();
        email.setText("dav");
        Host.idleUntil(() -> email.getAdapter().getCount() == 1);
        email.showDropDown();  // as the framework does once the filter is done
        // The dropdown list lives in AutoCompleteTextView's private mPopup field, read by
        // reflection.
        ListView suggestions = ((ListPopupWindow) ReflectionHelpers.getField(email, "mPopup")).getListView();
        Phone.idleFor(20);
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        Phone.idleFor(20);
        // Three rows: dave's address on top, then bob and carol.
        assertEquals(3, list.getAdapter().getCount());
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.checkbox)).isChecked());
        assertEquals("dave@example.com", Phone.text(list.getChildAt(0), R.id.display_name));

        chooser.findViewById(R.id.send).performClick();
        Phone.idleFor(0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((EditText) confirm.findViewById(R.id.caption)).setText("for you");
        confirm.findViewById(R.id.button_positive).performClick();
        assertTrue(chooser.isFinishing());
        // The chooser's result code and intent are handed to the stream by hand; only then does it
        // send and show the toast.
        shadowOf(controller).receiveResult(pick.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        assertEquals("Sent to bob and dave@example.com!", ShadowToast.getTextOfLatestToast());
        Phone.idleFor(3000);
        Host.deliverStartedServices();
        people.as("dave");
        Conversation conversation = people.conversations().get(0);
        // toString of each participant is cut down to the username, for example
        // "ConversationParticipant [username=bob, displayName=null]" becomes "bob".
        assertEquals("[alice, bob, dave]", conversation.getRecentParticipants(Optional.<String>absent()).toString()
                .replaceAll("ConversationParticipant \\[username=(\\w+), displayName=null\\]", "$1"));
        assertEquals("for you", conversation.getLastAction().getCaptionText());
    }

    /** ChooseRecipients, started for a recorded video with these contacts to send it to. */
    private static Intent chooserWithTargets(String... usernames) {
        ArrayList<Contact> targets = new ArrayList<Contact>();
        for (String username : usernames) {
            targets.add(new Contact(username, null));
        }
        // Built as the camera page would start the chooser, with a stash file name and the target
        // contacts in the extras.
        return new Intent(RuntimeEnvironment.getApplication(), ChooseRecipients.class)
                .putExtra(MRHootFragment.SAVED_ACTION_VIDEO_FILENAME_TAG, "Stash_0.mp4")
                .putExtra(ActionableConversationsStream.TARGET_CONTACTS_LIST_TAG, targets);
    }

    @Test
    public void targetUncheckedStaysUncheckedAfterComingBackAndRestoredConfirmDialogCancels() throws Exception {
        people.signUp("carol").as("alice").adds("bob", "carol");
        ActivityController<ChooseRecipients> screen = Robolectric.buildActivity(ChooseRecipients.class,
                chooserWithTargets("bob"));
        ChooseRecipients chooser = chooseRecipients(screen, 2);
        ListView list = chooser.getListView();
        // bob is the target, so his row starts checked.
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.checkbox)).isChecked());
        list.getChildAt(0).performClick();  // bob unchecked
        // Leaving for the find screen and coming back must not re-check the target.
        chooser.findContacts(null);  // the Find button
        screen.pause().stop().restart().start().resume();  // and back from finding contacts

        // An address typed in rebuilds the list; bob stays unchecked.
        final AutoCompleteTextView email = (AutoCompleteTextView) chooser.findViewById(R.id.email_textview);
        Host.idleUntil(() -> email.getAdapter() != null);
        email.setText("dave@example.com");
        // GO on an address adds it to the list's top, so bob moves to index 1 and has to stay
        // unchecked.
        email.onEditorAction(EditorInfo.IME_ACTION_GO);
        Phone.idleFor(20);
        assertEquals("bob", Phone.text(list.getChildAt(1), R.id.display_name));
        assertFalse(((CheckBox) list.getChildAt(1).findViewById(R.id.checkbox)).isChecked());

        // The confirm dialog, re-created with the screen in a new process, is cancelled with back.
        chooser.findViewById(R.id.send).performClick();
        Phone.idleFor(0);
        Bundle state = new Bundle();
        // Saving state and destroying, then building a new screen from that state, re-creates the
        // confirm dialog fragment tagged "hooting" as a new process would.
        screen.pause().stop().saveInstanceState(state).destroy();
        ChooseRecipients restored = Robolectric.buildActivity(ChooseRecipients.class, chooserWithTargets("bob"))
                .setup(state).get();
        Phone.idleFor(0);
        DialogFragment confirm = (DialogFragment) restored.getSupportFragmentManager().findFragmentByTag("hooting");
        // Cancelling, as back does, must remove the restored fragment.
        confirm.getDialog().cancel();
        Phone.idleFor(0);
        assertNull(restored.getSupportFragmentManager().findFragmentByTag("hooting"));
    }

    @Test
    public void contactsTheServerFailsToListAreTold() throws Exception {
        people.as("alice").adds("bob");
        server.failStatus = 501;  // a status the app has no handling of its own for
        // No targets; the failing contact list must end in the generic error toast.
        Robolectric.buildActivity(ChooseRecipients.class, chooserWithTargets()).setup();
        Host.idleUntil(() -> "Something went wrong.".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Orientation listeners registered with the device's sensors. */
    private static int orientationListeners() {
        int listeners = 0;
        for (SensorEventListener listener : shadowOf((SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE)).getListeners()) {
            // The prefix match also catches nested classes, whose names take the form Outer$Inner.
            if (listener.getClass().getName().startsWith(OrientationEventListener.class.getName())) {
                listeners++;
            }
        }
        return listeners;
    }

    @Test
    public void recordScreenStopsListeningToOrientationWhenLeft() throws Exception {
        people.as("alice");
        HootController stream = Phone.openStream(1);
        int before = orientationListeners();
        Phone.tap(((GridView) stream.findViewById(R.id.grid_view)).getChildAt(0)
                .findViewById(R.id.layout_for_action_preview));
        ActivityController<MRController> screen = Robolectric.buildActivity(MRController.class,
                shadowOf(stream).getNextStartedActivity()).setup();
        // Opening the record screen adds exactly one orientation listener, and destroying it must
        // remove that one.
        assertEquals(before + 1, orientationListeners());
        screen.pause().stop().destroy();  // it finishes itself once stopped
        assertEquals(before, orientationListeners());
    }

    @Test
    public void shareByLinkQueuesTheHootUnderAShortLinkAndOpensAShareChooser() throws Exception {
        people.as("alice");
        HootController controller = Phone.openStream(1);
        View record = holdToRecordOnCameraPage(controller);
        ShadowActivity.IntentForResult pick = shadowOf(controller).getNextStartedActivityForResult();
        ChooseRecipients chooser = chooseRecipients(Robolectric.buildActivity(ChooseRecipients.class, pick.intent), 0);
        // With no contacts, share is clickable.
        assertTrue(chooser.findViewById(R.id.share).isClickable());

        chooser.findViewById(R.id.share).performClick();
        Phone.idleFor(0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        ((EditText) confirm.findViewById(R.id.caption)).setText("look");
        confirm.findViewById(R.id.button_positive).performClick();
        Intent share = shadowOf(chooser).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The share chooser wraps a text intent of the caption, a space and a short link ending in
        // 6 letters or digits.
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .matches("look http://shortlinks\\.example/w/[A-Za-z0-9]{6}"));
        assertTrue(chooser.isFinishing());

        // Without a result the camera page gets ready to record again.
        shadowOf(controller).receiveResult(pick.intent, shadowOf(chooser).getResultCode(), null);
        Host.idleUntil(() -> Phone.shown(record, R.id.recording_button));
        assertEquals(1, Phone.stash(controller).length);
        Phone.idleFor(3000);
        Host.deliverStartedServices();
        assertEquals(0, Phone.stash(controller).length);  // uploaded
    }

    @Test
    public void nudgeNotificationOpensTheRecorderThatCountsDownAndRepliesToTheNudger() throws Exception {
        people.as("bob").nudges("show me", "alice");
        Matcher push = Pattern.compile("push nudge to alice: nudge_id=(\\S+) from_username=bob nudge_text=(.*)")
                .matcher(server.store.outbox.get(0));
        assertTrue(push.matches());
        people.as("alice");
        Bundle payload = new Bundle();
        // The push payload as the device would receive it, carrying the captured nudge id and
        // text.
        for (String[] extra : new String[][] {{"type", "nudge"}, {"timestamp", "1400000000"},
                {"target_username", "alice"}, {"title", "Nudge"}, {"message", "bob: show me"}, {"ticker", "Nudge"},
                {"from_username", "bob"}, {"nudge_id", push.group(1)}, {"nudge_text", push.group(2)}}) {
            payload.putString(extra[0], extra[1]);
        }
        NotificationHandler.getInstance().displayNotification(RuntimeEnvironment.getApplication(),
                NudgeReceivedNotification.fromBundle(payload));
        Notification shown = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // The notification's pending intent holds several intents; the last is the one that ends
        // up in front, the recorder.
        Intent[] tap = shadowOf(shown.contentIntent).getSavedIntents();
        MRController controller = Robolectric.buildActivity(MRController.class, tap[tap.length - 1]).setup().get();
        final View record = Phone.page(controller, 0);
        assertEquals("show me", Phone.text(record, R.id.contextNudge));
        assertEquals("bob", Phone.text(record, R.id.contextParticipants));

        Phone.createSurface(record);
        Host.idleUntil(() -> Phone.shown(record, R.id.onboarding_layout));
        // A nudge starts the record page with its own tip; after it, the countdown runs as for a
        // reply.
        assertEquals("You've been nudged!", Phone.text(record, R.id.headline));
        record.findViewById(R.id.onboarding_layout).performClick();
        Phone.idleFor(50);
        assertEquals("3", Phone.text(record, R.id.movie_wheel));
        Phone.idleFor(3000);
        assertTrue(Phone.shown(record, R.id.countdown_progress_bar));
        Phone.recorderWrites(controller, "here you go");
        stopAndConfirm(record, "Send this video?", null);
        // The caption came prefilled with the nudge text and can't be edited.
        EditText caption = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.caption);
        assertEquals("show me", caption.getText().toString());
        assertFalse(caption.isEnabled());
        assertEquals("Sent to bob!", ShadowToast.getTextOfLatestToast());

        Phone.idleFor(3000);
        Host.deliverStartedServices();
        people.as("bob");
        Conversation conversation = people.conversations().get(0);
        // Only alice and bob take part.
        assertEquals(2, conversation.getConversationParticipants().size());
        assertEquals("alice", conversation.getLastAction().getUsername());
    }
}
