/*
 * Turns a received nudge into a system notification. Instances are built in one of two ways:
 * Jackson uses the annotated constructor on stored JSON, and fromBundle reads the string extras of
 * an incoming message. Either way, the constructor leaves a non-null contact list behind. That
 * list feeds two things: the tag, and the extras of the MRController intent made in
 * buildNotification. The intent action embeds getTag(), so nudges with different senders, text or
 * contacts get separate PendingIntents even though every one uses request code 0.
 */
package com.eldevan.genesis.app.api.models;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.eldevan.genesis.app.activity.main.ActionableConversationsStream;
import com.eldevan.genesis.app.activity.main.MRController;
import com.eldevan.genesis.app.utils.log.HootLogger;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.type.TypeFactory;

public final class NudgeReceivedNotification extends HootNotification {
    private static final HootLogger Log = HootLogger.forClass(NudgeReceivedNotification.class);

    private static final String NUDGE_RECEIVED_KEY = "NudgeReceived";
    /**
     * Shared by every nudge instance; the per-nudge distinction comes from getTag().
     */
    private static final int NOTIFICATION_ID = 123456;

    private final Date createdDate;
    private final String targetUsername;
    private final String title;
    private final String message;
    private final String fromUsername;
    private final String ticker;
    private final String nudgeId;
    private final String nudgeText;
    /**
     * Never null after construction: it is either an immutable copy of the given list or a
     * one-element list built from the sender.
     */
    private final List<Contact> nudgeContacts;
    
    
    @JsonCreator
    public NudgeReceivedNotification(@JsonProperty("createdDate") final Date createdDate,
            @JsonProperty("targetUsername") final String targetUsername,
            @JsonProperty("title") final String title, @JsonProperty("message") final String message,
            @JsonProperty("fromUsername") final String fromUsername, @JsonProperty("ticker") final String ticker,
            @JsonProperty("nudgeId") final String nudgeId, @JsonProperty("nudgeText") final String nudgeText,
            @JsonProperty("nudgeContacts") List<Contact> nudgeContacts) {
        this.createdDate = createdDate;
        this.targetUsername = targetUsername;
        this.title = title;
        this.message = message;
        this.fromUsername = fromUsername;
        this.ticker = ticker;
        this.nudgeId = nudgeId;
        this.nudgeText = nudgeText;
        // An explicit contact list wins over the sender. ImmutableList.copyOf throws
        // NullPointerException if any element is null. Example: contacts null and fromUsername
        // "ann" gives a single Contact made from "ann" twice.
        if (nudgeContacts != null) {
            this.nudgeContacts = ImmutableList.copyOf(nudgeContacts);
        } else if (fromUsername != null) {
            this.nudgeContacts = Arrays.asList(new Contact(fromUsername, fromUsername));
        } else {
            // Failing here lets getTag and buildNotification use nudgeContacts without null
            // checks.
            throw new IllegalStateException("No nudge contacts or usernames provided!");
        }
    }
    
    /**
     * All values arrive as strings. The timestamp is in seconds; if it is missing or not numeric,
     * Long.valueOf throws NumberFormatException. A bundle with neither nudge_contacts nor
     * from_username makes the constructor throw IllegalStateException.
     */
    public static NudgeReceivedNotification fromBundle(final Bundle bundle) {
        List<Contact> nudgeContacts = null;
        if (bundle.containsKey("nudge_contacts")) {
            try {
                // The extra holds a JSON array; constructParametricType gives Jackson the element
                // type so it yields List<Contact> rather than a list of maps.
                nudgeContacts = objectMapper.readValue(bundle.getString("nudge_contacts"),
                        TypeFactory.defaultInstance().constructParametricType(List.class, Contact.class));
            } catch (IOException e) {
                // Unparseable contacts are left unset; the sender is used instead.
            }
        }
        // Seconds are scaled to milliseconds with a long multiply. Example: "1400000000" becomes
        // new Date(1400000000000L).
        return new NudgeReceivedNotification(
                new Date(1000L * Long.valueOf(bundle.getString("timestamp"))),
                bundle.getString("target_username"),
                bundle.getString("title"), bundle.getString("message"),
                bundle.getString("from_username"),
                bundle.getString("ticker"), bundle.getString("nudge_id"),
                bundle.getString("nudge_text"), nudgeContacts);
    }
    
    @Override
    public int getNotificationId() {
        return NOTIFICATION_ID;
    }
    
    @Override
    public String getTag() {
        // Lists.transform is a lazy view, read once by the Joiner. Example: sender "ann", text
        // "hi" and contacts with usernames bob and cy give "ann|hi|bob,cy". A null sender or text
        // prints as "null".
        final List<String> nudgeUsernames = Lists.transform(nudgeContacts,
                new Function<Contact, String>() {
                    @Override
                    public String apply(final Contact contact) {
                        return contact.getUsername();
                    }
                });
        return fromUsername + "|" + nudgeText + "|" + Joiner.on(",").join(nudgeUsernames);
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
    public Date getCreatedDate() {
        return createdDate;
    }
    
    @Override
    public Optional<String> getFromUsername() {
        return Optional.fromNullable(fromUsername);
    }

    @Override
    public String getTargetUsername() {
        return targetUsername;
    }

    @Override
    public String getKey() {
        return NUDGE_RECEIVED_KEY;
    }
    
    @Override
    protected boolean getWithNudgeIcon() {
        return true;
    }
    
    @Override
    public boolean shouldBuildNotification(final Context context) {
        return true;
    }

    @Override
    public Notification buildNotification(final Context applicationContext, final NotificationCompat.Builder builder) {
        // PendingIntent matching ignores extras but compares the action. With FLAG_UPDATE_CURRENT,
        // a shared action would overwrite the extras of an earlier nudge. The contacts are copied
        // into an ArrayList so the value has a Serializable static type for putExtra. CLEAR_TOP
        // with SINGLE_TOP hands the intent to an existing MRController on top of the stack instead
        // of stacking a new one.
        final Intent resultIntent = new Intent(applicationContext, MRController.class)
                .setAction("com.eldevan.genesis.app." + this.getTag())
                .putExtra(MRController.NUDGE_ID_TAG, nudgeId)
                .putExtra(MRController.NUDGE_TEXT_TAG, nudgeText)
                .putExtra(ActionableConversationsStream.TARGET_CONTACTS_LIST_TAG,
                        Lists.newArrayList(nudgeContacts))
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // addNextIntentWithParentStack also adds the manifest-declared parent activities, so Back
        // from MRController walks up the app rather than leaving it.
        final PendingIntent resultPendingIntent = TaskStackBuilder.create(applicationContext)
                .addNextIntentWithParentStack(resultIntent)
                .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        // Alert only when the notification is not already showing
        builder.setOnlyAlertOnce(true);
        return builder.build();
    }

    @Override
    public String toString() {
        return "NudgeReceivedNotification [createdDate=" + createdDate + ", targetUsername=" + targetUsername
                + ", title=" + title + ", message=" + message + ", fromUsername=" + fromUsername
                + ", ticker=" + ticker + ", nudgeId=" + nudgeId + ", nudgeText=" + nudgeText
                + ", nudgeContacts=" + nudgeContacts + "]";
    }
}
