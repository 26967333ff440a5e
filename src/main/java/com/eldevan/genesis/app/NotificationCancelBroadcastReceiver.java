/*
 * Reacts to notification-dismissed broadcasts: it records a stats counter per notification key
 * and, for the HOOT_RECEIVED_KEY and WW_HEART_KEY keys, clears that type's pending state.
 */
package com.eldevan.genesis.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.eldevan.genesis.app.api.models.HootReceivedNotification;
import com.eldevan.genesis.app.api.models.WWHeartNotification;
import com.eldevan.genesis.app.stats.Stats;
import com.eldevan.genesis.app.utils.log.HootLogger;

public class NotificationCancelBroadcastReceiver extends BroadcastReceiver {
    public static final String FILTER_KEY = "com.eldevan.app.genesis.notify.FILTER_KEY";
    public static final String NOTIFICATION_CANCELLED_FILTER = "com.eldevan.app.genesis.notify.NOTIFICATION_CANCELLED";
    public static final String NOTIFICATION_KEY = "com.eldevan.app.genesis.notify.NOTIFICATION_KEY";
    private static final HootLogger Log = HootLogger.forClass(NotificationCancelBroadcastReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        String filterKey = intent.getStringExtra(FILTER_KEY);
        String notificationKey = intent.getStringExtra(NOTIFICATION_KEY);
        Log.d("Got filterKey: " + filterKey + " and notificationKey: " + notificationKey);
        // Calling equals on the constant means a missing FILTER_KEY extra (null) is ignored rather
        // than throwing, and any other filter value is ignored too.
        if (NOTIFICATION_CANCELLED_FILTER.equals(filterKey)) {
            // The counter name embeds the key, so key "k" counts as "notifications.k.dismissed"
            // and a missing key as "notifications.null.dismissed".
            Stats.Counter(context, "notifications." + notificationKey + ".dismissed");
            // The two key checks are independent, and any other key is only counted.
            if (HootReceivedNotification.HOOT_RECEIVED_KEY.equals(notificationKey)) {
                HootReceivedNotification.clearQueuedNotifications(context);
            }
            if (WWHeartNotification.WW_HEART_KEY.equals(notificationKey)) {
                WWHeartNotification.clearIncrementalHeartCount();
            }
        }
    }
}
