/*
 * Stand-in for Fabric and Crashlytics (the retired crash-reporting SDK): not served, and its
 * reporting service can't be reached. Starting it sets nothing up; crashes go to the log as usual.
 * Only the members the app calls.
 */
package io.fabric.sdk.android;

import android.content.Context;

/** Starts the given kits; here there is nothing to start. */
public final class Fabric {

    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
    }
}
