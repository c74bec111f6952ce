/*
 * Attaches a banner AdView to its container once an ad arrives, and logs load failures. The
 * three-argument constructor supplies the container, view and layout params that onAdLoaded needs;
 * the no-argument form leaves them null, so loading is only logged.
 */
package com.belnovia.common;

import android.app.Activity;
import android.util.Log;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

public class AdMobAdListener extends AdListener {
	private static String TAG = AdMobAdListener.class.getSimpleName();
	/**
	 * Container that receives mAdView; its existing children are cleared on each successful load.
	 */
	private ViewGroup mAdViewGroup;
	protected RelativeLayout.LayoutParams mAdLayoutParams;
	protected AdView mAdView;
	
	public AdMobAdListener() {
		super();
		mAdViewGroup = null;
		mAdView = null;
		mAdLayoutParams = null;
	}

	public AdMobAdListener(ViewGroup adViewGroup, AdView adView,
			RelativeLayout.LayoutParams layoutParams) {
		super();
		mAdViewGroup = adViewGroup;
		mAdView = adView;
		mAdLayoutParams = layoutParams;
	}

	@Override
	public void onAdLoaded() {
		Log.d(TAG, "Ad Received");
		
		// Add the adView dynamically, now that we've received the ad.
		if(mAdViewGroup != null && mAdView != null && mAdLayoutParams != null) {
			Log.d(TAG, "Adding adView now that we've received the ad.");
			mAdViewGroup.removeAllViews();
			mAdViewGroup.addView(mAdView, mAdLayoutParams);
            ViewGroup.LayoutParams layoutParams = mAdViewGroup.getLayoutParams();
            // A height of zero or below (MATCH_PARENT is -1, WRAP_CONTENT is -2) is replaced with
            // a fixed banner height; for example, at density 2.0, 50dp becomes 100px. The cast
            // requires the container's context to be an Activity.
            if (layoutParams.height <= 0) {
                Log.d(TAG, "Old ad group height is " + Integer.toString(layoutParams.height));
                // Convert 50dp (banner height) to px.
                layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
                                      ((Activity) mAdViewGroup.getContext()).getResources().getDisplayMetrics());
                Log.d(TAG, "New ad group height is " + Integer.toString(layoutParams.height));
                mAdViewGroup.setLayoutParams(layoutParams);
            }
		}		
		
		super.onAdLoaded();
	}

	// Handle ad load failure
	@Override
    public void onAdFailedToLoad(int errorCode) {
        Log.d(TAG, "Ad Failed: " + Integer.toString(errorCode));
        super.onAdFailedToLoad(errorCode);
    }
}
