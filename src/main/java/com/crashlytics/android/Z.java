/*
 * Runnable that forwards a stored date, thread and throwable to F.access$6900 for the given core.
 */
package com.crashlytics.android;

import java.util.Date;

final class Z implements Runnable {
    private F core;
    private Date date;
    private Thread thread;
    private Throwable throwable;

    Z(F core, Date date, Thread thread, Throwable throwable) {
        this.core = core;
        this.date = date;
        this.thread = thread;
        this.throwable = throwable;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // core.m is read when the task runs, not when it was built, and nothing is forwarded if it
        // is true then.
        if (!this.core.m.get()) {
            F.access$6900(this.core, this.date, this.thread, this.throwable);
        }
    }
}
