package com.belnovia.flightview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.core.app.NotificationCompat;

import com.belnovia.common.APIHelper;
import com.belnovia.common.FVConstants;
import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.fcm.FcmUtil;
import com.belnovia.fvxml.Flight;
import com.belnovia.userdb.SyncManager;
import com.belnovia.userdb.UserDbApi;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URLEncoder;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static helpers shared by the whole app: the stored preferences (FVPreferences), the edition and
 * device checks, the flight-status query URL, time, date and unit formatting, timers, dialogs and
 * notifications.
 * <p>
 * Flight-status URL: a query is stored as a predicate such as "?acid=AA1422&depdate=20080415"
 * (built by TrackFlight or getQueryString, kept in a flight's "query" column). getQuery turns it
 * into the request URL from the string resource flightquery_url,
 * "http://localhost:18080/flight?dev=DEVICE&ver=VERSION", with DEVICE and VERSION replaced by
 * getDeviceString() and getAppVersion() and the predicate's parameters appended:
 * "http://localhost:18080/flight?dev=Google%20Pixel&ver=1.0&acid=AA1422&depdate=20080415".
 * A previous-leg look-up (SingleFlight's WMP flag) adds "&wmp=1". Predicate parameters: acid
 * (airline code + flight number, or "random"), depdate or arrdate (yyyyMMdd), depap, arrap, al
 * (airline), dephr (hour, HHmm), simplestatus, numberofflights.
 * <p>
 * Units: weather values come as "IMPERIAL / METRIC" ("72°F / 22°C", "10 mph / 16 km/h",
 * "30.01 in / 1016 mb", "10 mi / 16 km"), possibly after some text ("Sunny 72°F / 22°C");
 * flight values as one number and unit ("35000 feet", "520 mph"). The *StringUnits methods put
 * the user's units (FVPreferences.mUnits, true = imperial) first, or convert a single value.
 */
public class Util {
	private static final String TAG = "Util";

	private static final String PREFERENCES = ".fv.prefs";
	private static final String KEY_DELAY_SUMMARY = "airportDelaySummary";
	private static final String KEY_DELAY_DATE = "airportDelayDate";
	private static final String KEY_FIDS_AIRPORTS = "fidsAirports";

	/** The id of the flight-alert notification channel (SDK 26 and up). */
	public static final String CHANNEL_ID = "flight_alerts";
	private static final int ALERT_NOTIFICATION_BASE = 1000;

	/** Trip refresh period when no other is given: five minutes. */
	private static final long DEFAULT_REFRESH_MS = 5 * 60000L;

	public static final int MARKET_GOOGLE = 0;

	/**
	 * The app's stored settings and account state. Every public field is kept in the preferences
	 * file under its name without the leading "m"; the initial values are the defaults.
	 */
	public static class FVPreferences {
		// account and profile
		public String mEmail = "";
		public String mPassword = "";
		public String mPasswordText = "";
		public boolean mPasswordDefined = false;
		public String mFirst = "";
		public String mLast = "";
		public String mHome = null;
		public boolean mAllowOffers = false;
		public String mAirline = "";
		public String mAirport = "";
		public String mAlternateEmails = "";
		public String mFacebookEmails = null;
		public String mBirthday = "";
		public String mGender = "";
		public String mCreatedUtc = "";
		public String mUpdatedUtc = "";
		public boolean mProfileConfirmed = false;
		// session and sync
		public String mCookie = "";
		public String mAppDeviceInfoId = "";
		public String mLastSynced = "";
		public String mForceLoginSync = "";
		public String mWelcomeShownVersion = "";
		public long mProfileLastRequestTime = 0L;
		public int mProfileRequestAttempts = 0;
		// limits set by the control file
		public int mProfileRequestIntervalMinimumSeconds = 3600;
		public int mProfileAttemptIntervalMinimumSeconds = 300;
		public int mProfileAttemptCountMaximum = 3;
		public int mItinAutoSyncSeconds = 300;
		// display and notification settings
		public boolean mShowCodeshares = true;
		public boolean mUnits = true;
		public boolean mNotificationsVibrate = true;
		public String mNotificationsSoundUri = "";
		public int mSortFIDS = 0;
		public int mSortTrips = 0;
	}

	private static SharedPreferences getPrefs(Context ctx) {
		return ctx.getSharedPreferences(getAppId(ctx) + PREFERENCES, Context.MODE_PRIVATE);
	}

	private static String prefKey(Field f) {
		return f.getName().substring(1);
	}

	private static boolean isPref(Field f) {
		int mod = f.getModifiers();
		return Modifier.isPublic(mod) && !Modifier.isStatic(mod);
	}

	public static FVPreferences readPreferences(Context ctx) {
		SharedPreferences sp = getPrefs(ctx);
		FVPreferences prefs = new FVPreferences();
		try {
			for (Field f : FVPreferences.class.getFields()) {
				if (!isPref(f))
					continue;
				String key = prefKey(f);
				Class<?> t = f.getType();
				if (t == String.class)
					f.set(prefs, sp.getString(key, (String) f.get(prefs)));
				else if (t == boolean.class)
					f.setBoolean(prefs, sp.getBoolean(key, f.getBoolean(prefs)));
				else if (t == int.class)
					f.setInt(prefs, sp.getInt(key, f.getInt(prefs)));
				else if (t == long.class)
					f.setLong(prefs, sp.getLong(key, f.getLong(prefs)));
			}
		} catch (IllegalAccessException e) {
			Log.e(TAG, "readPreferences", e);
		}
		return prefs;
	}

	/** Stores every field of prefs; a null String removes the value (it reads back as default). */
	public static void writePreferences(Context ctx, FVPreferences prefs) {
		SharedPreferences.Editor ed = getPrefs(ctx).edit();
		try {
			for (Field f : FVPreferences.class.getFields()) {
				if (!isPref(f))
					continue;
				String key = prefKey(f);
				Class<?> t = f.getType();
				if (t == String.class)
					ed.putString(key, (String) f.get(prefs));
				else if (t == boolean.class)
					ed.putBoolean(key, f.getBoolean(prefs));
				else if (t == int.class)
					ed.putInt(key, f.getInt(prefs));
				else if (t == long.class)
					ed.putLong(key, f.getLong(prefs));
			}
		} catch (IllegalAccessException e) {
			Log.e(TAG, "writePreferences", e);
		}
		ed.commit();
	}

	/** Signed in to a FlightView account: the session cookie is set. */
	public static boolean loggedIn(Context ctx) {
		String cookie = readPreferences(ctx).mCookie;
		return cookie != null && !cookie.equals("");
	}

	// ---------------------------------------------------------------------------------------
	// Edition, app and device
	// ---------------------------------------------------------------------------------------

	/** The application id (package name), e.g. "com.belnovia.flightview_elite". */
	public static String getAppId(Context ctx) {
		return ctx.getPackageName();
	}

	/** The paid Elite edition: the package name ends in "_elite". */
	public static boolean isElite(Context ctx) {
		return getAppId(ctx).endsWith("_elite");
	}

	/** The free, ad-supported edition: the package name ends in "_free". */
	public static boolean isFree(Context ctx) {
		return getAppId(ctx).endsWith("_free");
	}

	/** The tablet edition of the app: the package name ends in "_tablet". */
	public static boolean isTabletVersion(Context ctx) {
		return getAppId(ctx).endsWith("_tablet");
	}

	/** The versionName of the installed app, "" if unknown. */
	public static String getAppVersion(Context ctx) {
		try {
			String v = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
			return v != null ? v : "";
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** The device, URL-encoded for a query parameter, e.g. "Google%20Pixel%206". */
	public static String getDeviceString() {
		String device = (Build.MANUFACTURER + " " + Build.MODEL).trim();
		try {
			return URLEncoder.encode(device, "UTF-8").replace("+", "%20");
		} catch (java.io.UnsupportedEncodingException e) {
			return "android";
		}
	}

	/** A new unique id, for the device record and for trips and flights made on this device. */
	public static String newAppDeviceInfoId() {
		return UUID.randomUUID().toString();
	}

	/** The store the app came from; this build is published on Google Play. */
	public static int getMarket(Context ctx) {
		return MARKET_GOOGLE;
	}

	/** A large or extra-large screen. */
	public static boolean isTablet(Context ctx) {
		int size = ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** A large screen that is not extra large (a 7" tablet). */
	public static boolean isSevenInchTablet(Context ctx) {
		int size = ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size == Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** A low-density screen. */
	public static boolean isLowRes(Context ctx) {
		return ctx.getResources().getDisplayMetrics().densityDpi <= DisplayMetrics.DENSITY_LOW;
	}

	/** The Dell Streak, which gets its own FIDS row layouts. */
	public static boolean isStreak(Context ctx) {
		return "Dell Streak".equalsIgnoreCase(Build.MODEL);
	}

	/** The Motorola Droid 2 Global, whose spinners need white text. */
	public static boolean isDroid2Global() {
		return "DROID2 GLOBAL".equalsIgnoreCase(Build.MODEL);
	}

	/** Configuration.ORIENTATION_PORTRAIT (1) or ORIENTATION_LANDSCAPE (2). */
	public static int getOrientation(Context ctx) {
		int o = ctx.getResources().getConfiguration().orientation;
		if (o == Configuration.ORIENTATION_PORTRAIT || o == Configuration.ORIENTATION_LANDSCAPE)
			return o;
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		return dm.widthPixels > dm.heightPixels ? Configuration.ORIENTATION_LANDSCAPE
				: Configuration.ORIENTATION_PORTRAIT;
	}

	/** Google Maps is installed. */
	public static boolean hasGoogleMaps(Context ctx) {
		try {
			ctx.getPackageManager().getPackageInfo("com.google.android.apps.maps", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** A service answers the push registration intent (Play services' registration). */
	public static boolean findRegistrationIntent(Context ctx) {
		return !ctx.getPackageManager().queryIntentServices(new Intent(FcmUtil.INTENT_REGISTER), 0).isEmpty();
	}

	/**
	 * Push can reach this app: it is not switched off (Support, Notifications) and the app declares
	 * a service for Firebase messaging events. Otherwise flight status is polled
	 * (FlightStatusBroadcastReceiver).
	 */
	public static boolean isFcmCapable(Context ctx) {
		if (FcmUtil.getPushDisabled(ctx))
			return false;
		Intent i = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(ctx.getPackageName());
		return !ctx.getPackageManager().queryIntentServices(i, 0).isEmpty();
	}

	/** The device's e-mail account (the first Google account), or null when there is none. */
	public static String getEmailInfo(Context ctx) {
		String[] accounts = APIHelper.getInstance().getGoogleAccounts(ctx);
		return accounts != null && accounts.length > 0 ? accounts[0] : null;
	}

	public static void log(Context ctx, String tag, String msg) {
		Log.i(tag, msg);
	}

	public static String removeWhiteSpace(String s) {
		return s == null ? null : s.replaceAll("\\s", "");
	}

	// ---------------------------------------------------------------------------------------
	// Network and server
	// ---------------------------------------------------------------------------------------

	/** A network connection is up. */
	public static boolean checkNetwork(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm != null ? cm.getActiveNetworkInfo() : null;
		return ni != null && ni.isConnected();
	}

	/** Without a connection, asks an enabled Wi-Fi to reconnect. */
	public static void checkNetworkAndReconnect(Context ctx) {
		if (!checkNetwork(ctx)) {
			WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if (wm != null && wm.isWifiEnabled()) {
				Log.d(TAG, "checkNetworkAndReconnect() - no connection, reconnecting Wi-Fi");
				wm.reconnect();
			}
		}
	}

	/**
	 * Sends this device's record to the account server (AppDeviceInfoService, which runs only
	 * while logged in): device, app version and push registration id. A device without an id, or
	 * a reset (doLogout, after a login or a new push registration), gets a new id first. Blocks:
	 * call it off the main thread.
	 */
	public static void updateAppDeviceInfo(Context ctx, boolean doLogout) {
		FVPreferences prefs = readPreferences(ctx);
		if (doLogout || prefs.mAppDeviceInfoId == null || prefs.mAppDeviceInfoId.equals("")) {
			prefs.mAppDeviceInfoId = newAppDeviceInfoId();
			writePreferences(ctx, prefs);
		}
		Bundle params = new Bundle();
		params.putString("AppDeviceInfoId", prefs.mAppDeviceInfoId);
		params.putString("AppId", getAppId(ctx));
		params.putString("AppVersion", getAppVersion(ctx));
		params.putString("DeviceModel", (Build.MANUFACTURER + " " + Build.MODEL).trim());
		params.putString("OsVersion", Build.VERSION.RELEASE);
		params.putString("PushToken", FcmUtil.getRegistrationId(ctx));
		new UserDbApi(ctx, null, UserDbApi.USERDB_UPDATEAPPLICATIONDEVICEINFO, params);
	}

	/** The flight-status request URL for a stored query predicate (see the class comment). */
	public static String getQuery(Context ctx, String query) {
		String url = ctx.getString(R.string.flightquery_url)
				.replace("DEVICE", getDeviceString())
				.replace("VERSION", getAppVersion(ctx));
		String predicate = query == null ? "" : query;
		if (predicate.startsWith("?") || predicate.startsWith("&"))
			predicate = predicate.substring(1);
		return predicate.equals("") ? url : url + "&" + predicate;
	}

	/** As getQuery; wmp marks the look-up of a previous leg ("&wmp=1"). */
	public static String getQuery(Context ctx, String query, boolean wmp) {
		String url = getQuery(ctx, query);
		return wmp ? url + "&wmp=1" : url;
	}

	/**
	 * A query predicate for a flight on a day: QUERYTYPE_BYROUTE is a route search (no flight number),
	 * any other type a flight number; airports, hour (HHmm) and route airline are added when
	 * given. month is zero-based. E.g. (3, "AA", "1422", 2008, 3, 15, "BOS", "ORD", null, null)
	 * gives "?acid=AA1422&depdate=20080415&depap=BOS&arrap=ORD".
	 */
	public static String getQueryString(int type, String airline, String flightNumber, int year,
			int month, int day, String depart, String arrive, String hour, String routeAirline) {
		StringBuilder q = new StringBuilder("?");
		if (type != FVConstants.QUERYTYPE_BYROUTE) {
			q.append("acid=").append(airline == null ? "" : airline.trim())
					.append(flightNumber == null ? "" : flightNumber.trim()).append("&");
		}
		q.append(String.format(Locale.US, "depdate=%04d%02d%02d", year, month + 1, day));
		if (depart != null && !depart.equals(""))
			q.append("&depap=").append(depart);
		if (arrive != null && !arrive.equals(""))
			q.append("&arrap=").append(arrive);
		if (routeAirline != null && !routeAirline.equals(""))
			q.append("&al=").append(routeAirline);
		if (hour != null && !hour.equals(""))
			q.append("&dephr=").append(hour);
		return q.toString();
	}

	// ---------------------------------------------------------------------------------------
	// Stored server lists
	// ---------------------------------------------------------------------------------------

	/** Airports with delays, "|BOS|JFK|" as DelayQuery and Home store it; null if never stored. */
	public static String getAirportDelaySummary(Context ctx) {
		return getPrefs(ctx).getString(KEY_DELAY_SUMMARY, null);
	}

	public static void setAirportDelaySummary(Context ctx, String summary) {
		getPrefs(ctx).edit().putString(KEY_DELAY_SUMMARY, summary).commit();
	}

	/** When the delay summary was stored; the epoch if never. */
	public static Date getAirportDelayDate(Context ctx) {
		return new Date(getPrefs(ctx).getLong(KEY_DELAY_DATE, 0L));
	}

	public static void setAirportDelayDate(Context ctx, Date date) {
		getPrefs(ctx).edit().putLong(KEY_DELAY_DATE, date == null ? 0L : date.getTime()).commit();
	}

	/** The tab-separated list of airports with arrival/departure boards; "" if never fetched. */
	public static String getFidsAirports(Context ctx) {
		return getPrefs(ctx).getString(KEY_FIDS_AIRPORTS, "");
	}

	public static void setFidsAirports(Context ctx, String airports) {
		getPrefs(ctx).edit().putString(KEY_FIDS_AIRPORTS, airports).commit();
	}

	// ---------------------------------------------------------------------------------------
	// Profile
	// ---------------------------------------------------------------------------------------

	/**
	 * The account-server fields for a home region as the user picked it, plus "_Home" (the
	 * text itself, kept locally): "United States" and US states give HomeCountry US (with
	 * HomeState for a state), "Canada" CA, "Puerto Rico" PR, "United Kingdom" GB, "Other" OT,
	 * and "" or "Unspecified" no country.
	 */
	public static Bundle createHomeBundle(String home) {
		Bundle b = new Bundle();
		String h = home == null ? "" : home.trim();
		String country;
		String state = "";
		if (h.equals("") || h.equalsIgnoreCase("Unspecified"))
			country = "";
		else if (h.equals("United States"))
			country = "US";
		else if (h.equals("Canada"))
			country = "CA";
		else if (h.equals("Puerto Rico"))
			country = "PR";
		else if (h.equals("United Kingdom"))
			country = "GB";
		else if (h.equals("Other"))
			country = "OT";
		else {
			country = "US";
			state = h;
		}
		b.putString("HomeCountry", country);
		b.putString("HomeState", state);
		b.putString("_Home", h);
		return b;
	}

	// ---------------------------------------------------------------------------------------
	// Dialogs, messages and notifications
	// ---------------------------------------------------------------------------------------

	public static void showInfoErrorDialog(Activity act, String title, String msg) {
		showInfoErrorDialog(act, title, msg, false);
	}

	/** An OK dialog; with finishActivity the activity finishes when the dialog is dismissed. */
	public static void showInfoErrorDialog(final Activity act, String title, String msg,
			final boolean finishActivity) {
		// A reply that arrives after its screen is gone has no window to show in.
		if (act.isDestroyed())
			return;
		AlertDialog dialog = new AlertDialog.Builder(act)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok, null)
				.create();
		if (finishActivity) {
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface d) {
					act.finish();
				}
			});
		}
		dialog.show();
	}

	/**
	 * Shows each control-file message not shown yet (stored by UpdateClientControl), oldest
	 * first, in a ModalDialog, and marks it shown so it appears once.
	 */
	public static void displayControlMessages(Context ctx) {
		FlightViewDbHelper db = new FlightViewDbHelper(ctx);
		try {
			db.open();
			List<Map<String, String>> messages = db.fetchNewMessages();
			for (Map<String, String> m : messages) {
				Intent i = new Intent(ctx, ModalDialog.class);
				i.putExtra(ModalDialog.TITLE, m.get("title"));
				i.putExtra(ModalDialog.MESSAGE, m.get("message"));
				i.putExtra(ModalDialog.BUTTON, ctx.getString(android.R.string.ok));
				if (!(ctx instanceof Activity))
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(i);
				db.markMessageShown(Long.parseLong(m.get("_id")));
			}
		} catch (Exception e) {
			Log.e(TAG, "displayControlMessages", e);
		} finally {
			db.close();
		}
	}

	/**
	 * The notification channel for flight alerts, created on first use with the default
	 * notification sound and vibration. SDK 26 and up only.
	 */
	public static NotificationChannel getChannel(Context ctx) {
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationChannel channel = nm.getNotificationChannel(CHANNEL_ID);
		if (channel == null) {
			channel = new NotificationChannel(CHANNEL_ID, "Flight alerts", NotificationManager.IMPORTANCE_DEFAULT);
			channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
					new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
			channel.enableVibration(true);
			nm.createNotificationChannel(channel);
			channel = nm.getNotificationChannel(CHANNEL_ID);
		}
		return channel;
	}

	/**
	 * Posts a flight alert. One notification per flight row (a newer alert replaces it). When
	 * clickable and the flight is given, a tap opens the main screen with the SHOWFLIGHT action,
	 * which shows the flight. Before SDK 26 the sound and vibration follow the settings.
	 */
	public static void generateAlert(Context ctx, long rowId, String title, String msg,
			Bundle flight, boolean clickable) {
		NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		int nid = (int) (ALERT_NOTIFICATION_BASE + rowId);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? getChannel(ctx).getId() : "")
				.setSmallIcon(R.drawable.icon_notification)
				.setContentTitle(title)
				.setContentText(msg)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setAutoCancel(true);
		if (clickable && flight != null) {
			Intent i = new Intent(ctx, FlightViewPhoneActivity.class);
			i.putExtras(flight);
			i.putExtra("_id", rowId);
			i.putExtra("calling_page", 0);
			i.setAction(FVConstants.ACTION_SHOW_FLIGHT);
			i.setData(Uri.parse("flight:" + rowId));
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			builder.setContentIntent(PendingIntent.getActivity(ctx, nid, i,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			FVPreferences prefs = readPreferences(ctx);
			String sound = prefs.mNotificationsSoundUri;
			if (sound == null || sound.equals(""))
				builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			else if (!sound.equals(Settings.RINGTONE_SILENT))
				builder.setSound(Uri.parse(sound));
			if (prefs.mNotificationsVibrate)
				builder.setVibrate(new long[] { 0, 500, 500, 500 });
		}
		nm.notify(nid, builder.build());
	}

	// ---------------------------------------------------------------------------------------
	// Timers
	// ---------------------------------------------------------------------------------------

	/**
	 * A timer that runs task every periodMs, first at base + periodMs (at once if that has
	 * passed); a null base means now - periodMs, so the first run is at once.
	 */
	public static Timer createRefreshTimer(TimerTask task, Date base, long periodMs) {
		long start = (base == null ? System.currentTimeMillis() - periodMs : base.getTime()) + periodMs;
		Timer timer = new Timer(true);
		timer.schedule(task, new Date(Math.max(start, System.currentTimeMillis())), periodMs);
		return timer;
	}

	/** createRefreshTimer with the five-minute trip refresh period. */
	public static Timer createRefreshTimer(TimerTask task, Date base) {
		return createRefreshTimer(task, base, DEFAULT_REFRESH_MS);
	}

	/**
	 * The trip-sync timer, as BaseAppCompatFragment.createSyncTimer: from the last sync (or now),
	 * every mItinAutoSyncSeconds while logged in, else every three minutes.
	 */
	public static Timer createSyncTimer(Context ctx, TimerTask task, String origin) {
		Date base = SyncManager.getLastSyncCalled();
		if (base == null)
			base = new Date();
		Log.d(origin, "SYNC: Creating sync timer starting at " + base);
		long intervalMS = loggedIn(ctx) ? readPreferences(ctx).mItinAutoSyncSeconds * 1000L : 3 * 60 * 1000L;
		return createRefreshTimer(task, base, intervalMS);
	}

	// ---------------------------------------------------------------------------------------
	// Flight status and trips
	// ---------------------------------------------------------------------------------------

	/** 0 on time or done (green), 1 a problem: delayed, cancelled, diverted (red), 2 other (gray). */
	public static int getColorFromStatus(String status) {
		if (status == null)
			return 2;
		String s = status.toLowerCase(Locale.US);
		if (s.contains("delay") || s.contains("cancel") || s.contains("divert") || s.contains("late"))
			return 1;
		if (s.contains("on time") || s.contains("scheduled") || s.contains("early") || s.contains("in air")
				|| s.contains("departed") || s.contains("landed") || s.contains("arrived"))
			return 0;
		return 2;
	}

	/** "Now" in the frame of the *compareutc texts, which DATECOMPAREFORMAT reads as local times. */
	private static long utcNow() {
		TimeZone tz = Calendar.getInstance().getTimeZone();
		long now = System.currentTimeMillis();
		return now - tz.getOffset(now);
	}

	private static long departUtc(Map<String, String> flight) {
		try {
			return Flight.DATECOMPAREFORMAT.parse(flight.get("departcompareutc")).getTime();
		} catch (ParseException e) {
			return Long.MIN_VALUE;
		}
	}

	/**
	 * A trip under way: one of its flights departs within six hours or departed within the last
	 * day, and has not landed, arrived or been cancelled.
	 */
	public static boolean isCurrentTrip(ArrayList<HashMap<String, String>> flights) {
		long now = utcNow();
		for (HashMap<String, String> f : flights) {
			long dep = departUtc(f);
			if (dep == Long.MIN_VALUE)
				continue;
			String status = f.get("status") == null ? "" : f.get("status").toLowerCase(Locale.US);
			boolean done = status.contains("landed") || status.contains("arrived") || status.contains("cancel");
			if (!done && dep <= now + 6 * DateUtils.HOUR_IN_MILLIS && dep > now - DateUtils.DAY_IN_MILLIS)
				return true;
		}
		return false;
	}

	/** A trip with a flight departing more than six hours from now. */
	public static boolean isFutureTrip(ArrayList<HashMap<String, String>> flights) {
		long now = utcNow();
		for (HashMap<String, String> f : flights) {
			long dep = departUtc(f);
			if (dep != Long.MIN_VALUE && dep > now + 6 * DateUtils.HOUR_IN_MILLIS)
				return true;
		}
		return false;
	}

	/** "Operated by <regional carrier>" for a codeshare flight, else "". */
	public static String buildRegionalCarrierCodeShareString(Context ctx, UtilFlight flight) {
		String op = flight.mCodeShareAirline;
		if (op == null || op.trim().equals("") || op.trim().equalsIgnoreCase(flight.mAirline))
			return "";
		String name = null;
		com.belnovia.db.AirlineDbHelper db = new com.belnovia.db.AirlineDbHelper(ctx);
		try {
			db.open();
			name = db.fetchAirlineName(op.trim());
		} catch (Exception e) {
			Log.e(TAG, "buildRegionalCarrierCodeShareString", e);
		} finally {
			db.close();
		}
		return "Operated by " + (name != null && !name.equals("") ? name : op.trim());
	}

	// ---------------------------------------------------------------------------------------
	// Time and date text
	// ---------------------------------------------------------------------------------------

	private static final Pattern TIME_PATTERN = Pattern.compile("\\b(\\d{1,2}:\\d{2})\\s?([AaPp][Mm])\\b");
	private static final Pattern DATE_PATTERN = Pattern.compile(
			"\\b(Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)[a-z]*\\.? (\\d{1,2})(, \\d{4})?\\b");

	private static java.text.DateFormat timeFormat(Context ctx) {
		return android.text.format.DateFormat.getTimeFormat(ctx);
	}

	private static SimpleDateFormat dateNoYearFormat() {
		Locale l = Locale.getDefault();
		return new SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(l, "MMMd"), l);
	}

	/** A time "10:35 AM" in the user's time format ("10:35" with a 24-hour clock). */
	public static String timeStringLocale(String time, Context ctx) {
		if (time == null)
			return null;
		try {
			return timeFormat(ctx).format(new SimpleDateFormat("h:mm a", Locale.US).parse(time.trim()));
		} catch (ParseException e) {
			return time;
		}
	}

	/** Every US-form time ("10:35 AM") and date ("Apr 15", "Apr 15, 2008") in text, localised, years dropped. */
	public static String timeDateStringLocaleNoYear(String text, Context ctx) {
		if (text == null)
			return null;
		Matcher m = TIME_PATTERN.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find())
			m.appendReplacement(sb, Matcher.quoteReplacement(timeStringLocale(m.group(1) + " " + m.group(2), ctx)));
		m.appendTail(sb);
		return dateStringLocaleNoYear(sb.toString(), ctx);
	}

	/** Every US-form date in text ("Mar 8", "Mar 8 - Mar 12", "Apr 15, 2008") localised without year. */
	public static String dateStringLocaleNoYear(String text, Context ctx) {
		if (text == null)
			return null;
		SimpleDateFormat in = new SimpleDateFormat("MMM d", Locale.US);
		SimpleDateFormat out = dateNoYearFormat();
		Matcher m = DATE_PATTERN.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String repl = m.group();
			try {
				repl = out.format(in.parse(m.group(1) + " " + m.group(2)));
			} catch (ParseException e) {
				// left as it is
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(repl));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** A DATECOMPAREFORMAT time ("2008-04-15 10:35:00") as "10:35 AM"; the text itself if it doesn't parse. */
	public static String DateTimeConvert_DateTimeCompare_to_TimeDisplay(String dateCompare) {
		try {
			return new SimpleDateFormat("h:mm a", Locale.US).format(Flight.DATECOMPAREFORMAT.parse(dateCompare));
		} catch (ParseException e) {
			return dateCompare;
		}
	}

	/** The footer time: the user's time, preceded by the date when it isn't today ("Apr 14, 10:35 AM"). */
	public static String formatUpdatedBottomTime(Date date, Context ctx) {
		Calendar then = Calendar.getInstance();
		then.setTime(date);
		Calendar now = Calendar.getInstance();
		String time = timeFormat(ctx).format(date);
		if (then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
				&& then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR))
			return time;
		return dateNoYearFormat().format(date) + ", " + time;
	}

	/** A row's update time: "Updated 10:35 AM" (with the date when it isn't today). */
	public static String formatUpdatedTime(Date date, Context ctx) {
		return "Updated " + formatUpdatedBottomTime(date, ctx);
	}

	/** "Sun".."Sat" for Calendar.DAY_OF_WEEK 1..7, in the user's language. */
	public static String getDayOfWeekAbbrev(int dayOfWeek) {
		return new DateFormatSymbols(Locale.getDefault()).getShortWeekdays()[dayOfWeek];
	}

	/** "Jan".."Dec" for month 0..11, in the user's language. */
	public static String getMonthAbbrev(int month) {
		return new DateFormatSymbols(Locale.getDefault()).getShortMonths()[month];
	}

	// ---------------------------------------------------------------------------------------
	// Units (see the class comment)
	// ---------------------------------------------------------------------------------------

	/** imperial unit, metric unit, factor, offset: metric = (imperial + offset) * factor; decimals imperial, metric. */
	private static final Object[][] WEATHER_UNITS = {
			{ "°F", "°C", 5.0 / 9.0, -32.0, 0, 0 },
			{ "mph", "km/h", 1.609344, 0.0, 0, 0 },
			{ "in", "mb", 33.8639, 0.0, 2, 0 },
			{ "mi", "km", 1.609344, 0.0, 0, 0 } };
	private static final Object[][] FLIGHT_UNITS = {
			{ "feet", "meters", 0.3048, 0.0, 0, 0 },
			{ "mph", "kph", 1.609344, 0.0, 0, 0 } };
	private static final Pattern VALUE_PATTERN = Pattern.compile(
			"^(.*?)(-?\\d[\\d,]*(?:\\.\\d+)?)\\s?(°\\s?[FC]|km/h|kph|meters|feet|mph|mb|in|mi|km)\\s*$");
	private static final Pattern PAIR_SPLIT = Pattern.compile("(?<=[^\\d\\s])\\s*/\\s*(?=-?\\d)");

	private static String unitText(String number, String unit) {
		return unit.startsWith("°") ? number + unit : number + " " + unit;
	}

	/** value in the user's units, or both with the user's first; value as given when not understood. */
	private static String units(String value, Context ctx, boolean both, Object[][] table) {
		if (value == null || value.trim().equals(""))
			return value;
		boolean imperial = readPreferences(ctx).mUnits;
		String[] pair = PAIR_SPLIT.split(value.trim(), 2);
		Matcher m = VALUE_PATTERN.matcher(pair[0]);
		if (!m.matches())
			return value;
		String prefix = m.group(1);
		String unit = m.group(3).replace(" ", "");
		Object[] row = null;
		boolean givenImperial = false;
		for (Object[] r : table) {
			if (r[0].equals(unit) || r[1].equals(unit)) {
				row = r;
				givenImperial = r[0].equals(unit);
			}
		}
		if (row == null)
			return value;
		String given = unitText(m.group(2), unit);
		String other;
		if (pair.length > 1) {
			other = pair[1].trim();
		} else {
			double x = Double.parseDouble(m.group(2).replace(",", ""));
			double factor = (Double) row[2], offset = (Double) row[3];
			double y = givenImperial ? (x + offset) * factor : x / factor - offset;
			int decimals = (Integer) row[givenImperial ? 5 : 4];
			other = unitText(String.format(Locale.US, "%." + decimals + "f", y), (String) row[givenImperial ? 1 : 0]);
		}
		String first = imperial == givenImperial ? given : other;
		String second = imperial == givenImperial ? other : given;
		return prefix + (both ? first + " / " + second : first);
	}

	/** A weather value with the user's units first ("22°C / 72°F" for metric). */
	public static String weatherStringUnits(String value, Context ctx) {
		return units(value, ctx, true, WEATHER_UNITS);
	}

	/** A weather value in the user's units only ("22°C"). */
	public static String weatherSingleStringUnits(String value, Context ctx) {
		return units(value, ctx, false, WEATHER_UNITS);
	}

	public static String windSpeedStringUnits(String value, Context ctx) {
		return units(value, ctx, true, WEATHER_UNITS);
	}

	public static String pressureStringUnits(String value, Context ctx) {
		return units(value, ctx, true, WEATHER_UNITS);
	}

	public static String distanceStringUnits(String value, Context ctx) {
		return units(value, ctx, true, WEATHER_UNITS);
	}

	/** A flight's altitude in the user's units ("35000 feet" or "10668 meters"). */
	public static String altitudeStringUnits(String value, Context ctx) {
		return units(value, ctx, false, FLIGHT_UNITS);
	}

	/** A flight's speed in the user's units ("520 mph" or "837 kph"). */
	public static String speedStringUnits(String value, Context ctx) {
		return units(value, ctx, false, FLIGHT_UNITS);
	}

	// ---------------------------------------------------------------------------------------
	// Web views and ads
	// ---------------------------------------------------------------------------------------

	public static void clearWebViewCache(Context ctx, WebView webView) {
		webView.clearCache(true);
	}

	/** A web view for an HTML ad in the ad container; a tapped link opens in the browser. */
	public static WebView getDFPWebView(final Context ctx, ViewGroup parent, RelativeLayout.LayoutParams params) {
		WebView wv = new WebView(ctx);
		if (params != null)
			wv.setLayoutParams(params);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setBackgroundColor(0);
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(i);
				return true;
			}
		});
		return wv;
	}

	/** The string resource of the AdMob ad unit id. */
	public static int getAdMobMediationId(Context ctx) {
		return R.string.admob_mediation_id;
	}

	/** The string resource of the Amazon ads app key. */
	public static int getAmazonId(Context ctx) {
		return R.string.amazon_app_key;
	}

	/** The string resource of the ad server URL (ends in a parameter, so "&t=" can follow); one for every ad instance. */
	public static int getDFPUrl(Context ctx, int instance) {
		return R.string.dfp_url;
	}
}
