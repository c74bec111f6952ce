/*
 * Refreshes the stored status of one saved flight in the background, then finds the tracked flight
 * that is due soonest for another refresh and sets a wakeup alarm for it. Callers start work
 * through runIntentInService, which takes a partial wake lock and a Wi-Fi lock kept in static
 * fields before starting the service. onHandleIntent reads the row id and flight id extras, runs
 * updateFlightStatus against the database and a FlightQuery, and stamps the row's update time on
 * failure. It then calls setAlarmForNextUpdate and releases the locks in a finally block.
 * setAlarmForNextUpdate returns at once when Util.isFcmCapable is true; otherwise it turns each
 * active row's status, last update and UTC times into a refresh time and schedules a broadcast for
 * the earliest one.
 */
package com.belnovia.receivers;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.util.Log;

import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.flightview.FlightQuery;
import com.belnovia.flightview.Util;
import com.belnovia.fvxml.Flight;
import com.belnovia.fvxml.FlightResults;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * IntentService delivers each intent to onHandleIntent on one worker thread, one intent at a time,
 * so updates and rescheduling never run concurrently with each other.
 */
public class FlightStatusIntentService extends IntentService {

	protected static final String TAG = FlightStatusIntentService.class.getSimpleName();
	/**
	 * Action of the broadcast built by setAlarmForNextUpdate; the broadcast is sent to
	 * FlightStatusBroadcastReceiver when the alarm fires.
	 */
	public static final String INTENT_STATUS_UPDATE = "com.belnovia.flightstatus.UPDATE";
	/**
	 * Key for the database row id of the flight to refresh, written into the alarm intent and read
	 * back in onHandleIntent.
	 */
	public static final String EXTRA_ROWID = "extra.rowid";
	public static final String EXTRA_ACID = "extra.acid";
	public static final String ATTEMPTPREFS_NAME="flightview_attempts.prefs";
	public static final int SUCCESS=1;
	public static final int ERROR=-1;

	protected static final String WAKELOCK_KEY = "FLIGHTSTATUS_WAKELOCK";
	/**
	 * Static so the lock taken by the caller in runIntentInService is the same one the worker
	 * thread releases; every access goes through the synchronized static methods below.
	 */
	protected static PowerManager.WakeLock mWakeLock;

	protected static final String WIFILOCK_KEY = "FLIGHTSTATUS_WIFILOCK";
	protected static WifiManager.WifiLock mWifiLock;

	public FlightStatusIntentService() {
		super(TAG);
	}

    /**
     * Locks are taken before startService so the device stays awake and on Wi-Fi until the worker
     * thread reaches onHandleIntent; setClassName makes the intent explicit to this service
     * whatever action it carries.
     */
    static void runIntentInService(Context context, Intent intent) {
        acquireLocks(context);
        intent.setClassName(context, FlightStatusIntentService.class.getName());
        context.startService(intent);
    }

    @Override
    public void  onStart(Intent intent, int startId) {
    	Log.d(TAG, "onStart() - begin");
    	super.onStart(intent, startId);
    	Log.d(TAG, "onStart() - end");
    }

    /**
     * Lock objects are created lazily and reused until releaseLocks clears them. The wake lock is
     * made non-reference-counted before acquiring, so several acquire calls still end with a
     * single release freeing it.
     */
    protected static synchronized void acquireLocks(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (null == mWakeLock) {
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
            mWakeLock.setReferenceCounted(false);
        }
        mWakeLock.acquire();
    	Log.d(TAG, "acquireLocks() - Partial wake lock acquired");

        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (null == mWifiLock) {
            mWifiLock = wm.createWifiLock(WIFILOCK_KEY);
        }
    	mWifiLock.acquire();
        mWifiLock.setReferenceCounted(false);
    	Log.d(TAG, "acquireLocks() - WifiLock acquired");
    }

    /**
     * Both fields are nulled so the next acquireLocks builds fresh locks. The null checks matter
     * because the release can run twice per intent: setAlarmForNextUpdate releases before
     * scheduling, then the finally block in onHandleIntent calls this again and finds nothing to
     * release.
     */
    protected static synchronized void releaseLocks() {
        if (null != mWifiLock) {
            mWifiLock.release();
            mWifiLock = null;
        	Log.d(TAG, "releaseLocks() - Wifi lock released");
        }

        if (null != mWakeLock) {
            mWakeLock.release();
            mWakeLock = null;
        	Log.d(TAG, "releaseLocks() - Partial wake lock released");
        }
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.d(TAG, "onHandleIntent() - begin");
		Context context = getApplicationContext();

        // Network is checked before the status query is sent.
        Util.checkNetworkAndReconnect(context);

		try {
			String flightNumber = "";
			boolean success = true;
			
			// Without extras no flight is refreshed, but the code still goes on to reschedule.
			// With extras present but a key absent, Bundle.getLong gives 0 and getString gives
			// null.
			if(intent.getExtras() != null){
				long rowid = intent.getExtras().getLong(EXTRA_ROWID);
				flightNumber = intent.getExtras().getString(EXTRA_ACID);
				success = updateFlightStatus(context, rowid, flightNumber);
				
				// The update time is set to now so the scheduler measures the next attempt from
				// this failure instead of the stale time; for example, a Departed flight is
				// retried 10 minutes from now rather than at once.
				if(!success){
					Log.d(TAG, flightNumber + " update failed - setting last update time to now to skip until next update");
					FlightViewDbHelper mDbHelper = new FlightViewDbHelper(context);
					mDbHelper = new FlightViewDbHelper(context);
					mDbHelper.open();
					ContentValues updateValues = new ContentValues();
					updateValues.put("_id", rowid);
					// Written in the same DATECOMPAREFORMAT that setAlarmForNextUpdate parses from
					// the "updated" column.
					updateValues.put("updated", Flight.DATECOMPAREFORMAT.format(new Date()));
					try {
						// A failed write is only printed, so rescheduling below still happens.
						mDbHelper.updateFlight(updateValues, null);
					} catch (Exception e) {
						e.printStackTrace();
					}
					mDbHelper.close(); 
				} else{
					Log.d(TAG, flightNumber + " update succeeded");
				}
			} else {
				Log.d(TAG, "intent extras are null, no clue what flights to update");
			}

			// Runs after both success and failure, so a chain of alarms continues as long as some
			// flight still yields a refresh time.
			setAlarmForNextUpdate(context);
		} catch (Throwable e) {
			Log.d(TAG, "onHandleIntent()", e);
		} finally {
			releaseLocks();
		}

		Log.d(TAG, "onHandleIntent() - end");
	}
	
	/**
	 * Returns true only when the query reports success and returns at least one flight. Query text
	 * and departure fields are read first and the database is closed before the query runs.
	 */
	protected boolean updateFlightStatus(Context context, long rowid, String acid) {
		Log.d(TAG, "updateFlightStatus() - begin");

		FlightViewDbHelper mDbHelper = new FlightViewDbHelper(context);
		mDbHelper.open();
		String departCompare = mDbHelper.fetchFlightField(rowid, "departcompare");
		Log.d(TAG, "departCompare yes = "+departCompare);
		String query = mDbHelper.fetchFlightField(rowid, "query");
		String schedDepart = mDbHelper.fetchFlightField(rowid, "scheddepart");
		mDbHelper.close();

        boolean success = false;
        // A null query string means the row no longer exists, so the result stays false.
        if(query != null) {
            // Success and results are both read back from this FlightQuery object below.
            FlightQuery flightQuery = new FlightQuery(context, Util.getQuery(context, query), null, schedDepart, true);
                try {
                    success = flightQuery.getSuccess();
                    if (success) {
                        FlightResults flightResults = flightQuery.getResults();
                        if (null == flightResults) {
                            success = false;
                        } else if (flightResults.getNumFlights() > 0) {
                            Log.d(TAG, "flight " + acid + " updated");
                        } else {
                            Log.d(TAG, "flight " + acid + " not found, no updates");
                            success = false;

                            mDbHelper = new FlightViewDbHelper(context);
                            mDbHelper.open();

                            // get full departure date
                            String fullSchedDepart = mDbHelper.fetchFlightField(rowid, "scheddepartfull");

                            try {
                                // add 48 hours to the scheduled departure; if that is still
                                // before the current time, mark the flight as past
                                Date departDate = Flight.SCHEDFORMAT_FULL.parse(fullSchedDepart);
                                // 172800000 ms is 48 hours. Example: scheduled 10:00 Monday,
                                // checked 11:00 Wednesday; 10:00 Wednesday is before now, so the
                                // row is marked past.
                                departDate.setTime(departDate.getTime() + 172800000L);
                                if (departDate.compareTo(new Date()) < 0)
                                    mDbHelper.markFlightAsPast(rowid);
                            } catch (Exception pe) {
                                pe.printStackTrace();
                            }

                            mDbHelper.close();
                        }
                    } else {
                        Log.d(TAG, "flight query failed");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    success = false;
                }
        } else
        	Log.d(TAG, "flight was deleted while updating, no query string found in db");

		Log.d(TAG, "updateFlightStatus() - end: " + success);
		return success;
	}
	
	/**
	 * Recomputes the single next alarm from scratch on every call, so it can be called after any
	 * change to the flight table.
	 */
	public static void setAlarmForNextUpdate(Context context) {

        // if phone is registered for push notifications, don't need any client-side alarms
        if(Util.isFcmCapable(context)) {
            Log.d(TAG, "Push enabled, request for flight status alarm ignored");
            return;
        }

		// Overwritten together with acid whenever a row becomes the earliest candidate, so it is
		// only sent when nextUpdateTime is set.
		long rowid = -1;
		FlightViewDbHelper mDbHelper = new FlightViewDbHelper(context);
		mDbHelper.open();
		Cursor cursor = mDbHelper.fetchAllFlights();
        String acid = null;
        Date nextUpdateTime = null;
        
		if(cursor != null) {
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				// Every row is visited; per-row errors are caught inside so one bad row does not
				// stop the scan.
				while (cursor.isAfterLast() == false) {
					String updated = cursor.getString(cursor.getColumnIndexOrThrow("updated"));
					String utcDepartTime = cursor.getString(cursor.getColumnIndexOrThrow("departcompareutc"));
					String utcArrivalTime = cursor.getString(cursor.getColumnIndexOrThrow("arrivecompareutc"));
					String status = cursor.getString(cursor.getColumnIndexOrThrow("status"));
					int active = cursor.getInt(cursor.getColumnIndexOrThrow("active"));
					String flightNumber = cursor.getString(cursor.getColumnIndexOrThrow("airline")) + cursor.getString(cursor.getColumnIndexOrThrow("flightnumber"));

					if(active == 0) {
						// skip inactive flights
						Log.d(TAG, "Ignoring inactive flight " + flightNumber);
					} else {
						try {
							Date refresh = null;							
                            Date now = new Date();
                            
							// Takes the first zone whose raw offset is zero and uses it as UTC for
							// the shifts below.
							String timezoneIDs[] = TimeZone.getAvailableIDs(0);
							TimeZone utcTimezone = TimeZone.getTimeZone(timezoneIDs[0]);
					
							// Starts as the last update time; later it is overwritten in place
							// with the computed refresh time.
							refresh = Flight.DATECOMPAREFORMAT.parse(updated);
							Date utcDeparture = Flight.DATECOMPAREFORMAT.parse(utcDepartTime);
						    Calendar cal = Calendar.getInstance();
						    cal.setTime(utcDeparture);
						    // Shifts the parsed instant by the device zone's offset minus the UTC
						    // zone's offset at that moment. Example: device at UTC-5, a parse
						    // yielding 17:00Z moves by -5 hours to 12:00Z. Setting the calendar's
						    // zone leaves the instant unchanged; only the millisecond add moves
						    // it.
						    int deviceOffset = cal.getTimeZone().getOffset(utcDeparture.getTime());
						    int utcOffset = utcTimezone.getOffset(utcDeparture.getTime());
						    int offSetDiff = deviceOffset - utcOffset;
						    cal.setTimeZone(utcTimezone);
						    cal.add(Calendar.MILLISECOND, offSetDiff);
						    Date departure = cal.getTime();
						    
							// Same shift as for departure, applied to the stored UTC arrival
							// string.
							Date utcArrival = Flight.DATECOMPAREFORMAT.parse(utcArrivalTime);
						    cal = Calendar.getInstance();
						    cal.setTime(utcArrival);
						    deviceOffset = cal.getTimeZone().getOffset(utcArrival.getTime());
						    utcOffset = utcTimezone.getOffset(utcArrival.getTime());
						    offSetDiff = deviceOffset - utcOffset;
						    cal.setTimeZone(utcTimezone);
						    cal.add(Calendar.MILLISECOND, offSetDiff);
						    Date arrival = cal.getTime();
	
							// Update times need to be computed based on several factors:
							// 1) Flight status
							// 2) Scheduled departure time
							// 3) Scheduled arrival time
							// 4) Last update time
	
							cursor.getString(cursor.getColumnIndexOrThrow("flightnumber"));
							// Maximum means no refresh for this row; a row left at this value
							// sorts after any computed time in the comparison below.
							long millis = Long.MAX_VALUE;
							
							// Before departure, the interval narrows as departure nears. Example:
							// departure 30 hours away gives diff 108,000,000, above 86,400,000 but
							// not above 691,200,000, so the refresh is departure minus 24 hours,
							// six hours from now.
							if (status.equals("Scheduled") || status.startsWith("Delayed") || status.equals("No Takeoff Info - Call Airline")) { 
								long diff = departure.getTime() - now.getTime();
								if (diff > 691200000) {		// gt 8 days: set next update time to 7 days after last update
									millis = refresh.getTime() + 604800000; // 1000L * 60L * 60L * 24L * 7L
									if(millis < Long.MAX_VALUE) {
										Log.d(TAG, flightNumber + ": " + status + ", scheduled departure is " + (diff/3600000f) + " hours away");
										Log.d(TAG, flightNumber + ": " + status + ", refresh set to last updated time + 7*24 hours");
									}
								}				
								else if (diff > 86400000) { 	// between 1 and 8 days: update 1 day before departure
									millis = departure.getTime() - 86400000; // 1000L * 60L * 60L * 24L
									if(millis < Long.MAX_VALUE) {
										Log.d(TAG, flightNumber + ": " + status + ", scheduled departure is " + (diff/3600000f) + " hours away");
										Log.d(TAG, flightNumber + ": " + status + ", refresh set to depart time - 24 hours");
									}
								}
								else if (diff > 36000000) { 	// between 10 and 24 hours: update 10 hours before departure
									millis = departure.getTime() - 36000000; // 1000L * 60L * 60L * 10L
									if(millis < Long.MAX_VALUE) {
										Log.d(TAG, flightNumber + ": " + status + ", scheduled departure is " + (diff/3600000f) + " hours away");
										Log.d(TAG, flightNumber + ": " + status + ", refresh set to depart time - 10 hours");
									}
								}	
								else if (diff > 21600000) {		// between 6 and 10 hours: update 6 hours before departure
									millis = departure.getTime() - 21600000; // 1000L * 60L * 60L * 6L
									if(millis < Long.MAX_VALUE) {
										Log.d(TAG, flightNumber + ": " + status + ", scheduled departure is " + (diff/3600000f) + " hours away");
										Log.d(TAG, flightNumber + ": " + status + ", refresh set to depart time - 6 hours");
									}
								}	
								else if (diff > 10800000) { 	// between 3 and 6 hours: update 1 hour from last update
									// From here down the time is counted from the last update, not
									// from departure, so an old update time can give a moment
									// already past, and an alarm set in the past fires promptly.
									millis = refresh.getTime() + 3600000; // 1000L * 60L * 60L
									if(millis < Long.MAX_VALUE) {
										Log.d(TAG, flightNumber + ": " + status + ", scheduled departure is " + (diff/3600000f) + " hours away");
										Log.d(TAG, flightNumber + ": " + status + ", refresh set to last updated time + 1 hour");
									}
								}
								else if (diff > 3600000) { 	// between 1 and 3 hours: update 15 minutes from last update
									millis = refresh.getTime() + 900000; // 1000L * 60L * 15L
									if(millis < Long.MAX_VALUE) {
										Log.d(TAG, flightNumber + ": " + status + ", scheduled departure is " + (diff/3600000f) + " hours away");
										Log.d(TAG, flightNumber + ": " + status + ", refresh set to last updated time + 15 minutes");
									}
								}				
								else {	// less than 1 hour: update 5 minutes from last update
									millis = refresh.getTime() + 300000; // 1000L * 60L * 5L
									if(millis < Long.MAX_VALUE) {
										Log.d(TAG, flightNumber + ": " + status + ", scheduled departure is " + (diff/3600000f) + " hours away");
										Log.d(TAG, flightNumber + ": " + status + ", refresh set to last updated time + 5 minutes");
									}
								}
							}				
							else if (status.equals("Departed")) {
								// update 10 minutes from last update
								millis = refresh.getTime() + 600000; // 1000L * 60L * 10L
								if(millis < Long.MAX_VALUE) {
									Log.d(TAG, flightNumber + ": " + status + ", status is Departed");
									Log.d(TAG, flightNumber + ": " + status + ", refresh set to last updated time + 10 minutes");
								}
							}
							else if (status.startsWith("In Air") || status.contains("Diverted")) {
								// Here the refresh follows the arrival time. Example: arrival 45
								// minutes away gives diff 2,700,000, between 1,800,000 and
								// 3,600,000, so the refresh lands at arrival minus 30 minutes, 15
								// minutes from now.
								long diff = arrival.getTime() - now.getTime();
								if (diff > 3600000) {		// gt 1 hour: set to 1 hour before arrival
									millis = arrival.getTime() - 3600000; // 1000L * 60L * 60L
									if(millis < Long.MAX_VALUE) {
										Log.d(TAG, flightNumber + ": " + status + ", estimated arrival is " + (diff/3600000f) + " hours away");
										Log.d(TAG, flightNumber + ": " + status + ", refresh set to arrival time - 60 minutes");
									}
								}
								else if (diff > 1800000) { 	// between 30 and 60 minutes: update 30 minutes before arrival
									millis = arrival.getTime() - 1800000; // 1000L * 60L * 30L
									if(millis < Long.MAX_VALUE) {
										Log.d(TAG, flightNumber + ": " + status + ", estimated arrival is " + (diff/3600000f) + " hours away");
										Log.d(TAG, flightNumber + ": " + status + ", refresh set to arrival time - 30 minutes");
									}
								}
								else if (diff > 900000) {	// between 15 and 30 minutes: update 15 minutes before arrival
									millis = arrival.getTime() - 900000; // 1000L * 60L * 15L
									if(millis < Long.MAX_VALUE) {
										Log.d(TAG, flightNumber + ": " + status + ", estimated arrival is " + (diff/3600000f) + " hours away");
										Log.d(TAG, flightNumber + ": " + status + ", refresh set to arrival time - 15 minutes");
									}
								}
								else if (diff > 600000) {	// between 10 and 15 minutes: update 10 minutes before arrival
									millis = arrival.getTime() - 600000; // 1000L * 60L * 10L
									if(millis < Long.MAX_VALUE) {
										Log.d(TAG, flightNumber + ": " + status + ", estimated arrival is " + (diff/3600000f) + " hours away");
										Log.d(TAG, flightNumber + ": " + status + ", refresh set to arrival time - 10 minutes");
									}
								}
								else {	// less than 10 minutes: update 3 minutes from last update
									millis = refresh.getTime() + 180000; // 1000L * 60L * 3L
									if(millis < Long.MAX_VALUE) {
										Log.d(TAG, flightNumber + ": " + status + ", estimated arrival is " + (diff/3600000f) + " hours away");
										Log.d(TAG, flightNumber + ": " + status + ", refresh set to last updated time + 3 minutes");
									}
								}
							}
							else if ((status.startsWith("Landed") || status.startsWith("Arrived"))) {
								// compute diff between cur time and arrival
								// if diff < 30 mins, set next update to 5 mins after last update
								// if diff >= 2 hours, stop updating, else set to 15 mins after last update
								long diff = now.getTime() - arrival.getTime();
								if (diff < 1800000) { // lt 30 minutes
									// update 5 minutes from last update
									millis = refresh.getTime() + 300000; // 1000L * 60L * 5L
									if(millis < Long.MAX_VALUE) {
										Log.d(TAG, flightNumber + ": " + status + ", arrival was " + (diff/3600000f) + " hours in the past");
										Log.d(TAG, flightNumber + ": " + status + ", refresh set to last update time + 5 minutes");
									}
								} else if(diff >= 7200000) { // gt 2 hours
									// refresh stays at the maximum time
									Log.d(TAG, flightNumber + ": " + status + ", arrival was " + (diff/3600000f) + " hours in the past");
									Log.d(TAG, flightNumber + ": " + status + ", more than 2 hours after arrival, don't set update time");
								} else {
									// update 15 minutes from last update
									millis = refresh.getTime() + 900000;
									if(millis < Long.MAX_VALUE) {
										Log.d(TAG, flightNumber + ": " + status + ", arrival was " + (diff/3600000f) + " hours in the past");
										Log.d(TAG, flightNumber + ": " + status + ", refresh set to last update time + 15 minutes");
									}
								}
							}
							else if (status.equals("Cancelled") || status.equals("No Recent Info - Call Airline")) {
								// within 6 hours after departure update every 30 mins since last update,
								// then hourly until 16 hours after departure and 6 hours after arrival
								long departDiff = now.getTime() - departure.getTime();
								long arrivalDiff = now.getTime() - arrival.getTime();
								if (departDiff < 21600000) {
									millis = refresh.getTime() + 1800000; // 1000L * 60L * 30L;
									if(millis < Long.MAX_VALUE) {
										Log.d(TAG, flightNumber + ": " + status + ", scheduled departure was " + (departDiff/3600000f) + " hours in the past");
										Log.d(TAG, flightNumber + ": " + status + ", refresh set to last updated time + 30 minutes");
									}
								} else if(departDiff >= 57600000 && arrivalDiff >= 21600000) {	 // 16 hours after departure and 6 hours after arrival
									// refresh stays at the maximum time
								} else {
									millis = refresh.getTime() + 3600000; // 1000L * 60L * 60L; 
									if(millis < Long.MAX_VALUE) {
										Log.d(TAG, flightNumber + ": " + status + ", scheduled departure was " + (departDiff/3600000f) + " hours in the past");
										Log.d(TAG, flightNumber + ": " + status + ", scheduled arrival was " + (arrivalDiff/3600000f) + " hours in the past");
										Log.d(TAG, flightNumber + ": " + status + ", refresh set to last updated time + 1 hour");
									}
								}
							}
							else if (status.equals("Unknown")) {
								// unknown flights are updated every 30 mins since last update
								long departDiff = now.getTime() - departure.getTime();
								long arrivalDiff = now.getTime() - arrival.getTime();
								if (departDiff < 57600000 || arrivalDiff < 21600000) { // within 16 hours after departure or 6 hours after arrival
									millis = refresh.getTime() + 1800000; // 1000L * 60L * 30L;
									if(millis < Long.MAX_VALUE) {
										Log.d(TAG, flightNumber + ": " + status + ", scheduled departure was " + (departDiff/3600000f) + " hours in the past");
										Log.d(TAG, flightNumber + ": " + status + ", scheduled arrival was " + (arrivalDiff/3600000f) + " hours in the past");
										Log.d(TAG, flightNumber + ": " + status + ", refresh set to last updated time + 30 minutes");
									}
								} 
								else {
									millis = refresh.getTime() + 1800000; // 1000L * 60L * 30L;
									if(millis < Long.MAX_VALUE) {
										Log.d(TAG, flightNumber + ": " + status + ", refresh set to last update time + 30 minutes");
									}
								}
							}

							// statuses without a rule keep the maximum time
							refresh.setTime(millis);
							
							// Only an earlier time replaces the current choice, so on equal times
							// the first row read wins.
							if(nextUpdateTime == null || refresh.before(nextUpdateTime)) {
								nextUpdateTime = refresh;
								acid = flightNumber;
								// Row id is taken from the same cursor row as the chosen time and
								// flight number, so the alarm's extras always match each other.
								rowid = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
								Log.d(TAG, "Next flight for status update is: " + flightNumber + " at " + refresh);
							}
							
						} catch(ParseException pe) {
							pe.printStackTrace();
						} catch(Throwable t) {
							t.printStackTrace();
						}
					}
					cursor.moveToNext();
				}
			}
			cursor.close();
		}
		
		if(null != nextUpdateTime) {
			Log.d(TAG, "Scheduling next flight status update for: " + acid + " at " + nextUpdateTime);
			// setClass makes the broadcast explicit to FlightStatusBroadcastReceiver; the extras
			// carry the row and flight id read back in onHandleIntent.
			Intent intent = new Intent(INTENT_STATUS_UPDATE);
			intent.setClass(context, FlightStatusBroadcastReceiver.class);
			intent.putExtra(EXTRA_ROWID, rowid);
			intent.putExtra(EXTRA_ACID, acid);
			
			// Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time with
			// its extras replaced, and AlarmManager.set with an equal PendingIntent replaces the
			// earlier alarm, so one status alarm is pending at a time.
			PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			
			releaseLocks(); // release locks before scheduling events
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// RTC_WAKEUP wakes the device at the given wall-clock time; on newer Android versions
			// set may deliver the alarm somewhat late.
			am.set(AlarmManager.RTC_WAKEUP, nextUpdateTime.getTime(), pi);
		} else {
			Log.d(TAG, 	"No alarms scheduled, either no alerts enabled or no flights meet criteria");
		}
		// Reached on every path past the push check, whether or not an alarm was set.
		mDbHelper.close();
	}
}
