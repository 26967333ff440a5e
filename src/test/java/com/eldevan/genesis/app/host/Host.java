package com.eldevan.genesis.app.host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.ConditionVariable;
import android.os.Looper;

import com.eldevan.genesis.app.api.models.HootReceivedNotification;
import com.eldevan.genesis.app.api.models.WWHeartNotification;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

/** The parts of the device a test plays: started services, waiting for network replies. */
public final class Host {

    private Host() {
    }

    /**
     * A new app process: Robolectric gives each test a new application and data directory, but
     * keeps the classes, so the app's process-wide singletons are dropped here as a restart would.
     */
    public static void freshProcess() throws Exception {
        String app = "com.eldevan.genesis.app.";
        for (String singleton : new String[] {"db.NotificationsDb", "db.QueuedApiCallDb", "db.ResponseCacheDb",
                "OnboardingStatusManager", "stats.StatsQueue", "utils.log.HootLogQueue",
                "api.HootApiClient$DownloadedActionCache"}) {
            set(app + singleton, "INSTANCE", null);
        }
        set(app + "utils.picasso.HootPicasso", "singleton", null);
        set(app + "utils.log.HootLogger", "hootLogQueue", null);
        set(app + "utils.log.HootLogger", "sendLogs", false);
        set(app + "activity.main.ActionableConversationsStream", "lastActiveInstance", null);
        set(app + "activity.main.WhoAddedYouFragment", "mContactors", null);
        set(app + "activity.main.WhoAddedYouFragment", "selectedContactors", null);
        ((Cache<?, ?>) get(app + "activity.main.ChooseRecipients", "addressBookEmailCache")).invalidateAll();
        String client = app + "api.HootApiClient";
        set(client, "registrationId", null);
        set(client, "gcmRegistrationTriggered", false);
        set(client, "registrationIdSetCondition", new ConditionVariable());
        set(client, "contactsCache", CacheBuilder.newBuilder().build());
        set(client, "currentlyLoggedInUsername", null);
        ((AtomicLong) get(client, "lastFetchedServerTimedeltaMillis")).set(0);
        HootReceivedNotification.clearQueuedNotifications(null, null);
        WWHeartNotification.clearIncrementalHeartCount();
    }

    private static Field field(String className, String name) throws Exception {
        Field field = Class.forName(className).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void set(String className, String name, Object value) throws Exception {
        field(className, name).set(null, value);
    }

    private static Object get(String className, String name) throws Exception {
        return field(className, name).get(null);
    }

    /**
     * Runs every service the app has started so far, as the device does: created, handed its intent (an
     * IntentService handles it on its own worker thread, then stops itself), destroyed.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void deliverStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            ServiceController<? extends Service> controller = Robolectric
                    .buildService((Class) Class.forName(intent.getComponent().getClassName()), intent)
                    .create().startCommand(0, 1);
            idleUntil(() -> shadowOf(controller.get()).isStoppedBySelf());
            controller.destroy();
        }
    }

    /** Lets the main looper run (network callbacks arrive through it) until the condition holds. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
