// Stand-in for the Crashlytics crash-reporting SDK (not available); a declaration the obfuscated file B.java needs.
package com.crashlytics.android;

final class ba {
    static void b(String msg, Throwable t) {
    }
}
