package com.crashlytics.android;

import android.app.Activity;
import android.content.Context;

final class u implements E {
    private Crashlytics b;
    private Context a;

    u(Crashlytics crashlytics, Context context) {
        this.b = crashlytics;
        this.a = context;
    }

    @Override // com.crashlytics.android.E
    public final Object a(aT event) {
        // Only an Activity context whose Crashlytics instance reports m() true takes the accessor
        // path; anything else yields true.
        if ((this.a instanceof Activity) && this.b.m()) {
            return Crashlytics.access$6700(this.b, (Activity) this.a, event.c);
        }
        return true;
    }
}
