/*
 * Stand-in for WakefulBroadcastReceiver of the Android support library (support-v4 r7, the newest
 * support-v4 a registry serves, lacks it): startWakefulService holds a partial wake lock while it
 * starts the service, keyed by an id put in the intent; the service calls completeWakefulIntent
 * with that intent when done, which releases the lock. Only the members this app calls.
 */
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;
import android.util.SparseArray;

public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "WakefulBroadcastReceiver";
    private static final String EXTRA_WAKE_LOCK_ID = "android.support.content.wakelockid";
    /** A lock whose service never completes is released after this long. */
    private static final long WAKE_LOCK_TIMEOUT_MS = 60 * 1000;

    private static final SparseArray<PowerManager.WakeLock> sActiveWakeLocks = new SparseArray<>();
    private static int sNextId = 1;

    /**
     * Starts the service the intent names, holding a partial wake lock until
     * completeWakefulIntent is called with the same intent. Returns the started service's
     * component, or null when there is no such service (then no lock is held).
     */
    public static ComponentName startWakefulService(Context context, Intent intent) {
        synchronized (sActiveWakeLocks) {
            int id = sNextId++;
            if (sNextId <= 0)
                sNextId = 1;
            intent.putExtra(EXTRA_WAKE_LOCK_ID, id);

            ComponentName component = context.startService(intent);
            if (component == null)
                return null;

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "wakeful:" + component.flattenToShortString());
            lock.setReferenceCounted(false);
            lock.acquire(WAKE_LOCK_TIMEOUT_MS);
            sActiveWakeLocks.put(id, lock);
            return component;
        }
    }

    /**
     * Releases the wake lock startWakefulService took for this intent. Returns false when the
     * intent carries no wake lock id (it was not started by startWakefulService).
     */
    public static boolean completeWakefulIntent(Intent intent) {
        int id = intent == null ? 0 : intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        if (id == 0)
            return false;
        synchronized (sActiveWakeLocks) {
            PowerManager.WakeLock lock = sActiveWakeLocks.get(id);
            if (lock == null) {
                Log.w(TAG, "no active wake lock with id " + id + " (timed out or already released)");
                return true;
            }
            sActiveWakeLocks.remove(id);
            if (lock.isHeld())
                lock.release();
            return true;
        }
    }
}
