/*
 * Models a push for a received hoot and turns it into one system notification that sums up every
 * hoot queued since the last clear. fromBundle parses the push extras and inflates the optional
 * conversation payload. shouldBuildNotification drops repeated action ids. buildNotification
 * records the action and the conversation in two static sets shared by all instances, then picks
 * the title, count and tap target from the sizes of those sets. runPostNotification counts the
 * event and queues the action download, and the sets keep growing until clearQueuedNotifications
 * empties them.
 */
package com.eldevan.genesis.app.api.models;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.BaseEncoding;
import com.eldevan.genesis.app.activity.main.ActionableConversationsStream;
import com.eldevan.genesis.app.activity.main.HootController;
import com.eldevan.genesis.app.activity.main.MRController;
import com.eldevan.genesis.app.api.HootApiClient;
import com.eldevan.genesis.app.stats.Stats;
import com.eldevan.genesis.app.utils.Utils;
import com.eldevan.genesis.app.utils.log.HootLogger;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.Inflater;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A notification that signifies that a hoot has been received. Has some special logic
 * to handle multiple notifications that may be consumed by the application at once.
 *
 */
public final class HootReceivedNotification extends HootNotification {

    // Key that Identifies this type of notification to the API service
    public static final String HOOT_RECEIVED_KEY = "HootReceived";

    private static final HootLogger Log = HootLogger.forClass(HootReceivedNotification.class);

    // Use the same notification id since a new notification will just be updated
    private static final int NOTIFICATION_ID = 8675309;

    // Keeps track of the actionIds that have been queued. This can be used to implement logic around
    // how to handle multiple push notifications being consumed at once.
    private static final Set<String> conversationsQueued =
            Collections.synchronizedSet(Sets.<String>newHashSet());
    /**
     * Each set is wrapped with synchronizedSet, so each single add, contains, size or clear call
     * holds that set's lock. actionsQueued drives deduplication and the count for several
     * conversations. conversationsQueued shows whether more than one conversation is pending.
     */
    private static final Set<String> actionsQueued =
            Collections.synchronizedSet(Sets.<String>newHashSet());

    // When the notification was created on the server side
    private final Date createdDate;

    // The notification target's username
    private final String targetUsername;

    // The title of the notification
    private final String title;

    // The message to display in the text area of the notification
    private final String message;

    // The title, message and title format used when several hoots are queued
    private final String multititle;
    /**
     * multititle and multimessage are used only when more than one conversation is queued.
     */
    private final String  multimessage;
    /**
     * A String.format pattern that gets one argument, the joined display names of the senders of
     * unviewed actions.
     */
    private final String multiconversationFormatStr;

    // The user that sent the notification
    private final String fromUsername;

    // The ticker message that appears in the notification bar
    private final String ticker;

    // The conversation associated with the notification, if any
    private final Conversation conversation;

    // The actionId that caused this notification to be sent
    private final String actionId;

    // The conversationId that caused the notificationId to be sent
    private final String conversationId;

    /**
     * The JSON creator uses camelCase keys, while fromBundle reads snake_case push keys such as
     * from_username and action_id.
     */
    @JsonCreator
    public HootReceivedNotification(@JsonProperty("createdDate") Date createdDate,
                               @JsonProperty("targetUsername") String targetUsername,
                               @JsonProperty("title") String title,
                               @JsonProperty("message") String message,
                               @JsonProperty("multititle") String multititle,
                               @JsonProperty("multimessage") String multimessage,
                               @JsonProperty("multiconversationFormatStr")
                                   String multiconversationFormatStr,
                               @JsonProperty("fromUsername") String fromUsername,
                               @JsonProperty("ticker") String ticker,
                               @JsonProperty("conversation") Conversation conversation,
                               @JsonProperty("actionId") String actionId,
                               @JsonProperty("conversationId") String conversationId) {
        this.createdDate = createdDate;
        this.targetUsername = targetUsername;
        this.title = title;
        this.message = message;
        this.multititle = multititle;
        this.multimessage = multimessage;
        this.multiconversationFormatStr = multiconversationFormatStr;
        this.fromUsername = fromUsername;
        this.ticker = ticker;
        this.conversation = conversation;
        this.actionId = actionId;
        this.conversationId = conversationId;
    }

    /**
     * The timestamp extra is a decimal string of seconds and is multiplied by 1000 for the Date,
     * so "1500" gives 1,500,000 ms. A missing or non-numeric timestamp throws from Long.valueOf,
     * but a bad conversation payload only leaves the conversation null.
     */
    public static HootReceivedNotification fromBundle(Bundle b) {
        Conversation conversation;
        final String conversationData = b.getString("conversation_data");

        try {
            // When there is no conversation_data extra, the conversation is null and nothing is
            // logged.
            if (conversationData != null) {
                // Conversation data arrives as base64-encoded, deflated JSON
                byte[] decoded = BaseEncoding.base64().decode(conversationData);
                // A default Inflater expects zlib-wrapped deflate data, not raw deflate.
                Inflater decompresser = new Inflater();
                decompresser.setInput(decoded);
                // Inflated 16384 bytes at a time until the data runs out; all of it is the JSON.
                byte[] result = new byte[16384];
                ByteArrayOutputStream inflated = new ByteArrayOutputStream();
                int resultLength;
                // inflate returns 0 once it needs more input or the stream has ended, and since
                // all input is given up front that marks the end. For example, 40000 inflated
                // bytes are written as 16384, 16384 and 7232.
                while ((resultLength = decompresser.inflate(result)) > 0) {
                    inflated.write(result, 0, resultLength);
                }
                // end releases the Inflater's native memory once inflation is done.
                decompresser.end();

                // The inflated bytes are decoded as UTF-8 before Jackson maps them to a
                // Conversation.
                final String jsonConvoData = inflated.toString("UTF-8");
                conversation = objectMapper.readValue(jsonConvoData, Conversation.class);
            } else {
                conversation = null;
            }
        } catch (Exception ex) {
            // Any failure while decoding, inflating or mapping is logged with the encoded length,
            // and the notification goes on without a conversation. conversationData is non-null
            // here, because only the non-null branch can throw.
            Log.e("Couldn't decode conversation data of length: " + conversationData.length(), ex);
            conversation = null;
        }

        return new HootReceivedNotification(
                new Date(Long.valueOf(b.getString("timestamp")) * 1000),
                b.getString("target_username"),
                b.getString("title"),
                b.getString("message"),
                b.getString("multititle"),
                b.getString("multimessage"),
                b.getString("multiconversation_fmt"),
                b.getString("from_username"),
                b.getString("ticker"),
                conversation,
                b.getString("action_id"),
                b.getString("conversation_id")
        );
    }

    @Override
    public String getTag() {
        return null;
    }

    @Override
    public Date getCreatedDate() {
        return createdDate;
    }

    @Override
    public Optional<String> getFromUsername() {
        // A present Optional makes the base getImageBitmap fetch the sender's picture through the
        // API client instead of throwing.
        return Optional.of(fromUsername);
    }

    @Override
    public String getTargetUsername() {
        return targetUsername;
    }

    @Override
    public int getNotificationId() {
        return NOTIFICATION_ID;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String getTicker() {
        return ticker;
    }

    @Override
    public String getKey() {
        return HOOT_RECEIVED_KEY;
    }

    @Override
    public boolean shouldBuildNotification(Context context) {
        // Notifications with a null action id are counted and dropped. An id already in
        // actionsQueued was already built, so it is skipped. Ids are added only in
        // buildNotification, so an action counts as seen only after a notification has been built
        // for it.
        if (actionId == null) {
            Stats.Counter(context, "notifications.HootReceivedNotification.null_action_id");
            return false;
        } else if (actionsQueued.contains(actionId)) {
            // Dedupe
            return false;
        }
        return true;
    }

    @Override
    public Notification buildNotification(Context applicationContext,
                                          NotificationCompat.Builder builder) {
        // Both ids are recorded before the sizes are read, so this hoot is included in the counts
        // below.
        actionsQueued.add(actionId);
        conversationsQueued.add(conversationId);

        // Without a conversation payload the list is empty, which rules out the same-conversation
        // branch.
        final List<ConversationAction> unviewedActions;
        if (conversation != null) {
            unviewedActions = conversation.getUnviewedActions();
        } else {
            unviewedActions = Collections.emptyList();
        }

        // For example, hoots for conversations c1, c1 and c2 leave two conversations and three
        // actions, so the badge number is 3 and the multititle and multimessage are shown.
        if (conversationsQueued.size() > 1) {
            // We've queued up notifications to multiple conversations
            builder.setNumber(actionsQueued.size());

            builder.setContentTitle(multititle);
            builder.setContentText(multimessage);
        } else if (unviewedActions.size() > 1) {
            // We've queued up multiple messages/etc... to the same conversation
            Set<String> uniqueDisplayNames = Sets.newLinkedHashSet(
                    Lists.transform(
                            Lists.reverse(unviewedActions),
                            new Function<ConversationAction, String>() {
                                @Override
                                public String apply(ConversationAction input) {
                                    return input.getDisplayNameOrUsername();
                                }
                            }
                    )
            );
            // The badge counts every unviewed action, but the title names each sender once. The
            // list is reversed and collected into a LinkedHashSet, so names keep the order in
            // which they first appear from the end. For example, actions by a, b, a give names a
            // and b and the number 3.
            builder.setNumber(unviewedActions.size());
            // Locale.US fixes the formatting rules no matter what the device locale is.
            builder.setContentTitle(String.format(Locale.US, multiconversationFormatStr,
                    Utils.joinDisplayStrings(Lists.newArrayList(uniqueDisplayNames))));
        }

        // With one conversation and at most one unviewed action, the title and text already on the
        // builder stay as they are.
        Intent intent;
        // If several conversations are queued or no payload arrived, the tap opens the
        // conversation list. Otherwise it opens this one conversation.
        if (conversationsQueued.size() > 1 || conversation == null) {
            intent = new Intent(applicationContext, HootController.class)
                    .putExtra(HootController.INTENDED_FRAGMENT_TAG,
                            "CONVERSATIONS")
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Because the flags are 0, an existing matching PendingIntent is returned unchanged.
            // Extras do not take part in that match.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(
                    applicationContext,
                    0,
                    intent,
                    0
            );
            builder.setContentIntent(resultPendingIntent);
        } else {
            // The conversation travels as an extra so MRController can show it directly.
            intent = new Intent(applicationContext, MRController.class)
                    .setAction("com.eldevan.genesis.app.VIEW_CONVERSATION")
                    .putExtra(ActionableConversationsStream.CONVERSATION_TAG, conversation)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(applicationContext);
            // Any parent activities declared for MRController are placed under it in the back
            // stack.
            stackBuilder.addNextIntentWithParentStack(intent);
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
            // the tap carries the newest conversation.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
                    0,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
            builder.setContentIntent(resultPendingIntent);
        }

        return builder.build();
    }

    @Override
    public void runPostNotification(Context context) {
        // super records the notifications.HootReceived.received counter before the download is
        // queued.
        super.runPostNotification(context);

        // Queue the download of the action
        HootApiClient.queueActionDownload(context, actionId);

        // Refresh the most recent conversations stream
        ActionableConversationsStream.refreshMostRecentStream();
    }

    // Clear the static list of actionIds queued.
    public static void clearQueuedNotifications(Context context) {
        // Passing null only empties the sets and leaves any posted notification on screen.
        clearQueuedNotifications(context, null);
    }

    public static void clearQueuedNotifications(Context context,
                                         NotificationManager notificationManager) {
        // Emptying both sets restarts the counts and lets action ids seen earlier be shown again.
        actionsQueued.clear();
        conversationsQueued.clear();

        // Tear down any open notifications
        if (notificationManager != null) {
            // Every hoot uses this one id, so a single cancel removes the summary.
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    @Override
    public String toString() {
        return "HootReceivedNotification [createdDate=" + createdDate + ", targetUsername=" + targetUsername
                + ", title=" + title + ", message=" + message + ", multititle=" + multititle
                + ", multimessage=" + multimessage + ", multiconversationFormatStr="
                + multiconversationFormatStr + ", fromUsername=" + fromUsername + ", ticker=" + ticker
                + ", conversation=" + conversation + ", actionId=" + actionId + ", conversationId="
                + conversationId + "]";
    }
}
