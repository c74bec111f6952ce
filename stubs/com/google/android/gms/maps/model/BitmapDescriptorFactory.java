/*
 * Stand-in for Google Play services maps: a client of the Play services app of a phone, which this
 * machine lacks. The map is a plain view; the map object keeps what the code does to it (camera,
 * markers, listeners) so that it can be read back. Only the members the app calls.
 */
package com.google.android.gms.maps.model;

/** Makes marker images. */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
