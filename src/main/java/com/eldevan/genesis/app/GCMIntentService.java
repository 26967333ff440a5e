/*
 * Receives pushes through the GCM base service and turns the "type" extra into one of five
 * notification models built from the intent extras. A notification is shown only when its
 * lowercased target username equals the logged-in username held in NotificationsDb; otherwise it
 * is queued with its raw extras. A new registration id is passed to HootApiClient, while errors
 * and unregistration are only logged.
 */
package com.eldevan.genesis.app;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.common.base.Optional;
import com.eldevan.genesis.app.api.HootApiClient;
import com.eldevan.genesis.app.api.models.AddedNotification;
import com.eldevan.genesis.app.api.models.GlobalNotification;
import com.eldevan.genesis.app.api.models.HootNotification;
import com.eldevan.genesis.app.api.models.HootReceivedNotification;
import com.eldevan.genesis.app.api.models.NotificationType;
import com.eldevan.genesis.app.api.models.NudgeReceivedNotification;
import com.eldevan.genesis.app.api.models.WWHeartNotification;
import com.eldevan.genesis.app.api.notify.NotificationHandler;
import com.eldevan.genesis.app.db.NotificationsDb;
import com.eldevan.genesis.app.utils.log.HootLogger;

import java.util.Locale;

public final class GCMIntentService extends GCMBaseIntentService {
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    private static final HootLogger Log = HootLogger.forClass(GCMIntentService.class);
    private final NotificationHandler notificationHandler;

    public GCMIntentService() {
        super(SENDER_ID);
        // One shared handler is fetched per service object and reused for every message.
        this.notificationHandler = NotificationHandler.getInstance();
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.e("onError(): " + errorId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        HootNotification hootNotification;
        // The "type" extra picks the model that parses the bundle, and any type without a case
        // here goes to the default branch.
        NotificationType notificationType = NotificationType.fromVal(intent.getStringExtra("type"));
        switch (notificationType) {
            case HOOT:
                hootNotification = HootReceivedNotification.fromBundle(intent.getExtras());
                break;
            case NUDGE:
                hootNotification = NudgeReceivedNotification.fromBundle(intent.getExtras());
                break;
            case GLOBAL:
                hootNotification = GlobalNotification.fromBundle(intent.getExtras());
                break;
            case WW_HEART:
                hootNotification = WWHeartNotification.fromBundle(intent.getExtras());
                break;
            case ADDED:
                hootNotification = AddedNotification.fromBundle(intent.getExtras());
                break;
            default:
                Log.d("Unhandled notificationType: " + notificationType);
                // Unhandled types return before the queue step, so they are neither shown nor
                // stored.
                return;
        }
        // Locale.US keeps the lowercasing independent of the device locale, so "USER" always
        // becomes "user".
        String targetUsername = hootNotification.getTargetUsername().toLowerCase(Locale.US);
        NotificationsDb notificationsDb = NotificationsDb.getInstance(this);
        Optional<String> loweredLoggedInUsername = notificationsDb.getLoweredLoggedInUsername();
        // With no logged-in user the error is logged and control falls through to queueing, as it
        // also does for a logged-in user with a different name.
        if (loweredLoggedInUsername.isPresent()) {
            if (loweredLoggedInUsername.get().equals(targetUsername.toLowerCase(Locale.US))) {
                this.notificationHandler.displayNotification(context, hootNotification);
                return;
            }
        } else {
            Log.e("No logged-in user found!");
        }
        // Notifications for a user who is not logged in are kept for later
        notificationsDb.queueNotification(hootNotification, intent.getExtras());
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.d("onRegistered(): " + registrationId);
        HootApiClient.setRegistrationId(registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        // The registration id held by HootApiClient is not cleared here.
        Log.d("onUnregistered(): " + registrationId);
    }
}
