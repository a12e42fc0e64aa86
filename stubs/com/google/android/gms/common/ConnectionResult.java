/*
 * Stand-in for Google Play services (not served by any registry): the result code the app compares
 * against. Only the members this app calls.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    /** Google Play services are available. */
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
