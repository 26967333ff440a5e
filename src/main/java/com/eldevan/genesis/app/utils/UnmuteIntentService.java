package com.eldevan.genesis.app.utils;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;

import com.google.common.base.Optional;
import com.eldevan.genesis.app.utils.log.HootLogger;

import java.util.Date;

/**
 * Sleeps until the requested unmute time, then restores the saved ringer mode.
 */
public final class UnmuteIntentService extends IntentService {

    private static final HootLogger Log = HootLogger.forClass(UnmuteIntentService.class);
    
    public UnmuteIntentService() {
        // The name is given to the IntentService worker thread.
        super(UnmuteIntentService.class.getSimpleName());
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // Throws IllegalArgumentException when the intent lacks the unmute time.
        Optional<Long> sleepTime = UnmuteIntents.getSleepTime(intent);
        if (sleepTime.isPresent()) {
            // Blocks the worker thread. Later intents queue behind this sleep and run one at a
            // time.
            SystemClock.sleep(sleepTime.get());
        }

        Log.d("Muting");
        // The ringer mode is restored even when no sleep was needed because the time had already
        // passed.
        int ringerMode = UnmuteIntents.getSavedRingerMode(intent);
        
        AudioManager audioManager
                = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setRingerMode(ringerMode);
    }

    /**
     * Wrapper for creating Intents to pass to {@code Context#startService(Intent)}
     * when you need a device to start paying attention again at a later date.
     */
    public static final class UnmuteIntents {
        private static final String SAVED_RINGER_MODE_EXTRA
                = "com.eldevan.genesis.app.utils.UnmuteIntentService"
                        + ".UnmuteIntent.SAVED_RINGER_MODE_EXTRA";
        private static final String UNMUTE_TIME_EXTRA
                = "com.eldevan.genesis.app.utils.UnmuteIntentService"
                        + ".UnmuteIntent.UNMUTE_TIME_EXTRA";

        /**
         * The Date is stored as a Serializable extra, which getSleepTime casts back to Date.
         */
        public static Intent getIntent(Context context, int savedRingerMode, Date unmuteTime) {
            return new Intent(context, UnmuteIntentService.class)
                    .putExtra(SAVED_RINGER_MODE_EXTRA, savedRingerMode)
                    .putExtra(UNMUTE_TIME_EXTRA, unmuteTime);
        }
        
        private static void checkExtra(Intent intent, String extraKey) {
            if (!intent.hasExtra(extraKey)) {
                throw new IllegalArgumentException("Missing required extra: " + extraKey);
            }
        }
        
        /**
         * Extracts and returns the saved ringer mode contained by the given intent;
         * throws if it is missing.
         */
        public static int getSavedRingerMode(Intent intent) {
            checkExtra(intent, SAVED_RINGER_MODE_EXTRA);
            // The -1 default is never returned, because checkExtra has already confirmed the extra
            // exists.
            return intent.getIntExtra(SAVED_RINGER_MODE_EXTRA, -1);
        }
        
        /**
         * Parses the unmute time out of the given intent and returns the difference in
         * milliseconds between now and that time.
         */
        public static Optional<Long> getSleepTime(Intent intent) {
            checkExtra(intent, UNMUTE_TIME_EXTRA);
            Date unmuteTime = (Date) intent.getSerializableExtra(UNMUTE_TIME_EXTRA);

            // Absent when the unmute time is already in the past
            Date now = new Date();
            // The delay is fixed from wall-clock time when the intent is handled. For example, an
            // unmute time 5000 ms ahead sleeps 5000 ms.
            long sleepTime = unmuteTime.getTime() - now.getTime();
            return sleepTime > 0 ? Optional.of(sleepTime) : Optional.<Long>absent();
        }
    }

    /**
     * Convenience method for passing all relevant information for a later phone unmute
     * to the {@code UnmuteIntentService}.
     */
    public static void triggerUnmute(Context context, int savedRingerMode, long delay) {
        // delay is in milliseconds, and zero or a negative value restores the mode at once.
        // Starting through the application context keeps the service from holding on to the
        // caller.
        Date unmuteTime = new Date(new Date().getTime() + delay);
        context.getApplicationContext().startService(
                UnmuteIntents.getIntent(context, savedRingerMode, unmuteTime));
    }
}
