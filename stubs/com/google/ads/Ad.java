/*
 * Stand-in for the Google AdMob ads library (not served by any registry): plain placeholders that
 * load no ad, with only the members this app calls. An ad (a banner view or an interstitial).
 */
package com.google.ads;

public interface Ad {
    boolean isReady();

    void loadAd(AdRequest request);

    void setAdListener(AdListener listener);
}
