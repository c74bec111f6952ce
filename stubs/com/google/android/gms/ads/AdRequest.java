/*
 * Stand-in for Google Mobile Ads (AdMob) of Play services: a client of the Play services app of a
 * phone and of the ad network, neither of which this machine has. Every request answers "no ad"
 * (onAdFailedToLoad with the no-fill code); the ad view is a plain empty view. Only the members the
 * app calls.
 */
package com.google.android.gms.ads;

/** One ad request. */
public final class AdRequest {

    /** The request was fine, but there was no ad to show. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
