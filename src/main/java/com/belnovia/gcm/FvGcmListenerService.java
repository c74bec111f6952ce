/*
 * Turns push messages about flights into user alerts, and keeps the device's push registration in
 * step with the FV server. onMessageReceived and onMessage follow the same path. The flight id is
 * split into fields and its date converted by parseAlertDate. Each matching saved flight is looked
 * up in the local database and refreshed through updateFlightStatus, and then a notification is
 * raised; ids that are null or diagnostic get a generic alert instead. onRegistered chooses
 * between a C2DM-to-GCM conversion, a fresh registration and an id update, and does a one-time
 * alert reprocessing after an upgrade. The instances share the static snaCounter and the static
 * ALERT_DATE_FORMAT, whose use is serialised on the class lock.
 */
package com.belnovia.gcm;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.belnovia.common.AppPreferences;
import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.flightview.FlightQuery;
import com.belnovia.flightview.Util;
import com.belnovia.flightview.UtilFlight;
import com.belnovia.flightview.Widget;
import com.belnovia.fvxml.Flight;
import com.belnovia.fvxml.FlightResults;
import com.google.android.gms.gcm.GcmListenerService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * GCM listener service; the registration callbacks below take a Context argument, while the
 * message overrides use getBaseContext().
 */
public class FvGcmListenerService extends GcmListenerService {
	private static final String             TAG = FvGcmListenerService.class.getSimpleName();
	/**
	 * Bundle keys read from each incoming push payload.
	 */
	public  static final String           KEY_FLTID                  = "fltid";
	public  static final String           KEY_MESSAGE                = "message";
	/**
	 * onRegistered treats the error state as recovered only when snaCounter is above this value,
	 * i.e. at least 8.
	 */
	protected static final int      MIN_ALERT_COUNT     = 7;
	protected static final int      MAX_ALERT_COUNT     = 14;
	/**
	 * A fltid equal to this value takes the diagnostic branch, like a null fltid.
	 */
	public  static final String     DIAG_FLTID          = "FV:9999:99999999:9999:ZZZ:ZZZ";
	/**
	 * Static, so it is shared by every instance in the process; onRegistered resets it to 0 after
	 * recovering.
	 */
	protected static long           snaCounter                 = 0;
	/**
	 * Matches the date and time fields of a fltid joined by a colon, e.g. "20140318:1234";
	 * SimpleDateFormat is not thread-safe, so parseAlertDate locks the class around it.
	 */
	static SimpleDateFormat ALERT_DATE_FORMAT  = new SimpleDateFormat("yyyyMMdd:HHmm");

	// -------------------------------------------------------------------------------------------
	//  * Method called on device registered
	protected void onRegistered(Context context, String registrationId) {
		// Read before any new id is stored, so the value can be compared at the id-change check
		// and passed to FNASRegistrar.register.
		String oldRegistrationId = GCMUtil.getRegistrationId(context);
		Log.d(TAG, "onRegistered() - oldId=" + oldRegistrationId + ", newId=" + registrationId);
		String c2dmRegistrationId = GCMUtil.getC2DMRegistrationId(context);
		Log.d(TAG, "onRegistered() - c2dmId=" + c2dmRegistrationId);
		// Three cases: a legacy C2DM id only is converted, no id at all gets a fresh registration,
		// and an existing GCM id is just compared with the new one.
		if (!GCMUtil.hasGCMId(context)) {
			if (GCMUtil.hasC2DMId(context)) {
				Log.d(TAG, "GCM.id=no, C2DM.id=yes, convert to GCM");
				GCMUtil.setRegistrationId(context, registrationId);
				Log.d(TAG, "re-register with FV (done in background)");
				GCMEventHistory.addEvent(context, "request made to convert to GCM id with FV server");
				FNASRegistrar.convertToGCM(context, c2dmRegistrationId, registrationId);
				// The push-disabled setting is carried over before the C2DM preferences are
				// cleared.
				GCMUtil.copyPushDisabledPreference(context);
				GCMUtil.clearC2DMPreferences(context);
			}
			else {
				Log.d(TAG, "GCM.id=no, C2DM.id=no, register with FV server");
				GCMUtil.setRegistrationId(context, registrationId);
				GCMEventHistory.addEvent(context, "registration request to FV server");
				FNASRegistrar.register(context, oldRegistrationId);
			}
			// The upgrade step runs only while the upgrade-complete flag is unset; here the flag
			// is set only in the branch that needs no alert processing.
			if (!GCMUtil.getPushUpgradeComplete(context)) {
				boolean processAlerts = false;
				// A push toggle takes precedence over the version check, and the flag is reset so
				// that a later registration does not trigger it again.
				if (GCMUtil.getPushToggled(context)) {
					Log.d(TAG, "Push was toggled off and now is back on, reset alerts with server");
					processAlerts = true;
					GCMUtil.setPushToggled(context, false);
				}
				else {
					String previousVersion = AppPreferences.getPreviousAppVersion(context);
					// A plain String comparison: "1.5.2" vs "2.0.0" compares '1' with '2' and is
					// negative, so alerts are processed; a null previous version skips processing.
					if ((previousVersion != null) && (previousVersion.compareTo("2.0.0") < 0)) {
						Log.d(TAG, "Upgrading from a non-push version, registering saved flights, previousAppVersion=" + previousVersion);
						GCMEventHistory.addEvent(context, "Upgrading from a non-push version, registering saved flights, previousAppVersion=" + previousVersion);
						processAlerts = true;
					}
				}
				if (processAlerts) {
					// Alert cleanup runs on its own thread so the registration callback returns
					// without waiting on it.
					new Thread(new CleanupAlertsRunner(context)).start();
				}
				else {
					String previousVersion = AppPreferences.getPreviousAppVersion(context);
					Log.d(TAG, "New registration or upgrade from a push version, no further action, previousAppVersion=" + previousVersion);
					GCMEventHistory.addEvent(context, "Upgrading from a push version, no further action, previousAppVersion=" + previousVersion);
					// since we did not need to process alerts, we can consider the upgrade complete
					GCMUtil.setPushUpgradeComplete(context, true);
				}
			}
		}
		else {
			// An unchanged id needs no server call; a changed id is stored and re-registered, with
			// the old id sent along.
			if (oldRegistrationId.equals(registrationId)) {
				Log.d(TAG, "old and new id match, no action taken");
			}
			else {
				GCMUtil.setRegistrationId(context, registrationId);
				GCMEventHistory.addEvent(context, "gcm id changed, request made to update on FV server");
				FNASRegistrar.register(context, oldRegistrationId);
			}
		}
		// Recovery requires a non-empty id and snaCounter above MIN_ALERT_COUNT (e.g. 8 passes, 7
		// does not). The stored error is then cleared, a recovery message is posted and the
		// counter is zeroed.
		if (registrationId != null && !registrationId.equals("") && snaCounter > MIN_ALERT_COUNT) {
			// we were erring, but have successfully recovered
			GCMUtil.clearRegistrationError(context);
			GCMUtil.generateAlertsRecoveryMessage(context);
			snaCounter = 0;
		}
	}

	// -------------------------------------------------------------------------------------------
	protected void onUnregistered(Context context, String registrationId) {
		Log.d(TAG, "onUnregistered() - clearing all GCM preferences");
		// Local preferences are cleared first; the server is contacted only when a non-empty id
		// was supplied.
		GCMUtil.clearGCMPreferences(context);
		if ((registrationId != null) && !registrationId.equals("")) {
			FNASRegistrar.unregister(context, registrationId);
			GCMEventHistory.addEvent(context, "request made to unregister app from FlightView server");
		}
	}

	// -------------------------------------------------------------------------------------------
	/**
	 * Method called on an unrecoverable registration error
	 * */
	protected void onError(Context context, String errorId) {
		Log.d(TAG, "GCM Registration Error: " + errorId);
		GCMEventHistory.addEvent(context, "Unrecoverable GCM error: " + errorId);
		// Records the error and drops the stored id, then tells the user that alerts are failing.
		GCMUtil.setRegistrationError(context, errorId);
		GCMUtil.clearRegistrationId(context);
		GCMUtil.generateAlertsError(context);
	}

	// Receive method for downstream messages from the GCM server
	@Override
	public void onMessageReceived(String sender, Bundle data) {
		Log.d(TAG, "onMessageReceived(): sender = " + sender + ", data = " + data);
		// The same base context is used for the event history, the database helpers and the alert.
		Context context = this.getBaseContext();
		GCMEventHistory.addEvent(context, "onMessageReceived() - received message from GCM server");
		String fltid = data.getString(FvGcmListenerService.KEY_FLTID);
		String message = data.getString(FvGcmListenerService.KEY_MESSAGE);
		Log.d(TAG, "onMessageReceived() - fltid=" + fltid);
		GCMEventHistory.addEvent(context, "onMessageReceived() - fltid=" + fltid);
		Log.d(TAG, "onMessageReceived() - message=" + message);
		GCMEventHistory.addEvent(context, "onMessageReceived() - message=" + message);
		// Only a real flight id reaches the database path; null or DIAG_FLTID gives a "Diagnostic"
		// alert with row id -1 and no bundle.
		if (fltid != null && !fltid.equals(FvGcmListenerService.DIAG_FLTID)) {
			// fltid format: AA:1234:20140318:1234:YOW:PHV
			String[] splits = fltid.split(":");
			String airline = splits[0];
			String number = splits[1];
			String departDate = splits[2] + ":" + splits[3];
			String from = splits[4];
			String to = splits[5];
			// Null if the date fails to parse; the null is still passed to fetchFlight.
			String schedDepart = parseAlertDate(departDate);
			Cursor cursor = null;
			FlightViewDbHelper dbHelper = new FlightViewDbHelper(context);
			long rowId = -1;
			UtilFlight flight = null;
			try {
				dbHelper.open();
				cursor = dbHelper.fetchFlight(from, airline, number, schedDepart);
				if (cursor != null && cursor.getCount() > 0) {
					// Each matching row is refreshed over the network and overwrites rowId and
					// flight, so the alert uses the last row.
					for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
						// there should only be one, but just in case, we'll use the last one
						int rowIdIndex = cursor.getColumnIndexOrThrow("_id");
						rowId = cursor.getLong(rowIdIndex);
						String acid = airline + number;
						updateFlightStatus(context, rowId, acid);
						flight = new UtilFlight(cursor);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "exception looking up flight", e);
				Log.e(TAG, "from=" + from + ",airline=" + airline + ",number=" + number + ",schedDepart=" + schedDepart);
				GCMEventHistory.addEvent(context, "exception retrieving flight from database: " + e.getMessage());
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (dbHelper != null) {
					dbHelper.close();
				}
			}
			// The alert needs a matched row; the flight's fields go into a fresh bundle and the
			// last argument is true, unlike the diagnostic call.
			if (flight != null && rowId != -1) {
				Log.d(TAG, "generating alert for: " + airline + number);
				String summary = airline + number + " " + from + " to " + to;
				Bundle bundle = flight.populateBundle(new Bundle());
				Util.generateAlert(context, rowId, summary, message, bundle, true);
				GCMEventHistory.addEvent(context, "onMessageReceived() - alert generated");
			} else {
				Log.d(TAG, "error retrieving data to generate alert");
			}
		} else {
			// this is a diagnostic message from FNAS server, send a dummy message to the phone
			Log.d(TAG, "onMessageReceived() - fltid is null or diagnostic, generating generic alert");
			GCMEventHistory.addEvent(context, "received alert for " + fltid + ", msg=" + message);
			String summary = "Diagnostic";
			Util.generateAlert(context, -1, summary, message, null, false);
		}
		Log.d(TAG, "About to update widget");
		// Runs after both branches and opens a new helper, because the lookup helper was closed in
		// the finally block; it sits outside any try.
		FlightViewDbHelper dbHelper = new FlightViewDbHelper(context);
		dbHelper.open();
		Widget.updateWidgetsAllFlights(context, dbHelper);
		dbHelper.close();
	}

	// Receive method stub for completed sent state of device messages to FNAS server
	@Override
	public void onMessageSent(String msgId) {
		// This literal equals TAG, since getSimpleName returns the same class name.
		Log.d("FvGcmListenerService", "onMessageSent(): msgId = " + msgId);
		super.onMessageSent(msgId);
	}

	// Receive method stub for error send state of device messages to FNAS server
	@Override
	public void onSendError(String msgId, String error) {
		Log.d("FvGcmListenerService", "onSendError(): msgId = " + msgId + ", error = " + error);
		super.onSendError(msgId, error);
	}

	/**
	 * Method called on Receiving a new message
	 * */
	protected void onMessage(Context context, Intent intent) {
		Log.d(TAG, "onMessage() - received message from GCM server");
		GCMEventHistory.addEvent(context, "onMessage() - received message from GCM server");
		Bundle extras = intent.getExtras();
		if (extras != null) {
			String fltid = extras.getString(FvGcmListenerService.KEY_FLTID);
			String message = extras.getString(FvGcmListenerService.KEY_MESSAGE);
			Log.d(TAG, "onMessage() - fltid=" + fltid);
			GCMEventHistory.addEvent(context, "onMessage() - fltid=" + fltid);
			Log.d(TAG, "onMessage() - message=" + message);
			GCMEventHistory.addEvent(context, "onMessage() - message=" + message);
			if (fltid != null && !fltid.equals(FvGcmListenerService.DIAG_FLTID)) {
				// fltid format: AA:1234:20140318:1234:YOW:PHV
				String[] splits = fltid.split(":");
				String airline = splits[0];
				String number = splits[1];
				String departDate = splits[2] + ":" + splits[3];
				String from = splits[4];
				String to = splits[5];
				String schedDepart = parseAlertDate(departDate);
				Cursor cursor = null;
				FlightViewDbHelper dbHelper = new FlightViewDbHelper(context);
				long rowId = -1;
				UtilFlight flight = null;
				try {
					dbHelper.open();
					cursor = dbHelper.fetchFlight(from, airline, number, schedDepart);
					if (cursor != null && cursor.getCount() > 0) {
						for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
							// there should only be one, but just in case, we'll use the last one
							int rowIdIndex = cursor.getColumnIndexOrThrow("_id");
							rowId = cursor.getLong(rowIdIndex);
							String acid = airline + number;
							updateFlightStatus(context, rowId, acid);
							flight = new UtilFlight(cursor);
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "exception looking up flight", e);
					Log.e(TAG, "from=" + from + ",airline=" + airline + ",number=" + number + ",schedDepart=" + schedDepart);
					GCMEventHistory.addEvent(context, "exception retrieving flight from database: " + e.getMessage());
				} finally {
					if (cursor != null) {
						cursor.close();
					}
					if (dbHelper != null) {
						dbHelper.close();
					}
				}
				if (flight != null && rowId != -1) {
					Log.d(TAG, "generating alert for: " + airline + number);
					String summary = airline + number + " " + from + " to " + to;
					Bundle bundle = flight.populateBundle(new Bundle());
					Util.generateAlert(context, rowId, summary, message, bundle, true);
					GCMEventHistory.addEvent(context, "onMessage() - alert generated");
				} else {
					Log.d(TAG, "error retrieving data to generate alert");
				}
			} else {
				// this is a diagnostic message from FNAS server, send a dummy message to the phone
				Log.d(TAG, "onMessage() - fltid is null or diagnostic, generating generic alert");
				GCMEventHistory.addEvent(context, "received alert for " + fltid + ", msg=" + message);
				String summary = "Diagnostic";
				Util.generateAlert(context, -1, summary, message, null, false);
			}
		} else {
			Log.d(TAG, "onMessage() - no extras passed, cannot generate alert");
			GCMEventHistory.addEvent(context, "extras package from server is empty, unable to generate alert");
		}
		Log.d(TAG, "onMessage() - end");
	}

	/**
	 * Re-runs the flight's saved query for the given row. The result is true only when the query
	 * reports success and returns non-null results; zero flights found still counts as success,
	 * and a missing query predicate (row deleted) gives false.
	 */
	protected boolean updateFlightStatus(Context context, long queryRowId, String queryAcid) {
		Log.d(TAG, "updateFlightStatus() - begin");
		boolean success = false;
		FlightViewDbHelper dbHelper = new FlightViewDbHelper(context);
		dbHelper.open();
		// Both fields are read before close() so that the database is not held open during the
		// network query.
		String queryPredicate = dbHelper.fetchFlightField(queryRowId, "query");
		String schedDepart = dbHelper.fetchFlightField(queryRowId, "scheddepart");
		dbHelper.close();
		if (queryPredicate != null) {
			String queryString = Util.getQuery(context, queryPredicate);
			FlightQuery query = new FlightQuery(context, queryString, null, schedDepart, true);
			try {
				// Success is read from the query object straight after construction; any exception
				// from that point on forces false.
				success = query.getSuccess();
				if (success) {
					FlightResults flights = query.getResults();
					if (flights == null) {
						success = false;
					}
					else {
						int numFlights = flights.getNumFlights();
						if (numFlights > 0) {
							Log.d(TAG, "flight " + queryAcid + " updated");
						}
						else {
							Log.d(TAG, "flight " + queryAcid + " not found, no updates");
						}
					}
				} else {
					Log.d(TAG, "flight query failed");
				}
			} catch (Exception e) {
				success = false;
				e.printStackTrace();
			}
		} else {
			Log.d(TAG, "flight was deleted while updating, no query string found in db");
		}
		Log.d(TAG, "updateFlightStatus() - end: " + success);
		return success;
	}

	/**
	 * Converts a "yyyyMMdd:HHmm" alert date, e.g. "20140318:1234" for 18 March 2014 at 12:34, into
	 * Flight.SCHEDFORMAT so it can match the stored scheddepart; it returns null on a
	 * ParseException.
	 */
	protected String parseAlertDate(String alertDate) {
		String result = null;
		try {
			// Both formatters are shared statics, so parse and format run together under the class
			// lock.
			synchronized (FvGcmListenerService.class) {
				Date d = ALERT_DATE_FORMAT.parse(alertDate);
				result = Flight.SCHEDFORMAT.format(d);
			}
		} catch (ParseException e) {
			Log.e(TAG, "error parsing date from alert: " + alertDate, e);
		}
		return result;
	}

	/**
	 * Method called on receiving a recoverable error
	 * */
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.d(TAG, "Received recoverable error: " + errorId);
		// log message
		GCMEventHistory.addEvent(context, "Received recoverable error: " + errorId);
		return true;
	}
}
