/*
 * Tests GCM registration and how each type of push becomes a notification that opens a screen.
 * Every test registers the device. Most then call aliceReachesBob to create data on the server and
 * log bob in, and push bob extras built from the server's own data through Steps.push.
 * Notifications are looked up by tag and id with Steps.shown, and tapped with Steps.tap to get the
 * intent they open. That intent is given to Robolectric activities to check the pager page or
 * adapter count. Other tests cover registration ids reaching the server, pushes held until the
 * addressed user logs in, an image fetched from another host, and dismissals that reset counts and
 * are reported as stats.
 */
package com.eldevan.genesis.app.background;

import static com.eldevan.genesis.app.background.Steps.app;
import static com.eldevan.genesis.app.background.Steps.assertIconFrom;
import static com.eldevan.genesis.app.background.Steps.push;
import static com.eldevan.genesis.app.background.Steps.serverData;
import static com.eldevan.genesis.app.background.Steps.shown;
import static com.eldevan.genesis.app.background.Steps.tap;
import static com.eldevan.genesis.app.host.Accounts.logIn;
import static com.eldevan.genesis.app.host.Accounts.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.eldevan.genesis.app.GCMIntentService;
import com.eldevan.genesis.app.R;
import com.eldevan.genesis.app.activity.main.ContactsController;
import com.eldevan.genesis.app.activity.main.HootController;
import com.eldevan.genesis.app.activity.main.MRController;
import com.eldevan.genesis.app.activity.main.Register;
import com.eldevan.genesis.app.activity.main.ResetPassword;
import com.eldevan.genesis.app.api.HootApiClient;
import com.eldevan.genesis.app.api.models.ActionType;
import com.eldevan.genesis.app.api.models.Conversation;
import com.eldevan.genesis.app.host.Accounts;
import com.eldevan.genesis.app.host.Host;
import com.eldevan.genesis.app.host.ServerTest;
import com.eldevan.genesis.app.storage.FileStash;
import com.google.android.gcm.GCMRegistrar;
import com.google.common.base.Optional;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DeflaterOutputStream;

/** GCM registration and push messages, as the GCM service and the device deliver them. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest extends ServerTest {

    @Before
    public void setUp() throws Exception {
        Accounts.registerDevice();
    }

    @Test
    public void gcmRegistrationIdReachesServerWithSignUpAndNextLogin() throws Exception {
        // The id from setUp's registration, which sign-up must send.
        String first = GCMRegistrar.getRegistrationId(app());
        signUp("alice");
        assertEquals(first, server.store.registrationId("alice"));

        // GCM hands out a new id; onRegistered keeps it for the next login.
        GCMRegistrar.register(app(), GCMIntentService.SENDER_ID);
        Host.deliverStartedServices();
        String second = GCMRegistrar.getRegistrationId(app());
        // A second registration must yield a different id; the next login sends it in place of the
        // first.
        assertNotEquals(first, second);
        logIn("alice");
        assertEquals(second, server.store.registrationId("alice"));
    }

    @Test
    public void hootPushesPostNotificationThatOpensConversationThenStream() throws Exception {
        aliceReachesBob();
        List<Map<String, Object>> conversations = conversations();

        // The titles show the server lists the bob-only conversation second: index 1 is "to bob",
        // and index 0 also includes carol.
        push("hoot", "bob", hootExtras(conversations.get(1), "alice sent you a hoot"));
        // Hoot notifications have no tag and use id 8675309.
        Notification hoot = shown(null, 8675309);
        assertEquals("alice sent you a hoot", shadowOf(hoot).getContentTitle());
        assertEquals("tap to watch", shadowOf(hoot).getContentText());
        assertIconFrom("alice", hoot);
        Intent watch = tap(hoot);
        // Only create() runs, and that is enough to read the pager's adapter count.
        Robolectric.buildActivity(MRController.class, watch).create();
        // The intent carries a serialized Conversation whose id must match the pushed
        // conversation.
        assertEquals(conversations.get(1).get("conversation_id"), ((Conversation)
                watch.getSerializableExtra("com.eldevan.genesis.app.activity.main.CONVERSATION_TAG")).getConversationId());
        assertEquals(2, MRController.mPager.getAdapter().getCount());  // the hoot, then the reply page

        // A second conversation: one notification for both, opening the conversations page.
        push("hoot", "bob", hootExtras(conversations.get(0), "alice sent you and carol a hoot"));
        hoot = shown(null, 8675309);
        assertEquals("2 conversations", shadowOf(hoot).getContentTitle());
        assertEquals(2, hoot.number);
        assertEquals(1, page(Robolectric.buildActivity(HootController.class, tap(hoot)).setup().get()));
    }

    @Test
    public void nudgeAddedGlobalAndHeartPushesPostNotificationsThatOpenTheirScreens() throws Exception {
        aliceReachesBob();
        String[] nudge = nudgeExtras();
        push("nudge", "bob", nudge);
        Notification notification = shown("alice|hoot back|alice", 123456);
        assertEquals("alice nudged you", shadowOf(notification).getContentTitle());
        assertIconFrom("alice", notification);
        Intent reply = tap(notification);
        // nudge[9] is the nudge_id value, so the reply intent carries the server's nudge id.
        assertEquals(nudge[9], reply.getStringExtra(MRController.NUDGE_ID_TAG));
        Robolectric.buildActivity(MRController.class, reply).create();
        assertEquals(1, MRController.mPager.getAdapter().getCount());  // the reply page only

        push("added", "bob", addedExtras());
        notification = shown("alice", 666515666);
        assertEquals("alice added you", shadowOf(notification).getContentTitle());
        assertIconFrom("alice", notification);
        ContactsController contacts = Robolectric.buildActivity(ContactsController.class, tap(notification)).setup().get();
        assertEquals(0, contacts.getSupportActionBar().getSelectedNavigationIndex());  // who added you

        push("global", "bob", globalExtras());
        // A global push uses its tag extra as the notification tag, with id 666. The icon comes
        // from image_url, which globalExtras sets to carol's image.
        notification = shown("welcome", 666);
        assertEquals("Say hi", shadowOf(notification).getContentText());
        assertIconFrom("carol", notification);
        assertEquals(2, page(Robolectric.buildActivity(HootController.class, tap(notification)).setup().get()));

        // title_fmt "%d new heart%s" with new_hearts 2 gives "2 new hearts", and total_hearts 7
        // fills message_fmt.
        String[] heart = heartExtras("2");
        push("ww_heart", "bob", heart);
        notification = shown("Heart", 51569);
        assertEquals("2 new hearts", shadowOf(notification).getContentTitle());
        assertEquals("7 hearts in all", shadowOf(notification).getContentText());
        // The icon is its worldwide hoot's sample frame (Robolectric's scaling leaves its pixels blank).
        assertNotNull(notification.getLargeIcon());
        // The first worldwide action in the push's data has its sample frame fetched at width 120.
        assertTrue(server.requests.contains("GET action/" + worldwideActionId(heart) + "/sample_frame?sample_frame_context=action_context&width=120"));
        Robolectric.buildActivity(MRController.class, tap(notification)).create();
        assertEquals(2, MRController.mPager.getAdapter().getCount());  // the worldwide hoot, then the reply page
    }

    @Test
    public void globalPushImageFromAnotherHostGetsNoSessionCookie() throws Exception {
        signUp("bob");
        List<String> cookies = new CopyOnWriteArrayList<String>();
        // Binding to port 0 on loopback picks a free port. Each request's Cookie header is
        // recorded and answered with 404.
        HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        images.createContext("/", exchange -> {
            cookies.add(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        images.start();
        try {
            push("global", "bob", "tag", "welcome", "title", "Welcome", "message", "Say hi", "ticker", "welcome",
                    "image_url", "http://127.0.0.1:" + images.getAddress().getPort() + "/welcome.png");
        } finally {
            // Stopped in finally so a failed push still releases the port.
            images.stop(0);
        }
        // Exactly one request was made, with no Cookie; String.valueOf records the missing header
        // as "null".
        assertEquals(Arrays.asList("null"), cookies);
        // The 404 on the image does not stop the notification from being shown.
        assertEquals("Say hi", shadowOf(shown("welcome", 666)).getContentText());  // shown without its image
    }

    @Test
    public void pushForAnotherUserIsShownAtThatUsersLoginAndUnknownTypeIsDropped() throws Exception {
        aliceReachesBob();
        String[] hoot = hootExtras(conversations().get(1), "alice sent you a hoot");
        String[] nudge = nudgeExtras(), added = addedExtras(), heart = heartExtras("2");
        // With carol logged in, pushes addressed to bob must show nothing yet.
        logIn("carol");
        push("hoot", "bob", hoot);
        push("nudge", "bob", nudge);
        push("added", "bob", added);
        push("global", "bob", globalExtras());
        push("ww_heart", "bob", heart);
        push("hug", "bob", "title", "a new kind");
        assertEquals(0, shadowOf(Steps.notifications()).size());

        // bob logs in through the Register screen, prefilled with his name through the
        // ResetPassword extra.
        Register register = Robolectric.buildActivity(Register.class,
                new Intent().putExtra(ResetPassword.USER_IDENTIFIER_TAG, "bob")).setup().get();
        ((EditText) register.findViewById(R.id.password)).setText("pw");
        register.findViewById(R.id.login_button).performClick();
        // Five notifications, one per known type; the unknown "hug" push never appears.
        Host.idleUntil(() -> shadowOf(Steps.notifications()).size() == 5);
        assertEquals("alice sent you a hoot", shadowOf(shown(null, 8675309)).getContentTitle());
        assertIconFrom("alice", shown(null, 8675309));
        assertEquals("com.eldevan.genesis.app.VIEW_CONVERSATION", tap(shown(null, 8675309)).getAction());
        assertEquals(nudge[9], tap(shown("alice|hoot back|alice", 123456)).getStringExtra(MRController.NUDGE_ID_TAG));
        assertEquals("alice added you", shadowOf(shown("alice", 666515666)).getContentTitle());
        assertIconFrom("carol", shown("welcome", 666));
        assertEquals("7 hearts in all", shadowOf(shown("Heart", 51569)).getContentText());
    }

    @Test
    public void dismissedNotificationIsCountedAndResetsHootAndHeartState() throws Exception {
        aliceReachesBob();
        String[] hoot = hootExtras(conversations().get(1), "alice sent you a hoot");
        push("hoot", "bob", hoot);
        Notification shown = shown(null, 8675309);
        push("hoot", "bob", hoot);
        assertSame(shown, shown(null, 8675309));  // the same hoot is not shown twice
        // Once dismissed, the same hoot is shown again.
        dismiss(shown);
        push("hoot", "bob", hoot);
        assertNotNull(shown(null, 8675309));

        push("ww_heart", "bob", heartExtras("2"));
        push("ww_heart", "bob", heartExtras("3"));
        shown = shown("Heart", 51569);
        // 2 and 3 add up to 5. After the dismissal, 1 starts a new count, and the singular "1 new
        // heart" shows the %s stays empty for one.
        assertEquals("5 new hearts", shadowOf(shown).getContentTitle());  // counted since the last dismissal
        dismiss(shown);
        push("ww_heart", "bob", heartExtras("1"));
        assertEquals("1 new heart", shadowOf(shown("Heart", 51569)).getContentTitle());

        Steps.sendStats(server);
        // Each type has one dismissal counted, in lines of the form name:count|c.
        assertTrue(server.store.stats.contains("android.notifications.HootReceived.dismissed:1|c"));
        assertTrue(server.store.stats.contains("android.notifications.WWHeart.dismissed:1|c"));
    }

    /** The user swipes the notification away: it goes, and the device delivers its delete intent. */
    private static void dismiss(Notification notification) throws Exception {
        // cancelAll removes every notification, not only this one. The delete intent is then sent
        // and the main looper idled so its receiver runs before the next push.
        Steps.notifications().cancelAll();
        notification.deleteIntent.send();
        ShadowLooper.idleMainLooper();
    }

    /** bob, carol and alice sign up; alice hoots bob, then bob and carol, and worldwide, nudges and adds bob; bob logs in. */
    private void aliceReachesBob() throws Exception {
        signUp("bob", "carol", "alice");
        Steps.queueHoot("to bob", "bob");
        Steps.queueHoot("to both", "bob", "carol");
        // A one-byte file stashed as mp4 serves as the worldwide upload.
        HootApiClient.queueCreatedWorldwideAction(app(), FileStash.stashFile(app(), new byte[] {1}, "mp4"),
                ActionType.VIDEO_CAPTURE, "video/mp4", Optional.<String>absent());
        HootApiClient.queueNudgeUsers(app(), Arrays.asList("bob"), "hoot back");
        Accounts.addContacts("bob");
        // Three seconds and a run of the started services send everything queued above before bob
        // logs in, so the server holds the data the extras are built from.
        Steps.wait(Duration.ofSeconds(3));
        Host.deliverStartedServices();
        logIn("bob");
    }

    private static int page(HootController controller) {
        return ((ViewPager) controller.findViewById(R.id.pager)).getCurrentItem();
    }

    // The pushes' extras, as the backend builds them from what it holds (GAPS.md b.2), for bob.

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> conversations() throws Exception {
        // The conversations list from bob's actionable response, in the server's order.
        return (List<Map<String, Object>>) serverData("conversations/actionable").get("conversations");
    }

    /** For the last action of a conversation, with the conversation deflated and in base64. */
    @SuppressWarnings("unchecked")
    private static String[] hootExtras(Map<String, Object> conversation, String title) throws Exception {
        List<Map<String, Object>> actions = (List<Map<String, Object>>) conversation.get("actions");
        // The conversation map is written as JSON, deflated and base64-encoded. close() ends the
        // deflate stream, so the bytes are complete before toByteArray reads them.
        ByteArrayOutputStream deflated = new ByteArrayOutputStream();
        DeflaterOutputStream out = new DeflaterOutputStream(deflated);
        out.write(new ObjectMapper().writeValueAsBytes(conversation));
        out.close();
        // Keys and values alternate. action_id is the conversation's last action.
        return new String[] {"title", title, "message", "tap to watch", "multititle", "2 conversations",
                "multimessage", "tap to see them", "multiconversation_fmt", "%s sent hoots", "from_username", "alice",
                "ticker", title, "action_id", (String) actions.get(actions.size() - 1).get("action_id"),
                "conversation_id", (String) conversation.get("conversation_id"),
                "conversation_data", Base64.getEncoder().encodeToString(deflated.toByteArray())};
    }

    /** From the push the server recorded for alice's nudge; the nudge id is at index 9. */
    private String[] nudgeExtras() {
        // Parses the first outbox entry, the push the server sent bob for alice's nudge: group 1
        // is the id, 2 the sender and 3 the text. assertTrue fails at once if that entry has
        // another form.
        Matcher nudge = Pattern.compile("push nudge to bob: nudge_id=(\\S+) from_username=(\\S+) nudge_text=(.*)")
                .matcher(server.store.outbox.get(0));
        assertTrue(nudge.matches());
        return new String[] {"title", nudge.group(2) + " nudged you", "message", nudge.group(3),
                "from_username", nudge.group(2), "ticker", "nudge", "nudge_id", nudge.group(1),
                "nudge_text", nudge.group(3), "nudge_contacts", "[{\"username\":\"" + nudge.group(2) + "\"}]"};
    }

    @SuppressWarnings("unchecked")
    private static String[] addedExtras() throws Exception {
        // The first user in bob's contactors list, taken as the one who added him.
        String from = (String) ((List<Map<String, Object>>) serverData("contactors").get("users")).get(0).get("username");
        return new String[] {"from_username", from, "title", from + " added you", "message", "add back", "ticker", "added"};
    }

    private static String[] globalExtras() {
        return new String[] {"tag", "welcome", "title", "Welcome", "message", "Say hi", "ticker", "welcome",
                "image_url", HootApiClient.getUserImageUrl("carol", 64)};
    }

    /** Hearts on the worldwide hoots the server lists. */
    private static String[] heartExtras(String newHearts) throws Exception {
        // The worldwide actions go out as one JSON string at index 11 of the returned array, where
        // worldwideActionId reads it.
        Object worldwide = ((Map<?, ?>) serverData("conversations/actionable").get("worldwide")).get("actions");
        return new String[] {"title_fmt", "%d new heart%s", "message_fmt", "%d hearts in all", "new_hearts", newHearts,
                "total_hearts", "7", "ticker", "hearts",
                "worldwide_actions_data", new ObjectMapper().writeValueAsString(worldwide)};
    }

    private static String worldwideActionId(String[] heartExtras) throws Exception {
        // Parses the JSON list at index 11 and takes the first action's id.
        return (String) ((Map<?, ?>) new ObjectMapper().readValue(heartExtras[11], List.class).get(0)).get("action_id");
    }
}
