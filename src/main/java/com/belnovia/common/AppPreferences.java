package com.belnovia.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.belnovia.flightview.Util;

/**
 * Small app-state values outside Util.FVPreferences: the control-file error count and the app
 * versions seen by the upgrade receiver. Kept in the file "<appId>.app.prefs".
 */
public class AppPreferences {
	private static final String PREFERENCES = ".app.prefs";
	private static final String KEY_CONTROL_ERROR_COUNT = "controlErrorCount";
	private static final String KEY_CURRENT_APP_VERSION = "currentAppVersion";
	private static final String KEY_PREVIOUS_APP_VERSION = "previousAppVersion";

	private static SharedPreferences prefs(Context ctx) {
		return ctx.getSharedPreferences(Util.getAppId(ctx) + PREFERENCES, Context.MODE_PRIVATE);
	}

	public static int getControlErrorCount(Context ctx) {
		return prefs(ctx).getInt(KEY_CONTROL_ERROR_COUNT, 0);
	}

	public static void setControlErrorCount(Context ctx, int count) {
		prefs(ctx).edit().putInt(KEY_CONTROL_ERROR_COUNT, count).commit();
	}

	/** The version recorded at the last upgrade, or null if none was recorded. */
	public static String getCurrentAppVersion(Context ctx) {
		return prefs(ctx).getString(KEY_CURRENT_APP_VERSION, null);
	}

	public static void setCurrentAppVersion(Context ctx, String version) {
		prefs(ctx).edit().putString(KEY_CURRENT_APP_VERSION, version).commit();
	}

	/** The version that ran before the last upgrade, or null. */
	public static String getPreviousAppVersion(Context ctx) {
		return prefs(ctx).getString(KEY_PREVIOUS_APP_VERSION, null);
	}

	public static void setPreviousAppVersion(Context ctx, String version) {
		prefs(ctx).edit().putString(KEY_PREVIOUS_APP_VERSION, version).commit();
	}
}
