/*
 * Stand-in for Google Analytics of Play services: a client of the Play services app of a phone and
 * of Google's collection servers, neither of which this machine has. A tracker logs the hits it
 * sends (in dry-run mode none is sent). Only the members the app calls.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends hits for one tracking id. A hit is a map of Measurement Protocol parameters (e.g. "&t" hit
 * type, "&cd" screen name); the values set on the tracker are added to every hit.
 */
public class Tracker {

    private final GoogleAnalytics mAnalytics;
    private final Map<String, String> mParams = new HashMap<String, String>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        mAnalytics = analytics;
        mParams.put("&tid", trackingId);
    }

    /** Sets a parameter for the hits sent after this; null removes it. */
    public void set(String key, String value) {
        if (value == null) {
            mParams.remove(key);
        } else {
            mParams.put(key, value);
        }
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(mParams);
        hit.putAll(params);
        if (mAnalytics.isDryRun()) {
            return;
        }
        if (mAnalytics.getLogger().getLogLevel() <= Logger.LogLevel.VERBOSE) {
            Log.v("GAv4", "Hit sent: " + hit);
        }
    }
}
