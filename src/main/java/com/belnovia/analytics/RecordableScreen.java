package com.belnovia.analytics;

/**
 * A screen that AnalyticsUtil.recordScreen can record: its name (null or empty records nothing)
 * and the extra data of the hit (may be null).
 */
public interface RecordableScreen {
	String getAnalyticsScreenName();

	HitInfo getAnalyticsHitInfo();
}
