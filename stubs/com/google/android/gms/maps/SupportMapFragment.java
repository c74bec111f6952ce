/*
 * Stand-in for Google Play services maps: a client of the Play services app of a phone, which this
 * machine lacks. The map is a plain view; the map object keeps what the code does to it (camera,
 * markers, listeners) so that it can be read back. Only the members the app calls.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/**
 * A fragment that shows the map: here a plain grey view, and one {@link GoogleMap} that keeps the
 * state the code gives it.
 */
public class SupportMapFragment extends Fragment {

    private GoogleMap mMap = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.LTGRAY);
        return view;
    }

    /**
     * Hands the map to the callback on the main thread, after the current message, as the real
     * fragment does once its map is ready.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mMap == null) {
                    mMap = new GoogleMap();
                }
                callback.onMapReady(mMap);
            }
        });
    }
}
