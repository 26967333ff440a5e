/*
 * Runs one Crashlytics initialization step with the given context and delay in seconds, then a
 * call on the instance's h field, and always counts down the supplied latch afterwards so a thread
 * awaiting it is released.
 */
package com.crashlytics.android;

import android.content.Context;

import java.util.concurrent.CountDownLatch;

final class B extends i {
    private Crashlytics crashlytics;
    private Context context;
    private float delaySeconds;
    private CountDownLatch latch;

    B(Crashlytics crashlytics, Context context, float delaySeconds, CountDownLatch countDownLatch) {
        this.crashlytics = crashlytics;
        this.context = context;
        this.delaySeconds = delaySeconds;
        this.latch = countDownLatch;
    }

    @Override // com.crashlytics.android.i
    public final void a() {
        try {
            Crashlytics.access$6600(this.crashlytics, this.context, this.delaySeconds);
            this.crashlytics.h.e();
        } catch (Exception e) {
            // An exception from either call is logged here and not rethrown, so a() itself
            // completes normally.
            ba.b("Problem encountered during Crashlytics initialization.", e);
        } finally {
            this.latch.countDown();
        }
    }
}
