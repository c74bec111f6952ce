/*
 * Stand-in for Google Play services location and its GoogleApiClient: a client of the Play services
 * app of a phone, which this machine lacks. The client connects at once; the fused location comes
 * only from LocationServices.setLocation, called by the program's run or a test (none by default).
 * Only the members the app calls.
 */
package com.google.android.gms.location;

/** How often and how precisely updates are wanted. */
public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
