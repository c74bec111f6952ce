/*
 * Places a banner ad from the ad SDK into a given container and tells a caller-supplied fallback
 * Handler when no ad arrives. The constructor starts a ten-second Timer, registers the app key,
 * adds an AdLayout to the container and starts loading; the SDK then calls back through the
 * AdListener methods. A load cancels the timer; a failure cancels it and sends the fallback
 * message at once; if the timer fires first, FallbackTimerTask hands off to mTimerHandler, which
 * forwards an empty message to the fallback handler.
 */
package com.belnovia.fvlad;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdTargetingOptions;
import com.belnovia.flightview.Util;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class AmazonAd implements AdListener {

    private Context                            mCtx = null;
    private AdLayout                           mAdView = null;
    private ViewGroup                          mAdViewGroup = null;
    private RelativeLayout.LayoutParams        mAdLayoutParams = null;
    private Handler                            mFallbackHandler = null;
    private Timer                              mFallbackTimer = null;

    /**
     * Made with the no-argument Handler, so it is bound to the looper of the thread that builds
     * this object; it moves the timer's signal off the Timer thread before it reaches the fallback
     * handler.
     */
    private Handler mTimerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mFallbackHandler != null) {
                mFallbackHandler.sendEmptyMessage(0);
            }
        }
    };


    public AmazonAd(Context ctx, String appKey, ViewGroup vg,
                RelativeLayout.LayoutParams params, Handler fallbackHandler) {

        mCtx = ctx;
        mAdViewGroup = vg;
        mAdLayoutParams = params;
        mFallbackHandler = fallbackHandler;

        // Set up a timer which, if the add hasn't loaded, 
        // will call the fallback handler.
        mFallbackTimer = new Timer();
        // The timer is set to 10 seconds, but is cancelled when/if the ad loads
        mFallbackTimer.schedule(new FallbackTimerTask(),
                                new Date(System.currentTimeMillis() + 10000L));

        String key = appKey;
        // A null or empty key falls back to the string resource whose id Util.getAmazonId gives
        // for this context.
        if ((key == null) || (key.equals(""))) {
            key = mCtx.getString(Util.getAmazonId(mCtx));
        }
        AdRegistration.setAppKey(key);

        // The context must be an Activity, or this cast throws ClassCastException.
        mAdView = new AdLayout((Activity)mCtx);
        mAdView.setListener(this);

        // Without both a container and layout params the ad is neither shown nor loaded, so only
        // the timer sends the fallback, ten seconds later.
        if (mAdViewGroup != null) {
            if (mAdLayoutParams != null) {
                // Put the adView into our main activity
                mAdViewGroup.removeAllViews();
                // The container was emptied first, so the new ad is its only child.
                mAdViewGroup.addView(mAdView, mAdLayoutParams);

                AdTargetingOptions adOptions = new AdTargetingOptions();
                // Enable geo-location
                adOptions.enableGeoLocation(true);

                Log.d("AdMobAmazonTiming", "About to call (Amazon) AdLayout.loadAd()");
                mAdView.loadAd(adOptions);
                Log.d("AdMobAmazonTiming", "Returned from (Amazon) AdLayout.loadAd()");
            }
        }
    }

    public void onAdCollapsed(Ad ad) {
        Log.d("AmazonAd", "onAdCollapsed() called");

    }

    public void onAdDismissed(Ad ad) {
        Log.d("AmazonAd", "onAdDismissed() called");

    }

    public void onAdExpanded(Ad ad) {
        Log.d("AmazonAd", "onAdExpanded() called");

    }

    public void onAdFailedToLoad(Ad ad, AdError status) {
        Log.d("AmazonAd", "onAdFailedToLoad() called");

        if (mFallbackTimer != null) {
            Log.d("AmazonAd", "cancelling fallback timer");
            mFallbackTimer.cancel();
            mFallbackTimer.purge();
            mFallbackTimer = null;
        }
        // Drops any timer message still queued, so a failure that races the timer does not send
        // the fallback twice.
        mTimerHandler.removeMessages(0);

        // Call the fallback handler
        if (mFallbackHandler != null) {
            Log.d("AmazonAd", "calling fallback handler");
            mFallbackHandler.sendEmptyMessage(0);
        }
    }

    public void onAdLoaded(Ad ad, AdProperties adProperties) {
        Log.d("AmazonAd", "onAdLoaded() called");

        if (mFallbackTimer != null) {
            Log.d("AmazonAd", "cancelling fallback timer");
            mFallbackTimer.cancel();
            mFallbackTimer.purge();
            mFallbackTimer = null;
        }
    }

    private class FallbackTimerTask extends TimerTask {
        FallbackTimerTask() {
        }

        public void run() {
            Log.d("AmazonAd", "FallbackTimerTask.run()");
            mTimerHandler.sendEmptyMessage(0);
        }
    }
}
