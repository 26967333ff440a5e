/*
 * Maps each push type string to the HootNotification subclass that models it, and back again.
 * fromVal looks a type up by its string and falls back to UNKNOWN, which has no class.
 * fromNotificationClass looks a type up by an instance's runtime class and throws when no constant
 * matches, so a new subclass needs a constant here before getNotificationType is called on it.
 */
package com.eldevan.genesis.app.api.models;

import com.eldevan.genesis.app.utils.log.HootLogger;

/**
 * Represents a notification type for Eldevan
 *
 */
public enum NotificationType {
    HOOT("hoot", HootReceivedNotification.class),
    NUDGE("nudge", NudgeReceivedNotification.class),
    GLOBAL("global", GlobalNotification.class),
    WW_HEART("ww_heart", WWHeartNotification.class),
    ADDED("added", AddedNotification.class),
    UNKNOWN("unknown", null);

    private static final HootLogger Log = HootLogger.forClass(NotificationType.class);

    private final String value;
    private final Class<? extends HootNotification> notificationClass;

    NotificationType(String value, Class<? extends HootNotification> notificationClass) {
        this.value = value;
        this.notificationClass = notificationClass;
    }

    public String getVal() {
        return value;
    }

    public Class<? extends HootNotification> getNotificationClass() {
        return notificationClass;
    }

    /**
     * A linear scan over values() calls equals on each constant's string, so a null or unlisted
     * value matches nothing and returns UNKNOWN after a debug log.
     */
    public static NotificationType fromVal(String value) {
        for (NotificationType type : NotificationType.values()) {
            if (type.getVal().equals(value)) {
                return type;
            }
        }
        Log.d("Couldn't fetch notificationType from value: " + value);
        return UNKNOWN;
    }

    public static NotificationType fromNotificationClass(HootNotification hootNotification) {
        Class<? extends HootNotification> notificationClass = hootNotification.getClass();
        for (NotificationType type : NotificationType.values()) {
            // equals is called on the runtime class, so UNKNOWN's null class never matches. The
            // check is exact class equality, not assignability.
            if (notificationClass.equals(type.getNotificationClass())) {
                return type;
            }
        }
        throw new RuntimeException("Couldn't fetch notificationType from notificationClass: " +
                notificationClass);
    }
}
