/*
 * Stand-in for the Crashlytics crash-reporting library (not served by any registry): the start and
 * the reported exceptions are written to the Android log only, nothing is sent. Only the members
 * this app calls.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public final class Crashlytics {
    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void start(Context context) {
        Log.i(TAG, "started for " + context.getPackageName());
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "exception reported", throwable);
    }
}
