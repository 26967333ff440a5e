package com.eldevan.genesis.app.background;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import com.eldevan.genesis.app.api.AsyncHootApiService;
import com.eldevan.genesis.app.api.HootApiClient;
import com.eldevan.genesis.app.api.handlers.user.UserProfileHandler;
import com.eldevan.genesis.app.api.models.ActionType;
import com.eldevan.genesis.app.api.models.Contact;
import com.eldevan.genesis.app.api.models.UserProfile;
import com.eldevan.genesis.app.host.Host;
import com.eldevan.genesis.app.storage.FileStash;
import com.google.common.base.Optional;

import org.codehaus.jackson.map.ObjectMapper;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import server.StubServer;

/** What the background-job tests share: the app's calls and queue passes, pushes and notifications. */
final class Steps {

    private Steps() {
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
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
        Host.deliverStartedServices();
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
        Host.deliverStartedServices();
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
