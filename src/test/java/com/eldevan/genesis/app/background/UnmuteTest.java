package com.eldevan.genesis.app.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;

import com.eldevan.genesis.app.host.Host;
import com.eldevan.genesis.app.utils.UnmuteIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** After a recording, the started UnmuteIntentService gives the phone its ringer back. */
@RunWith(RobolectricTestRunner.class)
public class UnmuteTest {

    @Test
    public void unmuteRestoresSavedRingerModeAtTheTimeGiven() throws Exception {
        AudioManager audio = (AudioManager) Steps.app().getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);  // muted while recording, vibrate saved
        long start = SystemClock.uptimeMillis(), wallStart = System.currentTimeMillis();
        UnmuteIntentService.triggerUnmute(Steps.app(), AudioManager.RINGER_MODE_VIBRATE, 1600);
        Host.deliverStartedServices();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        // It slept until 1.6 s after the trigger (the unmute time is wall-clock, the sleep the device's clock).
        long slept = SystemClock.uptimeMillis() - start, wallTaken = System.currentTimeMillis() - wallStart;
        assertTrue("slept " + slept, slept >= 1600 - wallTaken && slept <= 1600);
    }
}
