package com.eldevan.genesis.app.api.models;

import android.app.Notification;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.common.base.Optional;
import com.eldevan.genesis.app.api.HootApiClient;
import com.eldevan.genesis.app.stats.Stats;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Abstract class to ensure that notifications can be generated and configured in the same fashion
 *
 */
public abstract class HootNotification {


    /*********** Abstract methods *************/

    /**
     * Getter methods
     */
    public abstract int getNotificationId();

    public abstract String getTag();

    public abstract String getTitle();

    public abstract String getMessage();

    public abstract String getTicker();

    public abstract Date getCreatedDate();

    public abstract String getTargetUsername();

    public abstract String getKey();

    /**
     * Returns whether or not to show the notification
     * @param context
     * @return whether or not to show the notification
     */
    public abstract boolean shouldBuildNotification(Context context);

    /**
     * Returns a notification to be displayed
     * @param applicationContext
     * @param builder
     * @return
     */
    public abstract Notification buildNotification(
            Context applicationContext,
            NotificationCompat.Builder builder);

    /** Other un-overridden methods *****/

    // Represents the ledColor that Eldevan uses
    private static final int ELDEVAN_LIGHT_GREEN = Color.argb(255, 49, 255, 0);


    // Re-use the same ObjectMapper across notifications
    protected static final ObjectMapper objectMapper = new ObjectMapper();
    static {
        // Unknown JSON fields are ignored rather than failing deserialization. This runs once in
        // the static initializer, before any subclass can use the shared mapper.
        objectMapper.configure(
                DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
                false
        );
    }

    /**
     * Rebuilds a queued notification from its push extras through the class's fromBundle.
     */
    @SuppressWarnings("unchecked")
    public static <T extends HootNotification> T fromJson(String notificationJson,
                                                          Class<T> notificationClass)
            throws JsonParseException, JsonMappingException, IOException {
        Map<String, String> extras = objectMapper.readValue(notificationJson, Map.class);
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> extra : extras.entrySet()) {
            bundle.putString(extra.getKey(), extra.getValue());
        }
        try {
            return notificationClass.cast(
                    notificationClass.getMethod("fromBundle", Bundle.class).invoke(null, bundle));
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    /**
     * Keeps the push extras the notification was parsed from, for fromJson. Checked Jackson
     * exceptions are wrapped in an unchecked RuntimeException, so callers need no throws clause.
     */
    public static String serializeAsJson (Bundle extras) {
        try {
            Map<String, String> strings = new HashMap<String, String>();
            for (String key : extras.keySet()) {
                strings.put(key, extras.getString(key));
            }
            return objectMapper.writeValueAsString(strings);
        } catch (Exception e) {
            throw new RuntimeException("Couldn't serialize notification as JSON!", e);
        }
    }


    /**
     * Throws if this subclass has no matching NotificationType constant.
     */
    public NotificationType getNotificationType() {
        return NotificationType.fromNotificationClass(this);
    }

    // Returns whether or not this notification should have a "nudge" in the display picture.
    // Can be overridden by sub-classes as needed.
    protected boolean getWithNudgeIcon() {
        return false;
    }

    /**
     * Convenience getter for the width of the Notification Icon.
     */
    protected static int getNotificationIconWidth(Resources resources) {
        return resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
    }

    /**
     * Convenience getter for the height of the Notification Icon.
     */
    protected static int getNotificationIconHeight(Resources resources) {
        return resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
    }

    /**
     * Subclasses that don't override getImageBitmap should implement this.
     *
     * The getImageBitmap default implementation checks for the presence of a "fromUsername" in the
     * notification and if it exists, fetches the bytes from the API client.
     *
     * @return Optional of the username that sent the notification
     */
    public Optional<String> getFromUsername() {
        return Optional.absent();
    }

    /**
     * The default path requires getFromUsername() to be present. Otherwise it throws
     * IllegalStateException before doing any work.
     */
    public Bitmap getImageBitmap(Context context) throws IOException {
        Optional<String> maybeFromUsername = getFromUsername();
        if (!maybeFromUsername.isPresent()) {
            throw new IllegalStateException("Must override getFromUsername() if " +
                    "you're not overriding getImageBytes()");
        }

        Resources resources = context.getResources();
        // Requests a square image sized to the smaller icon dimension; a 64x48 icon box asks for
        // 48.
        byte[] imageBytes = HootApiClient.fetchUserImageSync(
                context,
                maybeFromUsername.get(),
                Math.min(getNotificationIconWidth(resources), getNotificationIconHeight(resources)),
                getWithNudgeIcon()
        );

        // Returns null when no bytes come back. BitmapFactory.decodeByteArray also returns null
        // for bytes it cannot decode.
        return imageBytes != null
                ? BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length) : null;
    }

    /**
     * The counter name is derived from getKey(), for example "notifications.Global.received".
     */
    public void runPostNotification(Context context) {
        Stats.Counter(context, "notifications." + getKey() + ".received");
    }

    /**
     * Returns color that the notification should blink (default green)
     * @return color of notification LED
     */
    public int getLedColor() {
        return ELDEVAN_LIGHT_GREEN;
    }
}
