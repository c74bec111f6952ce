/*
 * Stand-in for Firebase Instance ID: a client of the Play services app of a phone and of Google's
 * servers, neither of which this machine has. The token is made up here, once per install (a random
 * UUID kept in memory). Only the members the app calls.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The app's token-change receiver: a start of the service calls onTokenRefresh. */
public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
