/*
 * Stand-in for Google Analytics of Play services: a client of the Play services app of a phone and
 * of Google's collection servers, neither of which this machine has. A tracker logs the hits it
 * sends (in dry-run mode none is sent). Only the members the app calls.
 */
package com.google.android.gms.analytics;

import android.content.Context;

/** The app's analytics: makes trackers, holds the dry-run flag and the logger. */
public final class GoogleAnalytics {

    private static GoogleAnalytics sInstance = null;

    private final Logger mLogger = new Logger();
    private boolean mDryRun = false;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    /** In dry-run mode hits are dropped instead of sent. */
    public void setDryRun(boolean dryRun) {
        mDryRun = dryRun;
    }

    public boolean isDryRun() {
        return mDryRun;
    }

    public Logger getLogger() {
        return mLogger;
    }
}
