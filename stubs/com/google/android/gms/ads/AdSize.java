/*
 * Stand-in for Google Mobile Ads (AdMob) of Play services: a client of the Play services app of a
 * phone and of the ad network, neither of which this machine has. Every request answers "no ad"
 * (onAdFailedToLoad with the no-fill code); the ad view is a plain empty view. Only the members the
 * app calls.
 */
package com.google.android.gms.ads;

/** The size of a banner, in dp. */
public final class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);

    public AdSize(int width, int height) {
    }
}
