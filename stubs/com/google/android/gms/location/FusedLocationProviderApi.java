/*
 * Stand-in for Google Play services location and its GoogleApiClient: a client of the Play services
 * app of a phone, which this machine lacks. The client connects at once; the fused location comes
 * only from LocationServices.setLocation, called by the program's run or a test (none by default).
 * Only the members the app calls.
 */
package com.google.android.gms.location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The fused location: the last location set with LocationServices.setLocation, handed to the
 * listeners that asked for updates (on the main thread) while their client stays connected.
 */
public final class FusedLocationProviderApi {

    private static final class Request {
        final GoogleApiClient client;
        final LocationListener listener;

        Request(GoogleApiClient client, LocationListener listener) {
            this.client = client;
            this.listener = listener;
        }
    }

    private Location mLocation = null;
    private final List<Request> mRequests = new ArrayList<Request>();

    FusedLocationProviderApi() {
    }

    /** The last known location, or null when none has been set. */
    public synchronized Location getLastLocation(GoogleApiClient client) {
        checkConnected(client);
        return mLocation;
    }

    /** Registers the listener; it gets the known location at once (if any) and every later one. */
    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            LocationListener listener) {
        checkConnected(client);
        for (Iterator<Request> it = mRequests.iterator(); it.hasNext(); ) {
            if (it.next().listener == listener) {
                it.remove();
            }
        }
        Request r = new Request(client, listener);
        mRequests.add(r);
        if (mLocation != null) {
            deliver(r, mLocation);
        }
    }

    synchronized void setLocation(Location location) {
        mLocation = location;
        for (Iterator<Request> it = mRequests.iterator(); it.hasNext(); ) {
            Request r = it.next();
            if (!r.client.hasConnectedApi(LocationServices.API)) {
                // A disconnected client's updates end with the connection.
                it.remove();
            } else if (location != null) {
                deliver(r, location);
            }
        }
    }

    private static void checkConnected(GoogleApiClient client) {
        if (!client.hasConnectedApi(LocationServices.API)) {
            throw new IllegalStateException("GoogleApiClient is not connected with LocationServices.API");
        }
    }

    private static void deliver(final Request r, final Location location) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (r.client.hasConnectedApi(LocationServices.API)) {
                    r.listener.onLocationChanged(location);
                }
            }
        });
    }
}
