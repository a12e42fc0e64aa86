/*
 * Offers to add a home-screen shortcut for MainActivity at intervals. showAlert reads a stored
 * counter, treats -1 as a first run, and increments it on each call. On API 14 and higher, unless
 * MainActivity.forceDebug is set, it only sets the never-again flag and shows nothing. On older
 * devices it shows the dialog on the first run and whenever the count reaches mNagInterval;
 * otherwise it saves the count. Accepting broadcasts a launcher uninstall and then an install for
 * the shortcut, and the two broadcasts are built with the same name and target.
 */
package com.PrireRel.SafestSms.UserInterface;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.PrireRel.SafestSms.R;
import com.PrireRel.SafestSms.sbTelephony.PersistentSharedPreferences;

public class IconPlacementUI {

    private static String DEBUG_TAG = IconPlacementUI.class.getName();

    private static PersistentSharedPreferences mSharedPrefs;
    private static CheckBox mNeverAgainCheck;
    private static FragmentActivity mParentActivity;

    // Number of times we query before offering option to add an icon
    // Zero will do it at first run
    private static int mNagInterval = 5;

    /**
     * This call's count, read from preferences and incremented before it is compared with the
     * interval.
     */
    private static int mCurrentCount;

    public static String ICON_REQUEST_NAG_INTERVAL = "icon_request_nag_interval";
    public static String ICON_REQUEST_CURRENT_NAG_COUNT = "icon_request_nag_count";
    public static String ICON_NEVER_AGAIN = "icon_never_show_again";

    private static AlertDialog mDlg;

    /**
     * The checkbox writes the never-again flag as soon as it is toggled, whichever button is
     * pressed afterwards.
     */
    private static CompoundButton.OnCheckedChangeListener mNeverShowAgainOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(
                CompoundButton buttonView, boolean isChecked) {
            mSharedPrefs.putBooleanComplex(ICON_NEVER_AGAIN, isChecked);
        }
    };

    /**
     * Sends the uninstall broadcast before the install broadcast, then sets never-again so
     * accepting is recorded as well.
     */
    private static DialogInterface.OnClickListener mPositiveClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            deleteShortcut(mParentActivity.getApplicationContext());
            addShortcut(mParentActivity.getApplicationContext());

            mSharedPrefs.putBooleanComplex(ICON_NEVER_AGAIN, true);

            dialog.dismiss();

        }
    };

    private static DialogInterface.OnClickListener mNegativeClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {

            dialog.dismiss();

        }
    };

    /**
     * Returns true only when the shortcut dialog was shown, and false on every path that only
     * updates the counter or flag.
     */
    public static boolean showAlert(FragmentActivity parentActivity) {

        boolean firstRun = false;

        mSharedPrefs = PersistentSharedPreferences.getInstance(parentActivity.getApplicationContext());
        mParentActivity = parentActivity;

        mCurrentCount = mSharedPrefs.getInt(ICON_REQUEST_CURRENT_NAG_COUNT);
        // For a stored count of -1, the increment below gives 0 and the dialog is shown whatever
        // the interval.
        if (mCurrentCount == -1){
            firstRun = true;
        }

        // Increment count;
        mCurrentCount += 1;

        // If API >= 14 then just ignore
        // Otherwise ask using our own special shortcut script
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !MainActivity.forceDebug) {
            mSharedPrefs.putBooleanComplex(ICON_NEVER_AGAIN, true);
        } else if (mCurrentCount < mNagInterval && !firstRun) {
            // Below the interval, the incremented count is only saved for the next call.
            Log.d(DEBUG_TAG, "Place Icon Nag Count: " + mCurrentCount);
            mSharedPrefs.putInt(ICON_REQUEST_CURRENT_NAG_COUNT, mCurrentCount);
        } else {
            // The count is reset when the dialog shows. With an interval of 5, the stored count
            // goes 0, 1, 2, 3, 4, and the fifth call after that reaches 5 and shows the dialog
            // again.
            mSharedPrefs.putInt(ICON_REQUEST_CURRENT_NAG_COUNT, 0);

            final View retView = parentActivity.getLayoutInflater().inflate(R.layout.icon_placement_dlg, null, false);
            final AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(parentActivity);

            mNeverAgainCheck = (CheckBox)retView.findViewById(R.id.neverAgainCheckBox);
            mNeverAgainCheck.setOnCheckedChangeListener(mNeverShowAgainOnCheckedChangeListener);

            String strAcceptButton = mParentActivity.getResources().getString(android.R.string.ok);
            dlgBuilder.setPositiveButton(strAcceptButton, mPositiveClickListener);

            String strRejectButton = mParentActivity.getResources().getString(android.R.string.cancel);
            dlgBuilder.setNegativeButton(strRejectButton, mNegativeClickListener);

            dlgBuilder.setView(retView);

            dlgBuilder.setIcon(mParentActivity.getResources().getDrawable(R.drawable.ic_launcher));
            dlgBuilder.setTitle(mParentActivity.getResources().getString(R.string.add_shortcut));
            dlgBuilder.show();

            return true;
        }

        return false;
    }

    /*
     * Adds a shortcut icon to the Android home screen.
     */
    public static void addShortcut(Context context) {

        // Builds the legacy launcher broadcast with the app name as label, a main intent aimed at
        // MainActivity as target, and the manifest icon.
        Intent shortcut = new Intent(
                "com.android.launcher.action.INSTALL_SHORTCUT");

        ApplicationInfo applicationInfo = context.getApplicationInfo();

        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                context.getResources().getString(R.string.app_name));

        // Do not allow duplicate items
        shortcut.putExtra("duplicate", false);

        ComponentName comp = new ComponentName(applicationInfo.packageName,
                MainActivity.class.getName());

        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
                (new Intent(Intent.ACTION_MAIN)).setComponent(comp));

        Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(
                context, applicationInfo.icon);

        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

        // Sends it as a broadcast; whether an icon appears is up to whichever launcher receives
        // it.
        context.sendBroadcast(shortcut);

    }

    /*
     * Removes a shortcut icon from the Android home screen.
     */
    public static void deleteShortcut(Context context) {

        // Uses the same name and target intent as addShortcut, because those are what identify the
        // shortcut to remove.
        Intent shortcut = new Intent(
                "com.android.launcher.action.UNINSTALL_SHORTCUT");

        ApplicationInfo applicationInfo = context.getApplicationInfo();

        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                context.getResources().getString(R.string.app_name));

        ComponentName comp = new ComponentName(applicationInfo.packageName,
                MainActivity.class.getName());

        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
                (new Intent(Intent.ACTION_MAIN)).setComponent(comp));

        context.sendBroadcast(shortcut);

    }
}
