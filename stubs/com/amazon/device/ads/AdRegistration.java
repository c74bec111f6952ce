/*
 * Stand-in for the Amazon Mobile Ads SDK: it is not served here and its ad network can't be reached.
 * Every request answers "no ad" (onAdFailedToLoad); the ad view is a plain empty view. Only the
 * members the app calls.
 */
package com.amazon.device.ads;

/** The app's registration with the ad network. */
public final class AdRegistration {

    private AdRegistration() {
    }

    public static void setAppKey(String appKey) {
    }

    public static void enableLogging(boolean enable) {
    }
}
