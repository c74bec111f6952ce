/*
 * Stand-in for Firebase Cloud Messaging: a client of the Play services app of a phone and of
 * Google's push servers, neither of which this machine has. A message handed to the service (by
 * deliver(), or by starting the service with the message as extras) goes to the app's
 * onMessageReceived. Only the members the app calls.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * One push message, built from a Bundle as it travels in an Intent: "from" is the sender and every
 * other string entry is a data key and value.
 */
public final class RemoteMessage {

    private final String mFrom;
    private final Map<String, String> mData = new HashMap<String, String>();

    public RemoteMessage(Bundle bundle) {
        mFrom = bundle.getString("from");
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (!key.equals("from") && value instanceof String) {
                mData.put(key, (String) value);
            }
        }
    }

    public String getFrom() {
        return mFrom;
    }

    public Map<String, String> getData() {
        return mData;
    }
}
