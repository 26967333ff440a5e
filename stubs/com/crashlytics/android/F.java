// Stand-in for the Crashlytics crash-reporting SDK (not available); declarations the obfuscated files B, O, X and Z need.
package com.crashlytics.android;

import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

class F {
    final AtomicBoolean m = new AtomicBoolean();

    void e() {
    }

    void a(Object x) {
    }

    static Object access$6700(F f, Object filter) {
        return null;
    }

    static void access$6500(F f, Date date, Thread thread, Throwable ex) {
    }

    static void access$6900(F f, Date date, Thread thread, Throwable ex) {
    }
}
