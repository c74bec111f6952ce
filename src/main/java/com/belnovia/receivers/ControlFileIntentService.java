package com.belnovia.receivers;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.util.Log;

import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.flightview.UpdateClientControl;
import com.belnovia.fvxml.Flight;

import java.text.ParseException;
import java.util.Date;

/**
 * Receiver for the control file alarms
 * 
 */
public class ControlFileIntentService extends IntentService {

	protected static final String TAG = ControlFileIntentService.class.getSimpleName();

	/*-------- PROTECTED --------------------------------------------------*/
	/**
	 * String used as a key to the power manager to access the partial
	 * wake lock, which keeps the CPU running.
	 */
	protected static final String WAKELOCK_KEY = "CONTROLFILE_WAKELOCK";
	/**
	 * String used as a key for the wifi lock, which keeps the
	 * wifi radio awake.
	 */
	protected static final String WIFILOCK_KEY = "CONTROLFILE_WIFILOCK";
	/**
	 * static instance of the wake lock so that we can check if it's
	 * already been created and avoid overwriting previous values.
	 */
	protected static PowerManager.WakeLock mWakeLock = null;
	/**
	 * static instance of the wifilock so that we can check if it's
	 * already been created and avoid overwriting previous values.
	 */
	protected static WifiManager.WifiLock mWifiLock = null;

	/*-------- PUBLIC -----------------------------------------------------*/
	/**
	 * The time interval for control file checks, in ms.
	 */
	public static final int CONTROL_FILE_CHECK_INTERVAL = 24*60*60*1000; // 24 hours
	/* If we run into an error checking the control file, try again after
	 * 5 minutes */
	public static final int ERROR_CHECK_INTERVAL = 300000; // 5 minutes

	/**
	 * String to be used when setting the action or intent for launching
	 * this service.
	 */
	public static final String INTENT_CONTROL_UPDATE = "com.belnovia.controlfile.UPDATE";

	/**
	 * The constructor passes our TAG as the worker thread name.
	 */
	public ControlFileIntentService(){

		// The name only labels the worker thread that runs onHandleIntent.
		super(TAG);
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		Log.d(TAG, "onStart() - begin");

		super.onStart(intent, startId);

		Log.d(TAG, "onStart() - end");
	}
	
	/**
	 * this method is invoked on the internal service worker thread
	 * when a request is sent using an intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		Log.d(TAG, "onHandleIntent() - begin");

		// Critical section:
		try {
			// Get context
			Context context = getApplicationContext();

			Log.d(TAG, "Performing control file update");

			// Runs synchronously on the worker thread. Per the logs, RESULT_SUCCESS means updated,
			// RESULT_ERROR a network error, RESULT_ALREADY already in progress and RESULT_GIVEUP too
			// many errors.
			UpdateClientControl update = new UpdateClientControl(context, null);
			int result = update.getResult();

			// Initialize our next wake up time
			Date when = new Date();
			
			// Any other result code falls through and is scheduled like a success.
			if(result == UpdateClientControl.RESULT_SUCCESS){
				Log.d(TAG, "Control file updated");
			}
			else if (result == UpdateClientControl.RESULT_ALREADY) {
				Log.d(TAG, "Control file update already in progress.");
			}
			else if (result == UpdateClientControl.RESULT_GIVEUP) {
				Log.d(TAG, "Too many successive errors, giving up for now.");
			}
			else if (result == UpdateClientControl.RESULT_ERROR){
				//we were unable to connect to the server over the network
				//set the scheduling interval to a shorter time to check for errors
				Log.d(TAG, "Network error attempting to update control file");
				// Only a network error retries soon, 300000 ms (5 minutes) from now.
				when.setTime(when.getTime() + ERROR_CHECK_INTERVAL);
			}

			//unless it was a network error, check again one interval after the last check
			if(result != UpdateClientControl.RESULT_ERROR){
			// Every other result, including unknown codes, schedules 86400000 ms (24 hours) after
			// the last successful check. If that check is older than a day, the time is already
			// past and the alarm fires at once.
			when.setTime(getLastCheckTime(context)+CONTROL_FILE_CHECK_INTERVAL);
			}
			// The same action and request code give an equal PendingIntent each time, so each set
			// replaces the earlier alarm instead of adding another.
			Log.d(TAG, "Scheduling next control file update for: " + when);

			// Schedule the next control file check.
			// Create the pending intent that will start the service through
			// a broadcast receiver
			PendingIntent pending = PendingIntent.getBroadcast(context, 0, 
					new Intent(INTENT_CONTROL_UPDATE).setClass(context, ControlFileBroadcastReceiver.class), PendingIntent.FLAG_IMMUTABLE);
			// Get an instance of the alarm manager from the application context
			// so that we can schedule the next alarm to refresh the control file.
			AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			// Set the alarm to the scheduled time (in ms, since
			// that's what the alarm manager assumes we'll be providing).
			alarmManager.set(AlarmManager.RTC_WAKEUP, when.getTime(), pending);
		} 
		finally {
			// Release the wake and wifi locks
			releaseLocks();
		}
		// The locks are released even if the update or the scheduling throws.
		Log.d(TAG, "onHandleIntent() - end");
	}

	/**
	 * Retrieve the date and time at which the control file
	 * was checked successfully.
	 */
	static public long getLastCheckTime(Context context) {

		// This defaults to now, so a missing row, null column or unparsable value puts the next
		// check a full interval from now.
		long lastCheckTime = (new Date()).getTime();

		// 0. Get instance of Flight View Data Source to access the Control
		//    table
		FlightViewDbHelper dataSrc = new FlightViewDbHelper(context);

		Cursor cursor = null;

		// The cursor and database are closed even if the fetch or the column lookup throws.
		try {
			// Open database for critical work
			dataSrc.open();

			// 1. Go and try to get the last check time
			cursor = dataSrc.fetchControl();

			// Make sure there is something to be accessed
			if ((cursor != null) && (cursor.getCount() > 0)) {
				// Extract the parameter
				String lastCheck = cursor.getString(cursor.getColumnIndexOrThrow("lastcheck"));

				if (lastCheck != null) {
					try {
						// Try to parse the date for which the control file was
						// last checked successfully
						Date checkTime = Flight.DATECOMPAREFORMAT.parse(lastCheck);

						// Store the last check (overwrite the default with the
						// parameter of the last check
						lastCheckTime = checkTime.getTime();
					}
					catch (ParseException pe) {
						// On a parse failure the default of now is kept.
						pe.printStackTrace();
					}
				}
			}
		} 
		finally {
			// Close cursor
			if (cursor != null) {
				cursor.close();
			}

			// Close SQLite data source
			dataSrc.close();
		}

		return lastCheckTime;

	}

	/*-------- PACKAGE LOCAL ------------------------------------------------*/
	/**
	 * Acquires the wake and wifi locks and starts the service.
	 * @param context the application context
	 * @param intent broadcast intent
	 */
	static void runIntentInService(Context context, Intent intent)
	{
		// Locks are taken before startService because the device may sleep once the receiver
		// returns.
		acquireLocks(context);
		intent.setClassName(context, ControlFileIntentService.class.getName());
		context.startService(intent);
	}

	/*-------- PROTECTED ------------------------------------------------*/
	/**
	 * Acquires the wake and wifi locks, creating them on first use.
	 * @param context the application context
	 */
	protected static void acquireLocks(Context context)
	{
		//get a partial lock so processing doesn't get interrupted
		if(mWakeLock == null){
			// The static fields let locks taken in runIntentInService, on the receiver side, be
			// released by the service's onHandleIntent. Each lock object is created once and
			// reused until releaseLocks clears it.
			PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
			//turn off reference count.  We manage the lock acquire/release
			mWakeLock.setReferenceCounted(false);
			Log.d(TAG, "acquireLocks() - Partial wake lock acquired");
		}
		mWakeLock.acquire();

		//get a wifi lock so the wifi radio stays awake
		if(mWifiLock == null){

			WifiManager wifim = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

			mWifiLock = wifim.createWifiLock(WIFILOCK_KEY);
			//turn off reference count.  We manage the lock acquire/release
			mWifiLock.setReferenceCounted(false);
			Log.d(TAG, "acquireLocks() - WifiLock acquired");
		}
		// With reference counting off, repeated acquires hold one lock that a single release ends.
		mWifiLock.acquire();  
	}

	/**
	 * Release any outstanding wake or wifi locks.
	 */
	protected static void releaseLocks()
	{
		//release the wake lock
		if(mWakeLock != null){
			// Clearing the fields makes the next acquireLocks create new lock objects.
			mWakeLock.release();
			mWakeLock = null;
			Log.d(TAG, "releaseLocks() - wakeLock released");
		}

		//release wifi lock
		if(mWifiLock != null){
			mWifiLock.release();
			mWifiLock =  null;
			Log.d(TAG, "releaseLocks() - wifiLock released");
		}
	}
}
