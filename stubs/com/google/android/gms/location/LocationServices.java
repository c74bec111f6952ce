/*
 * Stand-in for Google Play services location and its GoogleApiClient: a client of the Play services
 * app of a phone, which this machine lacks. The client connects at once; the fused location comes
 * only from LocationServices.setLocation, called by the program's run or a test (none by default).
 * Only the members the app calls.
 */
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.Api;

/** The location API and its fused provider. */
public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }

    /**
     * Stand-in only: the device's location as the program's run or a test sets it. It becomes the
     * last known location and goes to every listener whose client is connected. Null clears it.
     */
    public static void setLocation(Location location) {
        FusedLocationApi.setLocation(location);
    }
}
