/*
 * Stand-in for Google Play services location and its GoogleApiClient: a client of the Play services
 * app of a phone, which this machine lacks. The client connects at once; the fused location comes
 * only from LocationServices.setLocation, called by the program's run or a test (none by default).
 * Only the members the app calls.
 */
package com.google.android.gms.common.api;

/** Names one Play services API that a client can be built with. */
public final class Api {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
