package com.crashlytics.android;

import java.util.Date;

final class Z implements Runnable {
    private F d;
    private Date a;
    private Thread b;
    private Throwable c;

    Z(F core, Date date, Thread thread, Throwable throwable) {
        this.d = core;
        this.a = date;
        this.b = thread;
        this.c = throwable;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Does nothing once d.m.get() is true; this is checked when run() executes, not when the
        // task is built.
        if (!this.d.m.get()) {
            F.access$6900(this.d, this.a, this.b, this.c);
        }
    }
}
