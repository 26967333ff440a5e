// Stand-in for the Crashlytics crash-reporting SDK (not available); the app's four static calls do nothing.
// The package-private members exist only so the five obfuscated files beside the app sources compile.
package com.crashlytics.android;

import android.app.Activity;
import android.content.Context;

public class Crashlytics {
    F h;

    boolean m() {
        return false;
    }

    static void access$6600(Crashlytics crashlytics, Context context, float delay) {
    }

    static boolean access$6700(Crashlytics crashlytics, Activity activity, Object data) {
        return true;
    }

    public static void start(Context context) {
    }

    public static void setUserName(String name) {
    }

    public static void log(String msg) {
    }

    public static void logException(Throwable t) {
    }
}
