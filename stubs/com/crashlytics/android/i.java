// Stand-in for the Crashlytics crash-reporting SDK (not available); a declaration the obfuscated file B.java needs.
package com.crashlytics.android;

abstract class i {
    abstract void a();
}
