package com.crashlytics.android;

import android.content.Context;

import java.util.concurrent.CountDownLatch;

final class B extends i {
    private Crashlytics d;
    private Context a;
    private float b;
    private CountDownLatch c;

    B(Crashlytics crashlytics, Context context, float delaySeconds, CountDownLatch countDownLatch) {
        this.d = crashlytics;
        this.a = context;
        this.b = delaySeconds;
        this.c = countDownLatch;
    }

    @Override // com.crashlytics.android.i
    public final void a() {
        try {
            Crashlytics.access$6600(this.d, this.a, this.b);
            this.d.h.e();
        } catch (Exception e) {
            ba.b("Problem encountered during Crashlytics initialization.", e);
        } finally {
            // The latch is counted down in finally, so any thread waiting on it is released even
            // when initialization throws.
            this.c.countDown();
        }
    }
}
