/*
 * Creates a JumpTap ad view configured from string resources, places it in a container the caller
 * supplies, and requests an ad. It also registers itself as the view's listener. All of the work
 * happens in the constructor, and the stored context, group and layout parameters are used only
 * there. Each listener callback only writes a debug log line under the JumpTapAd tag and changes
 * no state.
 */
package com.belnovia.fvlad;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.belnovia.flightview.R;
import com.belnovia.flightview.Util;
import com.jumptap.adtag.JtAdView;
import com.jumptap.adtag.JtAdViewListener;
import com.jumptap.adtag.JtAdWidgetSettings;
import com.jumptap.adtag.JtAdWidgetSettingsFactory;

public class JumpTapAd implements JtAdViewListener {
	private Context mCtx = null;
	private JtAdView mAdView = null;
	private ViewGroup mAdViewGroup = null;
	private RelativeLayout.LayoutParams mAdLayoutParams = null;
	
	/**
	 * The ad is attached and refreshed only when both adGroup and adLayoutParams are non-null;
	 * otherwise the view is created and left detached. Any existing children of adGroup are
	 * removed first, so the group ends up holding only the ad.
	 */
	public JumpTapAd(Context ctx, ViewGroup adGroup, RelativeLayout.LayoutParams adLayoutParams) {
		mCtx = ctx;
		mAdViewGroup = adGroup;
		mAdLayoutParams = adLayoutParams;

		JtAdWidgetSettings s = JtAdWidgetSettingsFactory.createWidgetSettings();
		
		s.setPublisherId(mCtx.getString(R.string.jumptap_publisherid));
		// Spot and site ids are resource ids that Util picks using the context and that are then
		// resolved to strings here. The publisher id, by contrast, comes from a fixed resource.
		s.setSpotId(mCtx.getString(Util.getJumpTapAdSpotId(mCtx)));
		s.setSiteId(mCtx.getString(Util.getJumpTapSiteId(mCtx)));
		
		try {
			mAdView = new JtAdView(mCtx, s);
			
			mAdView.setAdViewListener(this);
			
			if (mAdViewGroup!=null && mAdLayoutParams!=null) {
				mAdViewGroup.removeAllViews();
				mAdViewGroup.addView(mAdView, mAdLayoutParams);
				mAdView.refreshAd();
			}
		} catch (Exception e) {
			// An exception from creating, wiring or attaching the view is only printed. If the
			// JtAdView constructor itself threw, mAdView stays null.
			e.printStackTrace();
		}
	}
	
	//****************************************************************************
	// JtAdViewListener interface methods
	
	@Override
	public void onAdError(JtAdView view, int errorType, int errorCode) {
		Log.d("JumpTapAd", "onAdError()");
	}

	@Override
	public void onBannerClicked(JtAdView view, int bannerId) {
		Log.d("JumpTapAd", "onBannerClicked()");
	}

	@Override
	public void onBeginAdInteraction(JtAdView view, int interactionType) {
		Log.d("JumpTapAd", "onBeginAdInteraction()");		
	}

	@Override
	public void onContract(JtAdView view, int size) {
		Log.d("JumpTapAd", "onContract()");	
	}

	@Override
	public void onEndAdInteraction(JtAdView view, int interactionType) {
		Log.d("JumpTapAd", "onEndAdInteraction()");	
	}

	@Override
	public void onExpand(JtAdView view, int size) {
		Log.d("JumpTapAd", "onExpand()");		
	}

	@Override
	public void onFocusChange(JtAdView view, int viewId, boolean hasFocus) {
		Log.d("JumpTapAd", "onFocusChange()");		
	}

	@Override
	public void onHide(JtAdView view, int reason) {
		Log.d("JumpTapAd", "onHide()");		
	}

	@Override
	public void onInterstitialDismissed(JtAdView view, int reason) {
		Log.d("JumpTapAd", "onInterstitialDismissed()");		
	}

	@Override
	public void onLaunchActivity(JtAdView view, int requestCode) {
		Log.d("JumpTapAd", "onLaunchActivity()");		
	}

	@Override
	public void onNewAd(JtAdView view, int adId, String adData) {
		Log.d("JumpTapAd", "onNewAd()");		
	}

	@Override
	public void onNoAdFound(JtAdView view, int reason) {
		Log.d("JumpTapAd", "onNoAdFound()");		
	}

	@Override
	public void onReturnFromActivity(JtAdView view, int requestCode) {
		Log.d("JumpTapAd", "onReturnFromActivity()");		
	}
}
