package com.eldevan.genesis.app.background;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.eldevan.genesis.app.api.AsyncHootApiService;
import com.eldevan.genesis.app.api.HootApiClient;
import com.eldevan.genesis.app.api.handlers.account.CreateAccountHandler;
import com.eldevan.genesis.app.api.handlers.account.LoginHandler;
import com.eldevan.genesis.app.api.handlers.contact.ModifyContactsHandler;
import com.eldevan.genesis.app.api.handlers.user.UserProfileHandler;
import com.eldevan.genesis.app.api.models.ActionType;
import com.eldevan.genesis.app.api.models.Contact;
import com.eldevan.genesis.app.api.models.HootReceivedNotification;
import com.eldevan.genesis.app.api.models.UserProfile;
import com.eldevan.genesis.app.api.models.WWHeartNotification;
import com.eldevan.genesis.app.db.NotificationsDb;
import com.eldevan.genesis.app.host.Host;
import com.eldevan.genesis.app.storage.FileStash;
import com.google.common.base.Optional;

import org.codehaus.jackson.map.ObjectMapper;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import server.StubServer;

/** What the background-job tests share: accounts made through the app, and the host's parts. */
final class Steps {

    private Steps() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Host.freshProcess, plus the notification state a restart also drops. */
    static void freshProcess() throws Exception {
        Host.freshProcess();
        HootReceivedNotification.clearQueuedNotifications(null, null);
        WWHeartNotification.clearIncrementalHeartCount();
        Field stream = Class.forName("com.eldevan.genesis.app.activity.main.ActionableConversationsStream")
                .getDeclaredField("lastActiveInstance");
        stream.setAccessible(true);
        stream.set(null, null);
        // The first client asks GCM for an id; the device delivers the registration.
        HootApiClient.clearCookies(app());
        Host.deliverStartedServices();
    }

    /** Sign-up through HootApiClient; then, as Register does, the user is recorded as logged in. */
    static void signUp(String name) throws Exception {
        final AtomicReference<String> outcome = new AtomicReference<String>();
        HootApiClient.createAccount(app(), name, "pw", name + "@example.com", new CreateAccountHandler() {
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
        });
        Host.idleUntil(() -> outcome.get() != null);
        assertEquals("ok", outcome.get());
        NotificationsDb.getInstance(app()).setLoggedInUsername(name);
    }

    static void logIn(String name) throws Exception {
        final AtomicReference<String> outcome = new AtomicReference<String>();
        HootApiClient.login(app(), name, "pw", new LoginHandler() {
            @Override
            public void handleSuccess() {
                outcome.set("ok");
            }

            @Override
            public void handleForcePasswordChange(String resetToken, String username) {
                outcome.set("reset");
            }

            @Override
            public void handleErrors(EnumSet<LoginError> errors) {
                outcome.set(errors.toString());
            }

            @Override
            public void handleUnknownException(Throwable t) {
                outcome.set(t.toString());
            }
        });
        Host.idleUntil(() -> outcome.get() != null);
        assertEquals("ok", outcome.get());
        NotificationsDb.getInstance(app()).setLoggedInUsername(name);
    }

    static void addContact(String name) throws Exception {
        final AtomicBoolean added = new AtomicBoolean();
        HootApiClient.addContacts(app(), Arrays.asList(name), new ModifyContactsHandler() {
            @Override
            public void handleSuccess() {
                added.set(true);
            }

            @Override
            public void handleErrors(EnumSet<ModifyContactsError> errors) {
            }

            @Override
            public void handleUnknownException(Throwable t) {
            }
        });
        Host.idleUntil(added::get);
    }

    /** A recording (these bytes) stashed and queued for the recipients, as the camera page does. */
    static void queueHoot(String content, String... recipients) throws Exception {
        List<Contact> contacts = new ArrayList<Contact>();
        for (String recipient : recipients) {
            contacts.add(new Contact(recipient, null));
        }
        HootApiClient.queueCreateActionForRecipients(app(), FileStash.stashFile(app(), content.getBytes("UTF-8"), "mp4"),
                ActionType.VIDEO_CAPTURE, "video/mp4", contacts, Optional.<String>absent());
        Thread.sleep(2);  // stash names are wall-clock milliseconds: the next one gets another
    }

    /** Lets the device's clock run (delayed handlers, alarms). */
    static void wait(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Runs every service the app has started, as the device does: created, handed its intent (an
     * IntentService handles it on its own worker thread, then stops itself), destroyed.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static void runServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            final ServiceController<? extends Service> controller = Robolectric
                    .buildService((Class) Class.forName(intent.getComponent().getClassName()), intent)
                    .create().startCommand(0, 1);
            Host.idleUntil(() -> shadowOf(controller.get()).isStoppedBySelf());
            controller.destroy();
        }
    }

    /** An app call; it collects two counters and a timing. */
    static void fetchOwnProfile() throws Exception {
        final AtomicBoolean answered = new AtomicBoolean();
        HootApiClient.getUserProfile(app(), new UserProfileHandler() {
            @Override
            public void handleSuccess(UserProfile userProfile) {
                answered.set(true);
            }

            @Override
            public void handleUnknownException(Throwable t) {
                answered.set(true);
            }
        });
        Host.idleUntil(answered::get);
    }

    /** A queue pass started at once, as the stream's refresh starts it. */
    static void flushNow() throws Exception {
        AsyncHootApiService.triggerQueueFlush(app(), true);
        runServices();
    }

    /** App calls and queue passes until stats reach the server. */
    static void sendStats(StubServer server) throws Exception {
        while (server.store.stats.isEmpty()) {
            fetchOwnProfile();
            flushNow();
        }
    }

    /** A GCM message as the push service delivers it: a RECEIVE broadcast, then the started service. */
    static void push(String type, String target, String... extras) throws Exception {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app().getPackageName())
                .putExtra("type", type).putExtra("target_username", target)
                .putExtra("timestamp", Long.toString(System.currentTimeMillis() / 1000));
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        app().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        runServices();
    }

    static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static Notification shown(String tag, int id) {
        return shadowOf(notifications()).getNotification(tag, id);
    }

    /** The screen intent a tap on the notification starts (the last of its task stack). */
    static Intent tap(Notification notification) {
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    /** The large icon is the server's plain image for this seed (a username or an action id). */
    static void assertIconFrom(String seed, Notification notification) {
        int expected = java.awt.Color.getHSBColor((seed.hashCode() & 0xff) / 255f, 0.5f, 0.8f).getRGB();
        Bitmap icon = notification.getLargeIcon().getBitmap();
        int actual = icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals("icon colour", (expected >> shift) & 0xff, (actual >> shift) & 0xff, 8);
        }
    }

    /** The data of a GET as the server sends it to the logged-in user (what the backend holds). */
    @SuppressWarnings("unchecked")
    static Map<String, Object> serverData(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost/v1/" + path).openConnection();
        connection.setRequestProperty("Cookie", HootApiClient.fetchLoginCookieValue(app()).get());
        return (Map<String, Object>) new ObjectMapper().readValue(connection.getInputStream(), Map.class).get("data");
    }
}
