/*
 * Stand-in for the Amazon Mobile Ads SDK: it is not served here and its ad network can't be reached.
 * Every request answers "no ad" (onAdFailedToLoad); the ad view is a plain empty view. Only the
 * members the app calls.
 */
package com.amazon.device.ads;

/** Hears what happens to an ad layout's ad. */
public interface AdListener {
    void onAdLoaded(Ad ad, AdProperties adProperties);

    void onAdFailedToLoad(Ad ad, AdError error);

    void onAdExpanded(Ad ad);

    void onAdCollapsed(Ad ad);

    void onAdDismissed(Ad ad);
}
