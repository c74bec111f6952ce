package com.belnovia.fcm;

import android.content.Context;
import android.util.Log;

import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.flightview.R;
import com.belnovia.flightview.Util;
import com.belnovia.flightview.UtilFlight;
import com.belnovia.fvxml.Flight;
import com.belnovia.gcm.CleanupAlertsRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Registers and unregisters flight alerts with the FlightView notification server. Every request
 * is a GET of fnas_url + "action=register|unregister&fltid=...&devtok=...&appid=...&appver=...",
 * sent on its own thread. A failed request is stored as the registration error that the support
 * screen shows.
 */
public class FnasRegistrar {
	private static final String TAG = FnasRegistrar.class.getSimpleName();

	/**
	 * Asks the server to push alerts for this flight to the device's current token.
	 */
	public static void enableAlert(Context ctx, UtilFlight flight) {
		sendRequest(ctx, "register", FcmUtil.getRegistrationId(ctx), flight, null);
	}

	/**
	 * Asks the server to stop the alerts for this flight.
	 */
	public static void disableAlert(Context ctx, UtilFlight flight) {
		sendRequest(ctx, "unregister", FcmUtil.getRegistrationId(ctx), flight, null);
	}

	/**
	 * Stores regId as the device token and registers every flight with alerts under it.
	 */
	public static void register(Context ctx, String regId) {
		FcmUtil.setRegistrationId(ctx, regId);
		for (UtilFlight flight : fetchFlightsWithAlert(ctx)) {
			enableAlert(ctx, flight);
		}
	}

	/**
	 * Unregisters every flight with alerts from the token regId.
	 */
	public static void unregister(Context ctx, String regId) {
		for (UtilFlight flight : fetchFlightsWithAlert(ctx)) {
			sendRequest(ctx, "unregister", regId, flight, null);
		}
	}

	/**
	 * The flight's scheduled departure with its year. The stored time carries no year: a month
	 * earlier than the current one is taken as next year. Null if the time does not parse.
	 */
	public static Date getRealDepartDate(UtilFlight flight) {
		try {
			Date departDate = Flight.SCHEDFORMAT.parse(flight.mSchedDepart);
			Calendar now = Calendar.getInstance();
			Calendar c = Calendar.getInstance();
			c.setTime(departDate);
			int year = now.get(Calendar.YEAR);
			if (c.get(Calendar.MONTH) < now.get(Calendar.MONTH))
				year++;
			c.set(Calendar.YEAR, year);
			return c.getTime();
		} catch (ParseException e) {
			Log.e(TAG, "error parsing scheduled departure: " + flight.mSchedDepart, e);
			return null;
		}
	}

	/**
	 * airline:flight:yyyyMMdd:HHmm:dep:arr, the form the alert pushes carry back. Without a
	 * parsable departure the date and time fields are left out.
	 */
	protected static String buildFlightId(UtilFlight flight) {
		StringBuilder s = new StringBuilder();
		s.append(flight.mAirline).append(":");
		s.append(flight.mFlightNumber).append(":");
		Date depart = getRealDepartDate(flight);
		if (depart != null) {
			s.append(new SimpleDateFormat("yyyyMMdd:HHmm").format(depart)).append(":");
		}
		s.append(flight.mDepartAirport).append(":");
		s.append(flight.mArriveAirport);
		return s.toString();
	}

	protected static String buildUrl(Context ctx, String action, String devtok, UtilFlight flight) {
		StringBuilder url = new StringBuilder(ctx.getString(R.string.fnas_url));
		url.append("action=").append(action).append("&");
		url.append("fltid=").append(buildFlightId(flight)).append("&");
		url.append("devtok=").append(devtok).append("&");
		url.append("appid=").append(Util.getAppId(ctx)).append("&");
		url.append("appver=").append(Util.getAppVersion(ctx));
		return url.toString();
	}

	private static void sendRequest(Context ctx, String action, String devtok, UtilFlight flight,
			CleanupAlertsRunner.CleanupHandler handler) {
		if (devtok == null || devtok.equals("")) {
			// Without a token there is nothing to register under; register(Context, String)
			// enables every alerted flight once a token arrives.
			Log.d(TAG, action + " skipped, no registration id: " + flight.mAirline + flight.mFlightNumber);
			FcmEventHistory.addEvent(ctx, action + " skipped, no registration id for " + flight.mAirline + flight.mFlightNumber);
			return;
		}
		new Thread(new RequestRunnable(ctx, action, buildUrl(ctx, action, devtok, flight), flight, handler)).start();
	}

	private static List<UtilFlight> fetchFlightsWithAlert(Context ctx) {
		FlightViewDbHelper dbHelper = new FlightViewDbHelper(ctx);
		dbHelper.open();
		List<UtilFlight> flights = dbHelper.fetchAllFlightsWithAlert();
		dbHelper.close();
		return flights;
	}

	/**
	 * Sends one request. On success the optional handler enables the flight's alert again; on
	 * failure the error is stored for the support screen.
	 */
	public static class RequestRunnable implements Runnable {
		private Context mContext;
		private String mAction;
		private String mUrl;
		private UtilFlight mFlight;
		private CleanupAlertsRunner.CleanupHandler mHandler;

		public RequestRunnable(Context context, String action, String url, UtilFlight flight,
				CleanupAlertsRunner.CleanupHandler handler) {
			mContext = context;
			mAction = action;
			mUrl = url;
			mFlight = flight;
			mHandler = handler;
		}

		@Override
		public void run() {
			String flightName = mFlight.mAirline + mFlight.mFlightNumber;
			int code = -1;
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(mUrl).openConnection();
				conn.setConnectTimeout(30000);
				conn.setReadTimeout(30000);
				code = conn.getResponseCode();
				InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
				if (in != null)
					in.close();
			} catch (Exception e) {
				Log.e(TAG, mAction + " request failed for " + flightName, e);
			} finally {
				if (conn != null)
					conn.disconnect();
			}
			if (code == HttpURLConnection.HTTP_OK) {
				Log.d(TAG, mAction + " done for " + flightName);
				FcmEventHistory.addEvent(mContext, mAction + " alert for " + flightName);
				if (mHandler != null)
					mHandler.enableAlert();
			} else {
				Log.d(TAG, mAction + " failed for " + flightName + ", code=" + code);
				FcmEventHistory.addEvent(mContext, mAction + " alert failed for " + flightName + ", code=" + code);
				FcmUtil.setRegistrationError(mContext,
						mAction.equals("register") ? "ERROR_ENABLE_ALERT" : "ERROR_DISABLE_ALERT");
			}
		}
	}
}
