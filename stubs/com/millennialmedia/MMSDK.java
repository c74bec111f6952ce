/*
 * Stand-in for the Millennial Media SDK: it is not served here and its ad network can't be reached.
 * Initialising it sets nothing up; no Millennial Media ad is ever requested by the app's built
 * files. Only the member the app calls.
 */
package com.millennialmedia;

import android.app.Application;

/** The SDK's start. */
public final class MMSDK {

    private MMSDK() {
    }

    public static void initialize(Application application) {
    }
}
