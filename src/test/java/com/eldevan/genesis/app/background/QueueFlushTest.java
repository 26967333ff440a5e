/*
 * Tests the app's offline call queue against the stub server from ServerTest. Calls are queued
 * through HootApiClient, and a flush runs only when Host.deliverStartedServices hands the started
 * AsyncHootApiService its intent. Assertions read server.requests for the order of HTTP calls and
 * server.store for what the backend kept. Three things start a flush: a queued call after three
 * seconds of device clock, a stream screen's refresh, and a fifteen-minute RTC alarm aimed at
 * FlushApiCallReceiver. Stats and log events go out through the same flush.
 */
package com.eldevan.genesis.app.background;

import static com.eldevan.genesis.app.background.Steps.app;
import static com.eldevan.genesis.app.background.Steps.fetchOwnProfile;
import static com.eldevan.genesis.app.background.Steps.flushNow;
import static com.eldevan.genesis.app.host.Host.deliverStartedServices;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.util.Log;

import com.eldevan.genesis.app.activity.main.HootController;
import com.eldevan.genesis.app.api.AsyncHootApiService;
import com.eldevan.genesis.app.api.FlushApiCallReceiver;
import com.eldevan.genesis.app.api.HootApiClient;
import com.eldevan.genesis.app.api.models.HootLogEvent;
import com.eldevan.genesis.app.host.Accounts;
import com.eldevan.genesis.app.host.Host;
import com.eldevan.genesis.app.host.ServerTest;
import com.eldevan.genesis.app.stats.Stats;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** The offline queue, its flush by AsyncHootApiService and what starts it; stats and log uploads. */
@RunWith(RobolectricTestRunner.class)
public class QueueFlushTest extends ServerTest {

    @Before
    public void setUp() throws Exception {
        // Registration comes first because sign-up waits for the device's GCM registration.
        Accounts.registerDevice();
        // Both accounts exist afterwards, and alice, signed up last, stays the logged-in user.
        Accounts.signUp("bob", "alice");
    }

    @Test
    public void callsQueuedWhileServerIsDownStayThenGoOutInOrder() throws Exception {
        Steps.queueHoot("first", "bob");
        // The queued hoot's trigger fires after three seconds of device clock, so its action
        // exists on the server before its id is read.
        Steps.wait(Duration.ofSeconds(3));
        deliverStartedServices();
        String actionId = actionIds().get(0);

        server.stop();
        HootApiClient.queueLogEventsFlush(app(), Arrays.asList(new HootLogEvent(new Date(), Log.WARN, "Test", "offline")));
        HootApiClient.queueStatsFlush(app(), Arrays.asList("android.offline:1|c"));
        Steps.queueHoot("second", "bob");
        HootApiClient.queueNudgeUsers(app(), Arrays.asList("bob"), "one");
        HootApiClient.queueNudgeUsers(app(), Arrays.asList("bob"), "two");
        HootApiClient.queueMarkActionHearted(app(), actionId);
        Steps.wait(Duration.ofSeconds(3));
        // The server is stopped, so this pass gets no answers.
        deliverStartedServices();  // nothing reaches the server; everything stays queued

        // Dropping earlier requests leaves only this pass's calls for the order assertion.
        server.requests.clear();
        server.restart(80, 443);
        flushNow();
        // The expected order differs from the queue order: the heart goes first and the logs last.
        // The outbox checks below show the two nudges still go out in the order they were queued.
        assertEquals(Arrays.asList("POST action/" + actionId + "/mark/hearted", "POST nudge/create", "POST nudge/create",
                "POST action/create", "POST stats/flush", "POST logs/flush"), server.requests);
        assertTrue(server.store.outbox.get(0).endsWith("nudge_text=one"));
        assertTrue(server.store.outbox.get(1).endsWith("nudge_text=two"));
        // The second hoot adds a second action to the same conversation, so actionIds now lists
        // two.
        assertEquals(2, actionIds().size());
        assertTrue(server.store.stats.contains("android.offline:1|c"));
        assertEquals("offline", server.store.logEvents.get(0).get("msg"));
    }

    @Test
    public void okayFalseIsClearedWhileFailedConnectionOrNon200IsRetried() throws Exception {
        HootApiClient.queueNudgeUsers(app(), Arrays.asList("nobody"), "lost");  // the server answers okay:false
        HootApiClient.queueNudgeUsers(app(), Arrays.asList("bob"), "kept");
        // With a nonzero failStatus, the server answers every request with that status.
        server.failStatus = 503;
        flushNow();
        // Both queued nudges were tried once, and both got 503.
        assertEquals(2, count("POST nudge/create"));
        server.failStatus = 0;
        // A stopped server refuses the connection, so this pass neither reaches the server nor
        // adds to the count.
        server.stop();
        flushNow();
        assertTrue(server.store.outbox.isEmpty());

        server.restart(80, 443);
        flushNow();
        // Four is two tries under 503 plus two after the restart.
        assertEquals(4, count("POST nudge/create"));  // both again, after 503 and the refused connection
        assertEquals(1, server.store.outbox.size());
        assertTrue(server.store.outbox.get(0).endsWith("nudge_text=kept"));
        flushNow();
        assertEquals(4, count("POST nudge/create"));  // both rows are gone: the okay:false one too
    }

    @Test
    public void flushStartsOnQueuedCallOnStreamRefreshAndOnFifteenMinuteAlarm() throws Exception {
        HootApiClient.queueNudgeUsers(app(), Arrays.asList("bob"), "one");
        // Queueing alone starts nothing: the service is started only once the delayed trigger
        // runs.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        Steps.wait(Duration.ofSeconds(3));  // a queued call starts the service after three seconds
        deliverStartedServices();
        assertTrue(server.store.outbox.get(0).endsWith("nudge_text=one"));

        queueNudgeWhileServerIsDown("two");
        ActivityController<HootController> stream = Robolectric.buildActivity(HootController.class).setup();
        // A fresh stream screen starts the flush with no delay, so the nudge goes out without
        // waiting on the clock.
        deliverStartedServices();  // the stream's refresh started it at once
        assertTrue(server.store.outbox.get(1).endsWith("nudge_text=two"));

        queueNudgeWhileServerIsDown("three");
        // The helper already delivered "three"'s delayed start while the server was down, so only
        // the alarm is left to send it.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        // The alarm repeats every fifteen minutes: 15 × 60 × 1000 = 900000 ms.
        assertEquals(15 * 60 * 1000, alarm.getIntervalMs());
        assertEquals(FlushApiCallReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        shadowOf(alarms).fireAlarm(alarm);
        Steps.wait(Duration.ofSeconds(3));  // the receiver's delayed trigger
        deliverStartedServices();
        assertEquals(3, server.store.outbox.size());
        assertTrue(server.store.outbox.get(2).endsWith("nudge_text=three"));
        stream.pause().stop().destroy();
    }

    /**
     * Leaves one nudge queued: its own delayed flush runs while the server is down and fails, and
     * then the server comes back.
     */
    private void queueNudgeWhileServerIsDown(String text) throws Exception {
        server.stop();
        HootApiClient.queueNudgeUsers(app(), Arrays.asList("bob"), text);
        Steps.wait(Duration.ofSeconds(3));
        deliverStartedServices();
        server.restart(80, 443);
    }

    @Test
    public void statsGoOutOnceFiftyAreQueuedThenWaitFifteenMinutes() throws Exception {
        Steps.sendStats(server);  // each profile fetch collects three: two counters and a timing
        int sent = server.store.stats.size();
        // Each fetch adds three stats, so the batch that first reaches fifty holds 50, 51 or 52.
        assertTrue("sent " + sent, sent >= 50 && sent < 53);
        assertTrue(server.store.stats.contains("android.apiclient.handlers.UserProfile.requests.total:1|c"));
        assertTrue(server.store.stats.contains("android.apiclient.handlers.UserProfile.requests.success:1|c"));

        // Seventeen fetches add 17 × 3 = 51 more stats, which is past fifty again. The unchanged
        // count below shows the wait still holds once the threshold is reached.
        for (int i = 0; i < 17; i++) {
            fetchOwnProfile();
        }
        flushNow();
        assertEquals(sent, server.store.stats.size());  // fifty more wait for the next quarter of an hour
    }

    @Test
    public void sampledStatGoesOutWithItsRate() throws Exception {
        // At a rate of 0.001, 20000 calls keep about twenty, which makes it very likely that at
        // least one is kept.
        for (int i = 0; i < 20000; i++) {
            Stats.Counter(app(), "sampled", 1, 0.001f);  // about one in a thousand is kept
        }
        Steps.sendStats(server);
        // The kept stat carries its sample rate as the "|@0.001" suffix.
        assertTrue(server.store.stats.contains("android.sampled:1|c|@0.001"));
    }

    @Test
    public void logEventsGoOutOnceOnboardingStatusTurnsSendLogsOn() throws Exception {
        ActivityController<HootController> stream = Robolectric.buildActivity(HootController.class).setup();
        // The stream screen fetches the onboarding status; waiting for that GET means the
        // send_logs setting has been read.
        Host.idleUntil(() -> server.requests.contains("GET user/onboarding_status"));
        fetchOwnProfile();
        flushNow();
        assertTrue(server.store.logEvents.isEmpty());  // send_logs is off

        // The server turns send_logs on; the app reads it at its next start (or half an hour later).
        server.store.sendLogs = true;
        stream.pause().stop().destroy();
        // freshProcess resets HootLogger.sendLogs and the other singletons, so the restarted app
        // rereads the setting.
        Host.freshProcess();
        stream = Robolectric.buildActivity(HootController.class).setup();
        // The second status fetch is the one that sees send_logs on.
        Host.idleUntil(() -> count("GET user/onboarding_status") == 2);
        // Up to twenty rounds of app calls and flushes, stopping as soon as any log event reaches
        // the server.
        for (int i = 0; i < 20 && server.store.logEvents.isEmpty(); i++) {
            fetchOwnProfile();
            flushNow();
        }
        assertTrue(server.store.logEvents.size() >= 20);
        stream.pause().stop().destroy();
    }

    @SuppressWarnings("unchecked")
    private static List<String> actionIds() throws Exception {
        List<String> ids = new ArrayList<String>();
        Map<String, Object> conversation =
                ((List<Map<String, Object>>) Steps.serverData("conversations/actionable").get("conversations")).get(0);
        for (Map<String, Object> action : (List<Map<String, Object>>) conversation.get("actions")) {
            ids.add((String) action.get("action_id"));
        }
        return ids;
    }

    private int count(String request) {
        int count = 0;
        // The loop runs over a copy, so requests the server records during the count don't change
        // the list being iterated.
        for (String each : new ArrayList<String>(server.requests)) {
            count += each.equals(request) ? 1 : 0;
        }
        return count;
    }
}
