/*
 * Stand-in for the Google AdMob ads library's DoubleClick banner (not served by any registry): an
 * empty placeholder like AdView, for layouts that name it; it loads no ad.
 */
package com.google.ads.doubleclick;

import android.content.Context;
import android.util.AttributeSet;

import com.google.ads.AdView;

public class DfpAdView extends AdView {
    public DfpAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
