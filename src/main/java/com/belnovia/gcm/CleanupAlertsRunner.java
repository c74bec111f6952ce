/*
 * Walks every stored trip and each flight in it, and for each flight starts a separate thread that
 * sends an unregister request to the URL from buildDisableUrl. Flights whose alert flag is "1"
 * also get a CleanupHandler, which can pass the flight to FnasRegistrar.enableAlert; the other
 * flights get a null handler. The request threads are not waited on, so run() can return before
 * they finish. Whether or not listing the trips fails, the cursor and database are closed and the
 * push upgrade is marked complete.
 */
package com.belnovia.gcm;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.fcm.FnasRegistrar;
import com.belnovia.fcm.FcmUtil;
import com.belnovia.flightview.R;
import com.belnovia.flightview.Util;
import com.belnovia.flightview.UtilFlight;
import com.belnovia.fvxml.Flight;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class CleanupAlertsRunner implements Runnable {
	private static String TAG = CleanupAlertsRunner.class.getSimpleName();
	private Context context;
	
	public CleanupAlertsRunner(Context context) {
		this.context = context;
	}
	
	@Override
	public void run() {
		Log.d(TAG, "begin - run()");
        
        FlightViewDbHelper dbHelper = new FlightViewDbHelper(this.context);
        dbHelper.open();
        Cursor tripsCursor = null;
        try {
            tripsCursor = dbHelper.fetchAllTrips();
            // A null cursor, a count of zero, or a failed moveToFirst all lead to the "No trips"
            // log, and no request is sent.
            if (tripsCursor!=null && tripsCursor.getCount() > 0 && tripsCursor.moveToFirst()) {
            	Log.d(TAG, tripsCursor.getCount() + " trips found");
                while (!tripsCursor.isAfterLast()) {
                // A missing _id column makes getColumnIndexOrThrow throw, which the outer catch
                // logs, ending the walk over all remaining trips.
                long id = tripsCursor.getLong(tripsCursor.getColumnIndexOrThrow("_id"));
                	List<Map<String, String>> flightsInTrip = dbHelper.fetchFlightsInTrip(id);
                	if (flightsInTrip != null) {
                		for (int i=0; i<flightsInTrip.size(); i++) {
                			final Map<String, String> flight = flightsInTrip.get(i);
                			final UtilFlight utilFlight = new UtilFlight(flight);
            		        CleanupHandler handler = null;
            		    	// Only an alert value of exactly "1" counts as enabled; null or any
            		    	// other value leaves handler null.
            		    	if (utilFlight.mAlert!=null && utilFlight.mAlert.equals("1"))
            		    		handler = new CleanupHandler(this.context, utilFlight);
            		    	else
            		    		Log.d(TAG, "Alerts not enabled, no action for flight: " + utilFlight.mAirline + utilFlight.mFlightNumber);
            		        
            		        // The unregister request goes out for every flight whether or not its
            		        // alert flag is set; only the handler passed along differs.
            		        Runnable r = new FnasRegistrar.RequestRunnable(this.context,
            		        		"unregister",
            		        		buildDisableUrl(this.context, utilFlight),
            		        		utilFlight,
            		        		handler);
            		        new Thread(r).start();
                		}
                	} else {
                		Log.d(TAG, "No flights in trip, no actions");
                	}
                    
                    tripsCursor.moveToNext();
                }
                
            } else {
        		Log.d(TAG, "No trips, no actions");
            }
            
        } catch (Exception e) {
        	Log.e(TAG, "error listing trips to enable push alerts", e);
        } finally {
        	if (tripsCursor != null)
        		tripsCursor.close();
        	dbHelper.close();
            // This is set in finally, so the upgrade is recorded as complete even when listing the
            // trips threw.
            FcmUtil.setPushUpgradeComplete(this.context, true);
        }
        
        Log.d(TAG, "end - run()");
	}
	
    protected static String buildDisableUrl(Context context, UtilFlight flight) {
        // The parameters are appended directly after the fnas_url resource, with no separator
        // added before action=, and each value is inserted as it is.
        StringBuilder url = new StringBuilder(context.getString(R.string.fnas_url));

        url.append("action=").append("unregister").append("&");
        
        String fltid = buildFlightId(flight);
        url.append("fltid=").append(fltid).append("&");

        url.append("devtok=").append(FcmUtil.getRegistrationId(context)).append("&");
        
        url.append("appid=").append(Util.getAppId(context)).append("&");

        url.append("appver=").append(Util.getAppVersion(context));

        Log.d(TAG, "url=" + url.toString());

        return url.toString();
    }
    /**
     * Builds airline:number:yyyymmdd:HHMM:departure:arrival. The year is not parsed: it is the
     * current year, plus one when the scheduled month is earlier than the current month, so a
     * January flight seen in November gets next year. If mSchedDepart fails to parse, the date and
     * time parts are left out entirely, giving for example AA:100:BOS:ORD.
     */
    protected static String buildFlightId(UtilFlight flight) {
        StringBuilder s = new StringBuilder();

        // airline:(flight #):yyyymmdd:(sched dep):(dep apt):(arr apt)
        s.append(flight.mAirline).append(":");
        s.append(flight.mFlightNumber).append(":");
        
        try {
			Date departDate = Flight.SCHEDFORMAT.parse(flight.mSchedDepart);
			
			// calculate year from departure time
			Calendar c = Calendar.getInstance();
			int currentYear = c.get(Calendar.YEAR);
			int currentMonth = c.get(Calendar.MONTH); // 0=January .. 11=December
			
			int year = currentYear;
			c.setTime(departDate);
			int schedMonth = c.get(Calendar.MONTH); // 0=January .. 11=December
			if (schedMonth < currentMonth) {
				// the scheduled date is in the next year
				year++;
			}

			s.append(year);
			
			int month = c.get(Calendar.MONTH) + 1; // 1=January .. 12=December
			if (month < 10)
				s.append("0");
			s.append(month);
			
			int day = c.get(Calendar.DAY_OF_MONTH);
			if (day < 10)
				s.append("0");
			s.append(day).append(":");

			// Hours and minutes come from the deprecated Date getters, which use the default time
			// zone, as the Calendar above does. Each is zero-padded to two digits, so 8:07 becomes
			// 0807.
			int hours = departDate.getHours();
			if (hours < 10)
				s.append("0");
			s.append(hours);
			
			int minutes = departDate.getMinutes();
			if (minutes < 10)
				s.append("0");
			s.append(minutes).append(":");
			
		} catch (ParseException e) {
			e.printStackTrace();
		}
        
        s.append(flight.mDepartAirport).append(":");
        s.append(flight.mArriveAirport);
        
        Log.d(TAG, "fltid=" + s.toString());
        
        return s.toString();
    }

	/**
	 * Carries the context and flight given to one unregister request so that enableAlert can pass
	 * them on to FnasRegistrar.enableAlert.
	 */
	public class CleanupHandler {
		private Context mContext;
		private UtilFlight mFlight;
		
		public CleanupHandler(Context context, final UtilFlight flight) {
			this.mContext = context;
			this.mFlight = flight;
		}
		
		public void enableAlert() {
        	FnasRegistrar.enableAlert(this.mContext, this.mFlight);
		}
	}
}
