/*
 * Holds one analytics event and sends it when performRecord is called, either at once or later
 * from RecorderQueue.processAll. performRecord builds an event hit. It sets the login state as
 * dimension 1 and any set flight codes as further dimensions, then sends the hit through the given
 * tracker.
 */
package com.belnovia.analytics;

import com.belnovia.common.LoginState;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * One event for Google Analytics (category, action, optional label and value), with the login
 * state and hit info as they were when the event happened.
 */
public class EventRecorder implements RecorderQueue.Recorder {
	private final Tracker mTracker;
	private final LoginState mLoginState;
	private final HitInfo mHitInfo;
	private final String mCategory;
	private final String mAction;
	private final String mLabel;
	private final Number mValue;

	public EventRecorder(Tracker tracker, LoginState loginState, HitInfo hitInfo, String category,
			String action, String label, Number value) {
		mTracker = tracker;
		mLoginState = loginState;
		mHitInfo = hitInfo;
		mCategory = category;
		mAction = action;
		mLabel = label;
		mValue = value;
	}

	@Override
	public void performRecord() {
		HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
				.setCategory(mCategory)
				.setAction(mAction)
				.setLabel(mLabel);
		// A null value leaves the hit without a value; otherwise it is cut to a long, so 3.9 is
		// sent as 3.
		if (mValue != null)
			builder.setValue(mValue.longValue());
		builder.setCustomDimension(HitInfo.DIMENSION_LOGIN_STATE, loginStateName(mLoginState));
		if (mHitInfo != null) {
			for (java.util.Map.Entry<Integer, String> d : mHitInfo.getDimensions().entrySet())
				builder.setCustomDimension(d.getKey(), d.getValue());
		}
		mTracker.send(builder.build());
	}

	/**
	 * Maps the state to the dimension text; UNKNOWN and null both give "Unknown". ScreenRecorder
	 * uses it too.
	 */
	static String loginStateName(LoginState state) {
		if (state == LoginState.LOGGED_IN)
			return "Logged In";
		if (state == LoginState.NOT_LOGGED_IN)
			return "Not Logged In";
		return "Unknown";
	}
}
