/*
 * Stand-in for Google Cloud Messaging from Google Play services (not served by any registry):
 * register() contacts no server; it returns a registration token made from the sender ids and the
 * app's package name. Only the members this app calls.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {
    private static GoogleCloudMessaging sInstance;

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (sInstance == null)
            sInstance = new GoogleCloudMessaging(context);
        return sInstance;
    }

    /** Returns "<package>:<sender id>[,<sender id>...]"; fails like the real call without a sender id. */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0)
            throw new IOException("MISSING_SENDER");
        StringBuilder token = new StringBuilder(mContext.getPackageName()).append(':');
        for (int i = 0; i < senderIds.length; i++) {
            if (senderIds[i] == null || senderIds[i].trim().isEmpty())
                throw new IOException("INVALID_SENDER");
            if (i > 0)
                token.append(',');
            token.append(senderIds[i].trim());
        }
        return token.toString();
    }
}
