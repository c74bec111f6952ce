package com.belnovia.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by AnalyticsUtil while the app is started but hidden (screen off or locked): when the
 * user unlocks (USER_PRESENT), the held recordings are sent.
 */
public class AppVisibleListener extends BroadcastReceiver {
	private final AnalyticsUtil mAnalytics;

	public AppVisibleListener(AnalyticsUtil analytics) {
		mAnalytics = analytics;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_USER_PRESENT.equals(intent.getAction()))
			mAnalytics.onAppVisible();
	}
}
