/*
 * Handler for aT events that defers to a Crashlytics accessor only when it was built with an
 * Activity context.
 */
package com.crashlytics.android;

import android.app.Activity;
import android.content.Context;

final class u implements E {
    private Crashlytics crashlytics;
    private Context context;

    u(Crashlytics crashlytics, Context context) {
        this.crashlytics = crashlytics;
        this.context = context;
    }

    @Override // com.crashlytics.android.E
    public final Object a(aT event) {
        // Both conditions must hold, and the accessor's result for the activity and event.c is
        // returned as is.
        if ((this.context instanceof Activity) && this.crashlytics.m()) {
            return Crashlytics.access$6700(this.crashlytics, (Activity) this.context, event.c);
        }
        // Any other context, or m() returning false, yields true.
        return true;
    }
}
