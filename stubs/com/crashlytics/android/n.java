// Stand-in for the Crashlytics crash-reporting SDK (not available); a declaration the obfuscated file O.java needs.
package com.crashlytics.android;

final class n {
    static final Object a = null;
}
