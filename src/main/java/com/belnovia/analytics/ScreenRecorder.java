/*
 * Holds one screen view and sends it when performRecord runs, with the login state and any set
 * flight codes as custom dimensions, built the same way as in EventRecorder.
 */
package com.belnovia.analytics;

import com.belnovia.common.LoginState;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * One screen view for Google Analytics, with the login state and hit info as they were when the
 * screen was shown.
 */
public class ScreenRecorder implements RecorderQueue.Recorder {
	private final Tracker mTracker;
	private final LoginState mLoginState;
	private final HitInfo mHitInfo;
	private final String mScreenName;

	public ScreenRecorder(Tracker tracker, LoginState loginState, HitInfo hitInfo, String screenName) {
		mTracker = tracker;
		mLoginState = loginState;
		mHitInfo = hitInfo;
		mScreenName = screenName;
	}

	@Override
	public void performRecord() {
		HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
		builder.setCustomDimension(HitInfo.DIMENSION_LOGIN_STATE, EventRecorder.loginStateName(mLoginState));
		if (mHitInfo != null) {
			for (java.util.Map.Entry<Integer, String> d : mHitInfo.getDimensions().entrySet())
				builder.setCustomDimension(d.getKey(), d.getValue());
		}
		// The screen name is set on the shared tracker and then sent with the hit; holding the
		// tracker's lock keeps another ScreenRecorder from changing the name between the two
		// calls.
		synchronized (mTracker) {
			mTracker.setScreenName(mScreenName);
			mTracker.send(builder.build());
		}
	}
}
