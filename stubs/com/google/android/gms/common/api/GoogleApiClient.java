/*
 * Stand-in for Google Play services location and its GoogleApiClient: a client of the Play services
 * app of a phone, which this machine lacks. The client connects at once; the fused location comes
 * only from LocationServices.setLocation, called by the program's run or a test (none by default).
 * Only the members the app calls.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * A connection to Play services for the APIs it was built with. connect() reports onConnected on the
 * main thread after the current message, unless disconnect() came first.
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final List<Api> mApis = new ArrayList<Api>();
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            mApis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mApis, mCallbacks);
        }
    }

    private final List<Api> mApis;
    private final List<ConnectionCallbacks> mCallbacks;
    private boolean mConnecting = false;
    private boolean mConnected = false;

    private GoogleApiClient(List<Api> apis, List<ConnectionCallbacks> callbacks) {
        mApis = new ArrayList<Api>(apis);
        mCallbacks = new ArrayList<ConnectionCallbacks>(callbacks);
    }

    public void connect() {
        if (mConnected || mConnecting) {
            return;
        }
        mConnecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mConnecting) {
                    return;
                }
                mConnecting = false;
                mConnected = true;
                for (ConnectionCallbacks callbacks : mCallbacks) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        mConnecting = false;
        mConnected = false;
    }

    /** True while connected and built with the given API. */
    public boolean hasConnectedApi(Api api) {
        return mConnected && mApis.contains(api);
    }
}
