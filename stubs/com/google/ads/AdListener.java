/*
 * Stand-in for the Google AdMob ads library (not served by any registry): plain placeholders that
 * load no ad, with only the members this app calls. The callbacks an ad makes; the placeholders
 * only ever call onFailedToReceiveAd.
 */
package com.google.ads;

public interface AdListener {
    void onReceiveAd(Ad ad);

    void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

    void onPresentScreen(Ad ad);

    void onDismissScreen(Ad ad);

    void onLeaveApplication(Ad ad);
}
