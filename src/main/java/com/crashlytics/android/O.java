package com.crashlytics.android;

/**
 * Holds only the core reference; each run() makes exactly one call on it.
 */
final class O implements Runnable {
    private F a;

    O(F core) {
        this.a = core;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.a.a(F.access$6700(this.a, n.a));
    }
}
