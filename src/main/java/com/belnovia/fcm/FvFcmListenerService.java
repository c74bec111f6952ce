/*
 * Handles Firebase Cloud Messaging callbacks for flight alerts. A new registration token is saved
 * to preferences. Each incoming data message is logged to FcmEventHistory and then takes one of
 * two paths. A missing or diagnostic flight id gives a non-clickable diagnostic alert. A real
 * flight id is matched against stored flights, each match is refreshed through updateFlightStatus,
 * and a clickable alert is raised carrying the matched flight's bundle. Both paths end by
 * refreshing the all-flights widget from the database, and parseAlertDate turns the id's date and
 * time fields into the schedule format the lookup uses.
 */
package com.belnovia.fcm;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.flightview.FlightQuery;
import com.belnovia.flightview.Util;
import com.belnovia.flightview.UtilFlight;
import com.belnovia.flightview.Widget;
import com.belnovia.fvxml.Flight;
import com.belnovia.fvxml.FlightResults;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class FvFcmListenerService extends FirebaseMessagingService {

	private static final String TAG = FvFcmListenerService.class.getSimpleName();

	public static final String KEY_FLTID = "fltid";
	public static final String KEY_MESSAGE = "message";
	public static final String DIAG_FLTID = "FV:9999:99999999:9999:ZZZ:ZZZ";  // fltid for diagnostic push
	
	protected static final int MIN_ALERT_COUNT = 7;
	protected static final int MAX_ALERT_COUNT = 14;

	protected static long snaCounter = 0L;
	
	
	@Override
	public void onNewToken(String s) {
		// Each token refresh overwrites the stored registration id before the superclass sees it.
		FcmUtil.setRegistrationId(this.getApplicationContext(), s);  //save in preferences
		super.onNewToken(s);
	}

	
	@Override
	public void onMessageReceived(RemoteMessage msg) {

		String from = msg.getFrom();
		Map<String, String> data = msg.getData();

		Log.d(TAG, "onMessageReceived(): sender = " + from + ", data = " + data);

		Context context = getBaseContext();
		FcmEventHistory.addEvent(context,"onMessageReceived() - received message from FCM server");

		// Either key may be absent from the payload, leaving its value null; a null fltid takes
		// the diagnostic path below.
		String fltid = data.get(KEY_FLTID);
		String alertMsg = data.get(KEY_MESSAGE);

		Log.d(TAG, "onMessageReceived() - " + KEY_FLTID + "=" + fltid);
		FcmEventHistory.addEvent(context,"onMessageReceived() - " + KEY_FLTID + "=" + fltid);
		Log.d(TAG, "onMessageReceived() - " + KEY_MESSAGE + "=" + alertMsg);
		FcmEventHistory.addEvent(context,"onMessageReceived() - " + KEY_MESSAGE + "=" + alertMsg);

		// These stay null and -1 unless a matching database row is found; -1 is also the id passed
		// for diagnostic alerts.
		UtilFlight flightData = null;
		long flightId = -1L;

		//diagnostic push
		if (fltid == null || fltid.equals(DIAG_FLTID)) {
			Log.d(TAG, "onMessageReceived() - fltid is null or diagnostic, generating generic alert");
			FcmEventHistory.addEvent(context,"received alert for " + fltid + ", msg=" + alertMsg);
			Util.generateAlert(context, -1L, "Diagnostic", alertMsg, null, false);  //clickable = false
        
        } else {
        
			// A flight id is expected to hold at least six colon-separated fields, in order:
			// airline, number, date, time, origin airport and destination airport.
			String[] parts = fltid.split(":");
			String airline = parts[0];
			String number = parts[1];
			String date = parts[2];
			String time = parts[3];
			String from_airport = parts[4];
			String to_airport = parts[5];

			// Date and time are rejoined with a colon to match ALERT_DATE_FORMAT (yyyyMMdd:HHmm);
			// if parsing fails, schedDepart is null.
			String schedDate = date + ":" + time;
			String schedDepart = parseAlertDate(schedDate);

			//try to get flight from database
			FlightViewDbHelper dbHelper = new FlightViewDbHelper(context);
			Cursor flights = null;
			try {
				dbHelper.open();
				flights = dbHelper.fetchFlight(from_airport, airline, number, schedDepart);

				// When several rows match, every one is refreshed, but flightId and flightData end
				// up holding the last row read.
				if (flights != null && flights.getCount() > 0) {
					flights.moveToFirst();
					while (flights.isAfterLast() == false) {
						flightId = flights.getLong(flights.getColumnIndexOrThrow("_id"));

						//do a record fetch for this particular flight to do an update
						updateFlightStatus(context, flightId, airline + number);

						flightData = new UtilFlight(flights);
						flights.moveToNext();
					}
				}
			} catch (Exception ex) {
				Log.e(TAG, "exception looking up flight", ex);
				Log.e(TAG, "from=" + from_airport + ",airline=" + airline + ",number=" + number + ",schedDepart=" + schedDepart);
				FcmEventHistory.addEvent(context, "exception retrieving flight from database: " + ex.getMessage());
			} finally {
				if (flights != null) {
					flights.close();
				}
				dbHelper.close();
			}

			//generate an alert for this flight
			Log.d(TAG, "generating alert for: " + airline + number);
			Bundle b = null;
			// Without a matching row, the alert is raised with a null bundle and flightId -1.
			if (flightData != null) {
				b = flightData.populateBundle(new Bundle());
			}
			Util.generateAlert(context, flightId,
					       airline + number + " " +
					       from_airport + " to " + to_airport,
					       alertMsg, b, true);  //clickable = true
			FcmEventHistory.addEvent(context,"onMessageReceived() - alert generated");
		}

		//update our 'all flights' widget
		Log.d(TAG, "About to update widget");
		// Runs after both diagnostic and flight alerts, opening its own helper because the lookup
		// helper is already closed.
		FlightViewDbHelper dbHelper = new FlightViewDbHelper(context);
		dbHelper.open();
		Widget.updateWidgetsAllFlights(context, dbHelper);
		dbHelper.close();
	}

	
	@Override
	public void onMessageSent(String s) {
		Log.d("FvFcmListenerService", "onMessageSent(): msgId = " + s);
		super.onMessageSent(s);
	}
	

	@Override
	public void onSendError(String s, Exception e) {
		Log.d("FvFcmListenerService", "onSendError(): s = " + s  + ", e = " + e.toString());
		super.onSendError(s, e);
	}
	
	
	/**
	 * do a flight query helper
	 */
	protected boolean updateFlightStatus(Context ctx, long rowId, String flightName) {
		// Reads the saved query text and scheduled departure for rowId, closing the database
		// before running a FlightQuery built from them. Returns true when the query succeeds with
		// non-null results, even if zero flights come back. Returns false when the row has no
		// query text, the query fails, the results are null, or an exception is thrown.
		Log.d(TAG, "updateFlightStatus() - begin");

		FlightViewDbHelper dbHelper = new FlightViewDbHelper(ctx);
		String flightQueryString = null;
		String scheddepart = "";
		dbHelper.open();
		flightQueryString = dbHelper.fetchFlightField(rowId, "query");
		scheddepart = dbHelper.fetchFlightField(rowId, "scheddepart");
		dbHelper.close();

		boolean retVal = true;
		if (flightQueryString != null) {
			FlightQuery flightQuery = new FlightQuery(ctx, Util.getQuery(ctx, flightQueryString), null, scheddepart, true);
			try {
				if (flightQuery.getSuccess()) {
					FlightResults flightResults = flightQuery.getResults();
					if (flightResults == null) {
						retVal = false;
					} else {
						if (flightResults.getNumFlights() > 0) {
							Log.d(TAG, "flight " + flightName + " updated");
						} else {
							Log.d(TAG, "flight " + flightName + " not found, no updates");
						}
						retVal = true;
					}
				} else {
					Log.d(TAG, "flight query failed");
					retVal = false;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				retVal = false;
			}
		} else {
			Log.d(TAG, "flight was deleted while updating, no query string found in db");
			retVal = false;
		}
		Log.d(TAG, "updateFlightStatus() - end: " + retVal);
		return retVal;
	}
	

	/**
	 * A single static instance is shared by all calls; it matches the date:time pair rebuilt from
	 * the flight id.
	 */
	static SimpleDateFormat ALERT_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd:HHmm");

	/**
	 * Reformats an alert date string into Flight.SCHEDFORMAT; it returns null and logs the error
	 * when the string does not match ALERT_DATE_FORMAT.
	 */
	protected String parseAlertDate(String dateString) {
		String retVal = null;
		try {
			Date date = ALERT_DATE_FORMAT.parse(dateString);
			retVal = Flight.SCHEDFORMAT.format(date);
		} catch (ParseException pex) {
			Log.e(TAG, "error parsing date from alert: " + dateString, pex);
		}
		return retVal;
	}

}
