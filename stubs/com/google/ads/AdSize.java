/*
 * Stand-in for the Google AdMob ads library (not served by any registry): plain placeholders that
 * load no ad, with only the members this app calls. The size of an ad, in density-independent
 * pixels.
 */
package com.google.ads;

public class AdSize {
    /** The standard 320x50 banner, the size of an ad view inflated from a layout. */
    public static final AdSize BANNER = new AdSize(320, 50);
    /** The 300x250 medium rectangle. */
    public static final AdSize IAB_MRECT = new AdSize(300, 250);

    private final int mWidth;
    private final int mHeight;

    private AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    public String toString() {
        return mWidth + "x" + mHeight;
    }
}
