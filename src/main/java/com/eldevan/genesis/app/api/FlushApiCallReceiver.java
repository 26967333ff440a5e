/*
 * Forwards every broadcast it receives to AsyncHootApiService.triggerQueueFlush, which starts the
 * upload service after a 3000 ms delay.
 */
package com.eldevan.genesis.app.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.eldevan.genesis.app.utils.log.HootLogger;

/**
 * Triggers flushing of pending API calls in a periodic fashion.
 */
public class FlushApiCallReceiver extends BroadcastReceiver {
  private static final HootLogger Log = HootLogger.forClass(FlushApiCallReceiver.class);

  @Override public void onReceive(Context context, Intent intent) {
    Log.d("Triggering periodic flush");
    AsyncHootApiService.triggerQueueFlush(context);
  }
}
