/*
 * Stand-in for the Google AdMob ads library (not served by any registry): plain placeholders that
 * load no ad, with only the members this app calls. A request for an ad; it carries nothing.
 */
package com.google.ads;

public class AdRequest {
    /** Why an ad was not received. */
    public enum ErrorCode {
        /** No ad is available to show: what every placeholder reports. */
        NO_FILL
    }

    public AdRequest() {
    }
}
