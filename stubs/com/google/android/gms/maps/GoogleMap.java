/*
 * Stand-in for Google Play services maps: a client of the Play services app of a phone, which this
 * machine lacks. The map is a plain view; the map object keeps what the code does to it (camera,
 * markers, listeners) so that it can be read back. Only the members the app calls.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The map: its camera, its markers and the marker listener set on it. There is no drawing; a tap
 * on a marker is made with {@link #clickMarker}.
 */
public final class GoogleMap {

    public interface OnMarkerClickListener {
        /** Returns true if the click was handled, so the map's default (show the info window) is skipped. */
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private CameraPosition mCameraPosition = new CameraPosition(new LatLng(0, 0), 0f);
    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private OnMarkerClickListener mMarkerClickListener = null;

    GoogleMap() {
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
    }

    public void moveCamera(CameraUpdate update) {
        mCameraPosition = update.applyTo(mCameraPosition);
    }

    /** There is nothing to animate on a plain view: the camera ends where the update puts it. */
    public void animateCamera(CameraUpdate update) {
        mCameraPosition = update.applyTo(mCameraPosition);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    public CameraPosition getCameraPosition() {
        return mCameraPosition;
    }

    /** Stand-in only: the markers added, in order. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(mMarkers);
    }

    /** Stand-in only: a tap on the marker. Unless the listener handles it, the info window opens. */
    public void clickMarker(Marker marker) {
        boolean handled = mMarkerClickListener != null && mMarkerClickListener.onMarkerClick(marker);
        if (!handled) {
            marker.showInfoWindow();
        }
    }
}
