/*
 * Stand-in for Google Play services maps: a client of the Play services app of a phone, which this
 * machine lacks. The map is a plain view; the map object keeps what the code does to it (camera,
 * markers, listeners) so that it can be read back. Only the members the app calls.
 */
package com.google.android.gms.maps.model;

/** What a new marker is made from. */
public final class MarkerOptions {

    private LatLng mPosition = null;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }
}
