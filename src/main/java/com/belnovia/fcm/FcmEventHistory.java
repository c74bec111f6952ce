package com.belnovia.fcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.belnovia.flightview.Util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Rolling event log kept in a private SharedPreferences file named after the app id.
 */
public class FcmEventHistory {
	private static final String LOGPREFS_NAME = ".c2dm.prefs";
	private static final String EVENT = "event_";
	private static final String EVENT_COUNT = "event_count";
	private static final int EVENT_LIMIT = 50;
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");

	public static void addEvent(Context context, String action) {
		SharedPreferences settings = context.getSharedPreferences(Util.getAppId(context) + LOGPREFS_NAME, Context.MODE_PRIVATE);
		// The count starts at 0, so the first event is stored under event_1. From 48 it moves to
		// 49 and writes event_49, and the next call wraps back to 0 and writes event_0.
		int count = settings.getInt(EVENT_COUNT, 0);
		if (count >= EVENT_LIMIT - 1) {
			count = 0;
		} else {
			count++;
		}
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(EVENT_COUNT, count);
		String stamp = DATE_FORMAT.format(new Date());
		editor.putString(EVENT + count, stamp + " - " + action);
		// commit writes synchronously on the calling thread.
		editor.commit();
	}

	/**
	 * Entries come back in slot order, not time order. Empty slots are "".
	 */
	public static String[] getEventHistory(Context context) {
		String[] result = new String[EVENT_LIMIT];
		SharedPreferences settings = context.getSharedPreferences(Util.getAppId(context) + LOGPREFS_NAME, Context.MODE_PRIVATE);
		for (int i=0 ; i < EVENT_LIMIT ; i++) {
			result[i] = settings.getString(EVENT + i, "");
		}
		return result;
	}
}
