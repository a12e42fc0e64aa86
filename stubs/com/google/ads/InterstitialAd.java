/*
 * Stand-in for the Google AdMob ads library (not served by any registry): plain placeholders that
 * load no ad, with only the members this app calls. A full-screen ad that is never ready: loadAd
 * loads nothing and tells its listener that no ad was received, so callers move on; show() shows
 * nothing.
 */
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd implements Ad {
    private static final String TAG = "InterstitialAd";

    private final String mAdUnitId;
    private AdListener mListener;

    public InterstitialAd(Activity activity, String adUnitId) {
        mAdUnitId = adUnitId;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void loadAd(AdRequest request) {
        Log.i(TAG, "no interstitial loaded (unit " + mAdUnitId + ")");
        final AdListener listener = mListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailedToReceiveAd(InterstitialAd.this, AdRequest.ErrorCode.NO_FILL);
                }
            });
        }
    }

    @Override
    public void setAdListener(AdListener listener) {
        mListener = listener;
    }

    /** Nothing is ever loaded, so there is nothing to show. */
    public void show() {
        Log.i(TAG, "no interstitial to show");
    }
}
