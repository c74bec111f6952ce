/*
 * Stand-in for Google Mobile Ads (AdMob) of Play services: a client of the Play services app of a
 * phone and of the ad network, neither of which this machine has. Every request answers "no ad"
 * (onAdFailedToLoad with the no-fill code); the ad view is a plain empty view. Only the members the
 * app calls.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/** A banner view. It stays empty: every request ends in onAdFailedToLoad(ERROR_CODE_NO_FILL). */
public final class AdView extends FrameLayout {

    private AdListener mAdListener = null;
    private boolean mDestroyed = false;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    /** Answers on the main thread, after the current message, unless the view is destroyed by then. */
    public void loadAd(AdRequest request) {
        final AdListener listener = mAdListener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed && listener != null) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public void destroy() {
        mDestroyed = true;
        mAdListener = null;
    }
}
