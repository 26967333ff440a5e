/*
 * Builds the worldwide-heart notification from a message Bundle or from JSON. It carries format
 * strings, heart counts, an image URL and the WorldwideActions involved. getMessage formats the
 * total heart count. getImageBitmap prefers the first action's sample frame as the icon.
 * buildNotification adds this instance's new hearts to a static counter shared by every instance
 * and formats the title from that running sum, so the count grows until clearIncrementalHeartCount
 * resets it. All instances share one id, the tag "Heart" and one intent action.
 */
package com.eldevan.genesis.app.api.models;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.eldevan.genesis.app.activity.main.ActionableConversationsStream;
import com.eldevan.genesis.app.activity.main.MRController;
import com.eldevan.genesis.app.api.HootApiClient;
import com.eldevan.genesis.app.utils.log.HootLogger;
import com.eldevan.genesis.app.utils.picasso.HootPicasso;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public final class WWHeartNotification extends HootNotification {
    private static final HootLogger Log = HootLogger.forClass(WWHeartNotification.class);

    public static final String WW_HEART_KEY = "WWHeart";
    /**
     * Same for every heart notification; getTag() also returns one constant.
     */
    private static final int NOTIFICATION_ID = 51569;

    public static final String FROM_WORLDWIDE_HEART_NOTIFICATION_KEY =
            "com.eldevan.genesis.app.activity.main.FROM_WORLDWIDE_HEART_NOTIFICATION";

    /**
     * Process-wide running total of new hearts. addAndGet keeps concurrent builds from losing
     * increments, and only clearIncrementalHeartCount sets it back to 0.
     */
    private static AtomicInteger incrementalNewHearts = new AtomicInteger(0);
    
    private final String ticker;
    private final String titleFormat;
    private final String messageFormat;
    private final int newHearts;
    private final int totalHearts;
    private final String imageUrl;
    private final String targetUsername;
    private final Date createdDate;
    private final List<WorldwideAction> worldwideActions;
    
    @JsonCreator
    public WWHeartNotification(@JsonProperty("createdDate") final Date createdDate,
            @JsonProperty("targetUsername") final String targetUsername,
            @JsonProperty("titleFormat") final String titleFormat,
            @JsonProperty("messageFormat") final String messageFormat,
            @JsonProperty("newHearts") final int newHearts,
            @JsonProperty("totalHearts") final int totalHearts,
            @JsonProperty("ticker") final String ticker,
            @JsonProperty("imageUrl") final String imageUrl,
            @JsonProperty("worldwideActions") final List<WorldwideAction> worldwideActions) {
        this.createdDate = createdDate;
        this.targetUsername = targetUsername;
        this.titleFormat = titleFormat;
        this.messageFormat = messageFormat;
        this.newHearts = newHearts;
        this.totalHearts = totalHearts;
        this.ticker = ticker;
        this.imageUrl = imageUrl;
        // Never null afterwards; a missing list becomes an empty immutable one.
        this.worldwideActions = worldwideActions != null ?
                ImmutableList.copyOf(worldwideActions) : Collections.<WorldwideAction> emptyList();
    }
    
    public static WWHeartNotification fromBundle(final Bundle bundle) {
        // Numeric values arrive as strings. new_hearts and total_hearts fall back to "0" when
        // absent, but a non-numeric value makes Integer.valueOf throw NumberFormatException. The
        // timestamp, in seconds, has no default.
        final String worldwideActionsData = bundle.getString("worldwide_actions_data");
        List<WorldwideAction> worldwideActions = null;
        if (worldwideActionsData != null) {
            try {
                worldwideActions = objectMapper.<List<WorldwideAction>>
                        readValue(worldwideActionsData,
                                objectMapper.getTypeFactory().constructCollectionType(
                                        List.class, WorldwideAction.class));
            } catch (final Exception ex) {
                // Only the payload length is logged. worldwideActions stays null and the
                // constructor turns it into an empty list.
                Log.e("Couldn't decode worldwideActions data of length: "
                        + worldwideActionsData.length(), ex);
            }
        }
        return new WWHeartNotification(
                new Date(1000L * Long.valueOf(bundle.getString("timestamp"))),
                bundle.getString("target_username"),
                bundle.getString("title_fmt"),
                bundle.getString("message_fmt"),
                Integer.valueOf(bundle.getString("new_hearts", "0")),
                Integer.valueOf(bundle.getString("total_hearts", "0")),
                bundle.getString("ticker"), bundle.getString("image_url"), worldwideActions);
    }
    
    @Override
    public int getNotificationId() {
        return NOTIFICATION_ID;
    }
    
    @Override
    public String getTag() {
        return "Heart";
    }

    @Override
    public String getTitle() {
        // No static title; buildNotification sets the content title from the running heart count.
        return null;
    }

    @Override
    public String getMessage() {
        // messageFormat receives one argument, the total. Example: "%d hearts" with total 12 gives
        // "12 hearts".
        return String.format(Locale.US, messageFormat, totalHearts);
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
    public String getTargetUsername() {
        return targetUsername;
    }
    
    @Override
    public boolean shouldBuildNotification(final Context context) {
        return true;
    }

    @Override
    public String getKey() {
        return WW_HEART_KEY;
    }
    
    /**
     * Uses the sample frame of the first worldwide action, else the image URL, else no image.
     */
    @Override
    public Bitmap getImageBitmap(final Context context) throws IOException {
        final Resources resources = context.getResources();
        // The first action's frame is requested for SampleFrameContext.ACTION_CONTEXT. Both
        // branches resize to the notification icon size, and centerInside keeps the aspect ratio
        // within that box. get() loads synchronously and can throw IOException.
        return
                worldwideActions != null && !worldwideActions.isEmpty() ?
                        HootPicasso.with(context)
                                .load(HootApiClient.getSampleFrameUrl(
                                        worldwideActions.get(0).getActionId(),
                                        SampleFrameContext.ACTION_CONTEXT, 120))
                                .resize(getNotificationIconWidth(resources),
                                        getNotificationIconHeight(resources))
                                .centerInside()
                                .get()
                                :
                        imageUrl != null ?
                                HootPicasso.with(context).load(imageUrl)
                                        .resize(getNotificationIconWidth(resources),
                                                getNotificationIconHeight(resources))
                                        .centerInside()
                                        .get()
                                        : null;
    }

    @Override
    public Notification buildNotification(final Context applicationContext, final NotificationCompat.Builder builder) {
        // The title format gets the running sum and a plural suffix. Example with "%d new
        // heart%s": a first build with newHearts 1 gives "1 new heart", and a second with
        // newHearts 2 brings the counter to 3 and gives "3 new hearts".
        final int newHeartsVal = incrementalNewHearts.addAndGet(newHearts);
        builder.setContentTitle(String.format(Locale.US, titleFormat,
                newHeartsVal, newHeartsVal > 1 ? "s" : ""));
        // The action is fixed, so every heart notification resolves to the same PendingIntent.
        // FLAG_UPDATE_CURRENT then replaces its extras with the actions of the latest build.
        // Copying into an ArrayList gives putExtra a Serializable type.
        final Intent resultIntent = new Intent(applicationContext, MRController.class)
                .setAction("com.eldevan.genesis.app.WW_HEART_RESPONSE")
                .putExtra(ActionableConversationsStream.WORLDWIDE_ACTIONS_TAG,
                        Lists.newArrayList(worldwideActions))
                .putExtra(FROM_WORLDWIDE_HEART_NOTIFICATION_KEY, true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent resultPendingIntent = TaskStackBuilder.create(applicationContext)
                .addNextIntentWithParentStack(resultIntent)
                .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        // Alert only when the notification is not already showing
        builder.setOnlyAlertOnce(true);
        return builder.build();
    }
    
    @Override
    public int getLedColor() {
        // A fully opaque ARGB value built from its three colour channels.
        return Color.argb(255, 255, 102, 232);
    }
    
    /**
     * After this, the next buildNotification counts from this instance's newHearts alone.
     */
    public static void clearIncrementalHeartCount() {
        incrementalNewHearts.set(0);
    }

    @Override
    public String toString() {
        return "WWHeartNotification [ticker=" + ticker + ", titleFormat=" + titleFormat
                + ", messageFormat=" + messageFormat + ", newHearts=" + newHearts
                + ", totalHearts=" + totalHearts + ", imageUrl=" + imageUrl
                + ", targetUsername=" + targetUsername + ", createdDate=" + createdDate
                + ", worldwideActions=" + worldwideActions + "]";
    }
}
