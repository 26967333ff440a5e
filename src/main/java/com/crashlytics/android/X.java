/*
 * Callable that forwards a stored date, thread and throwable to F.access$6500 for the given core;
 * as a Callable, any exception it throws reaches whoever holds its future.
 */
package com.crashlytics.android;

import java.util.Date;
import java.util.concurrent.Callable;

final class X implements Callable {
    private F core;
    private Date date;
    private Thread thread;
    private Throwable throwable;

    X(F core, Date date, Thread thread, Throwable throwable) {
        this.core = core;
        this.date = date;
        this.thread = thread;
        this.throwable = throwable;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() throws Exception {
        F.access$6500(this.core, this.date, this.thread, this.throwable);
        // The call yields no value, and null only meets the Callable contract.
        return null;
    }
}
