/*
 * Stand-in for Firebase Instance ID: a client of the Play services app of a phone and of Google's
 * servers, neither of which this machine has. The token is made up here, once per install (a random
 * UUID kept in memory). Only the members the app calls.
 */
package com.google.firebase.iid;

import java.util.UUID;

/** This install's identity for push messages. */
public final class FirebaseInstanceId {

    private static FirebaseInstanceId sInstance = null;

    private String mToken = null;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId();
        }
        return sInstance;
    }

    /** The push token, made on the first call. */
    public synchronized String getToken() {
        if (mToken == null) {
            mToken = UUID.randomUUID().toString();
        }
        return mToken;
    }
}
