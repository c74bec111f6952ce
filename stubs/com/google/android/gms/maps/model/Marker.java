/*
 * Stand-in for Google Play services maps: a client of the Play services app of a phone, which this
 * machine lacks. The map is a plain view; the map object keeps what the code does to it (camera,
 * markers, listeners) so that it can be read back. Only the members the app calls.
 */
package com.google.android.gms.maps.model;

/** A marker on the map: its position, title and icon. */
public final class Marker {

    private final LatLng mPosition;
    private String mTitle = null;
    private BitmapDescriptor mIcon = null;

    public Marker(MarkerOptions options) {
        mPosition = options.getPosition();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public void showInfoWindow() {
    }
}
