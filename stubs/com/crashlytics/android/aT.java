// Stand-in for the Crashlytics crash-reporting SDK (not available); a declaration the obfuscated file u.java needs.
package com.crashlytics.android;

class aT {
    Object c;
}
