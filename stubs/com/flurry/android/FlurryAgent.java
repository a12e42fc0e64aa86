/*
 * Stand-in for the Flurry analytics library (not served by any registry): sessions and events are
 * written to the Android log only, nothing is sent. Only the members this app calls.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.i(TAG, "session started (" + context.getClass().getSimpleName() + ")");
    }

    public static void onEndSession(Context context) {
        Log.i(TAG, "session ended (" + context.getClass().getSimpleName() + ")");
    }

    public static void logEvent(String eventId) {
        Log.i(TAG, "event: " + eventId);
    }
}
