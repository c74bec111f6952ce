/*
 * Stand-in for Google Mobile Ads (AdMob) of Play services: a client of the Play services app of a
 * phone and of the ad network, neither of which this machine has. Every request answers "no ad"
 * (onAdFailedToLoad with the no-fill code); the ad view is a plain empty view. Only the members the
 * app calls.
 */
package com.google.android.gms.ads;

/** Hears how an ad request ended. */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
