/*
 * Stand-in for Google Play services location and its GoogleApiClient: a client of the Play services
 * app of a phone, which this machine lacks. The client connects at once; the fused location comes
 * only from LocationServices.setLocation, called by the program's run or a test (none by default).
 * Only the members the app calls.
 */
package com.google.android.gms.common;

/**
 * The outcome of a failed connection. The stand-in's client always connects, so none is ever made;
 * the app only names the type in its OnConnectionFailedListener.
 */
public final class ConnectionResult {

    private ConnectionResult() {
    }
}
