/*
 * Stand-in for the Amazon Mobile Ads SDK: it is not served here and its ad network can't be reached.
 * Every request answers "no ad" (onAdFailedToLoad); the ad view is a plain empty view. Only the
 * members the app calls.
 */
package com.amazon.device.ads;

/** The app's registration with the ad network: its key and whether the SDK logs. */
public final class AdRegistration {

    private static String sAppKey = null;
    private static boolean sLogging = false;

    private AdRegistration() {
    }

    public static void setAppKey(String appKey) {
        sAppKey = appKey;
    }

    public static void enableLogging(boolean enable) {
        sLogging = enable;
    }
}
