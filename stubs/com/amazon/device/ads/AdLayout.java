/*
 * Stand-in for the Amazon Mobile Ads SDK: it is not served here and its ad network can't be reached.
 * Every request answers "no ad" (onAdFailedToLoad); the ad view is a plain empty view. Only the
 * members the app calls.
 */
package com.amazon.device.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

/** A banner view. It stays empty: every request ends in onAdFailedToLoad. */
public final class AdLayout extends FrameLayout implements Ad {

    private AdListener mListener = null;

    public AdLayout(Activity activity) {
        super(activity);
    }

    public void setListener(AdListener listener) {
        mListener = listener;
    }

    /** Answers on the main thread, after the current message. */
    public void loadAd(AdTargetingOptions options) {
        final AdListener listener = mListener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.d("AdLayout", "no ad");
                if (listener != null) {
                    listener.onAdFailedToLoad(AdLayout.this, new AdError("No ad to show"));
                }
            }
        });
    }
}
