/*
 * Stand-in for Google Play services, a part of a device that is not here: a plain replacement
 * written for this app from its callers.
 */
package com.google.android.gms.common;

/** Result codes of GoogleApiAvailability. */
public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
