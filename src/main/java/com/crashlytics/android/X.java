package com.crashlytics.android;

import java.util.Date;
import java.util.concurrent.Callable;

final class X implements Callable {
    private F d;
    private Date a;
    private Thread b;
    private Throwable c;

    X(F core, Date date, Thread thread, Throwable throwable) {
        this.d = core;
        this.a = date;
        this.b = thread;
        this.c = throwable;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() throws Exception {
        F.access$6500(this.d, this.a, this.b, this.c);
        return null;
    }
}
