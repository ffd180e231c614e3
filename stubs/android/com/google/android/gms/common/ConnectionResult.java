/*
 * Stand-in for com.google.android.gms.common.ConnectionResult from Google Play services, which
 * no package registry serves. It holds only the result code the app reads.
 */
package com.google.android.gms.common;

/** Result codes answered by {@link GooglePlayServicesUtil}. */
public final class ConnectionResult {

    /** The services are present and usable. */
    public static final int SUCCESS = 0;

    /**
     * Private in this stub; Play services' ConnectionResult has public constructors.
     */
    private ConnectionResult() {
    }
}
