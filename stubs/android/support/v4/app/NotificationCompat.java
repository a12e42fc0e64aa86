/*
 * Stand-in for NotificationCompat of the Android support library: support-v4 r7 (the newest
 * support-v4 a registry serves) has this class, but its Builder lacks build(). This replaces the
 * whole class (the jar's own NotificationCompat classes must not come first on the classpath),
 * with the Builder members this app calls, built on android.app.Notification.Builder.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

public class NotificationCompat {

    /** The channel notifications go to on Android 8 and later, made on first use. */
    static final String DEFAULT_CHANNEL_ID = "default";

    public static class Builder {
        private final Notification.Builder mBuilder;

        @SuppressWarnings("deprecation")
        public Builder(Context context) {
            // Unlike the support library's Builder, which creates no channel, this one creates the
            // "default" channel on Android 8 and later and posts to it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null && nm.getNotificationChannel(DEFAULT_CHANNEL_ID) == null)
                    nm.createNotificationChannel(new NotificationChannel(DEFAULT_CHANNEL_ID,
                            "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
                mBuilder = new Notification.Builder(context, DEFAULT_CHANNEL_ID);
            } else {
                mBuilder = new Notification.Builder(context);
            }
        }

        public Builder setSmallIcon(int icon) {
            mBuilder.setSmallIcon(icon);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            mBuilder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            mBuilder.setContentText(text);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            mBuilder.setContentIntent(intent);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder setSound(Uri sound) {
            mBuilder.setSound(sound);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            mBuilder.setAutoCancel(autoCancel);
            return this;
        }

        public Notification build() {
            return mBuilder.build();
        }
    }
}
