package com.eldevan.genesis.app.api.models;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.eldevan.genesis.app.activity.main.HootController;
import com.eldevan.genesis.app.utils.picasso.HootPicasso;

import java.io.IOException;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A Notification object from Eldevan's push service.
 *
 */
public final class GlobalNotification extends HootNotification {

    /**
     * Every global notification reports this same id from getNotificationId().
     */
    private static final int NOTIFICATION_ID = 666;

    // Constant key that identifies this class
    private static final String GLOBAL_KEY = "Global";

    // When the notification was created on the server side
    private final Date createdDate;

    // The notification target's username
    private final String targetUsername;

    // A tag that can be used by the application to determine how to filter the notifications
    private final String tag;

    // The title of the notification
    private final String title;

    // The message to display in the text area of the notification
    private final String message;

    // The ticker message that appears in the notification bar
    private final String ticker;

    // The URL of the image to retrieve
    private final String imageUrl;


    // Deserialized from JSON
    @JsonCreator
    public GlobalNotification(@JsonProperty("createdDate") Date createdDate,
                              @JsonProperty("targetUsername") String targetUsername,
                              @JsonProperty("tag") String tag,
                              @JsonProperty("title") String title,
                              @JsonProperty("message") String message,
                              @JsonProperty("ticker") String ticker,
                              @JsonProperty("imageUrl") String imageUrl) {
        this.createdDate = createdDate;
        this.targetUsername = targetUsername;
        this.tag = tag;
        this.title = title;
        this.message = message;
        this.ticker = ticker;
        this.imageUrl = imageUrl;
    }

    /**
     * Builds the notification from push data. "timestamp" is in seconds and is multiplied by 1000
     * for Date, so "90" becomes 90000 ms. A missing or non-numeric timestamp throws
     * NumberFormatException. Absent string keys become null fields.
     */
    public static HootNotification fromBundle(Bundle b) {
        return new GlobalNotification(
                new Date(Long.valueOf(b.getString("timestamp")) * 1000),
                b.getString("target_username"),
                b.getString("tag"),
                b.getString("title"),
                b.getString("message"),
                b.getString("ticker"),
                b.getString("image_url")
        );
    }

    @Override
    public int getNotificationId() {
        return NOTIFICATION_ID;
    }

    @Override
    public String getTag() {
        return tag;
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
    public String getTargetUsername() {
        return targetUsername;
    }

    @Override
    public boolean shouldBuildNotification(Context context) {
        return true;
    }

    @Override
    public String getKey() {
        return GLOBAL_KEY;
    }

    /**
     * The image comes from imageUrl rather than from getFromUsername(), so the base class's
     * username lookup is never reached for this type.
     */
    @Override
    public Bitmap getImageBitmap(Context context) throws IOException {
        Resources resources = context.getResources();

        // resize then centerInside scales the image to fit within the large-icon box without
        // cropping, keeping its aspect ratio.
        return HootPicasso.with(context).load(imageUrl).resize(
                getNotificationIconWidth(resources),
                getNotificationIconHeight(resources)
        ).centerInside().get();
    }

    /**
     * The tag goes into the intent action, so global notifications with different tags give
     * intents that differ for PendingIntent matching. A null tag gives the action
     * "com.eldevan.genesis.app.null". CLEAR_TOP with SINGLE_TOP reuses a HootController already
     * on top instead of stacking another one.
     */
    @Override
    public Notification buildNotification(Context applicationContext,
                                          NotificationCompat.Builder builder) {
        Intent intent = new Intent(applicationContext, HootController.class)
                .setAction("com.eldevan.genesis.app." + getTag())
                .putExtra(HootController.INTENDED_FRAGMENT_TAG, "CAMERA")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // With request code 0 and FLAG_UPDATE_CURRENT, an existing PendingIntent for the same
        // action has its extras replaced by this intent's.
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(applicationContext);
        stackBuilder.addNextIntent(intent);
        builder.setContentIntent(stackBuilder.getPendingIntent(
                0,
                PendingIntent.FLAG_UPDATE_CURRENT
        ));
        // Updates to a notification that is still showing do not alert again.
        builder.setOnlyAlertOnce(true);
        return builder.build();
    }

    @Override
    public String toString() {
        return "GlobalNotification [tag=" + tag + ", ticker=" + ticker + ", title=" + title
                + ", message=" + message + ", imageUrl=" + imageUrl + ", targetUsername="
                + targetUsername + ", createdDate=" + createdDate + "]";
    }
}
