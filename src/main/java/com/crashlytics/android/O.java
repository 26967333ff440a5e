/*
 * Runnable that calls core.a with the result of F.access$6700 applied to the core and n.a.
 */
package com.crashlytics.android;

final class O implements Runnable {
    private F core;

    O(F core) {
        this.core = core;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.core.a(F.access$6700(this.core, n.a));
    }
}
