/*
 * Stand-in for the Google AdMob ads library (not served by any registry): plain placeholders that
 * load no ad, with only the members this app calls. A banner view that stays empty: loadAd loads
 * nothing and tells its listener, if any, that no ad was received.
 */
package com.google.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

public class AdView extends LinearLayout implements Ad {
    private static final String TAG = "AdView";

    private final AdSize mAdSize;
    private final String mAdUnitId;
    private AdListener mListener;

    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
        mAdSize = adSize;
        mAdUnitId = adUnitId;
    }

    /**
     * Unlike the library, this stub ignores the layout's ad attributes: the size is always BANNER
     * and there is no unit id.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAdSize = AdSize.BANNER;
        mAdUnitId = null;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void loadAd(AdRequest request) {
        Log.i(TAG, "no ad loaded (" + mAdSize + ", unit " + mAdUnitId + ")");
        final AdListener listener = mListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.NO_FILL);
                }
            });
        }
    }

    @Override
    public void setAdListener(AdListener listener) {
        mListener = listener;
    }
}
