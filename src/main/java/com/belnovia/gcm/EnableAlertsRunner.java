/*
 * Walks every stored trip and each flight in it, calling FnasRegistrar.enableAlert for each flight
 * whose alert flag is exactly "1" and logging and skipping the rest. Any exception during the walk
 * is logged, not thrown, so a failure stops the remaining trips but does not reach the caller. The
 * cursor and the database helper are closed in finally in every case.
 */
package com.belnovia.gcm;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.fcm.FnasRegistrar;
import com.belnovia.flightview.UtilFlight;

import java.util.List;
import java.util.Map;

public class EnableAlertsRunner implements Runnable {
	private static String TAG = EnableAlertsRunner.class.getSimpleName();
	private Context context;
	
	public EnableAlertsRunner(Context context) {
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
            // A null or empty trip cursor, or one that cannot move to its first row, means no
            // alert is enabled.
            if (tripsCursor!=null && tripsCursor.getCount() > 0 && tripsCursor.moveToFirst()) {
            	Log.d(TAG, tripsCursor.getCount() + " trips found");
                while (!tripsCursor.isAfterLast()) {
                long id = tripsCursor.getLong(tripsCursor.getColumnIndexOrThrow("_id"));
                	List<Map<String, String>> flightsInTrip = dbHelper.fetchFlightsInTrip(id);
                	if (flightsInTrip != null) {
                		for (int i=0; i<flightsInTrip.size(); i++) {
                			final Map<String, String> flight = flightsInTrip.get(i);
                			final UtilFlight utilFlight = new UtilFlight(flight);

                			// enableAlert is called directly, in flight order, on the thread that
                			// runs this Runnable; no extra thread is started here.
                			if (utilFlight.mAlert!=null && utilFlight.mAlert.equals("1"))
                				FnasRegistrar.enableAlert(this.context, utilFlight);
                			else
                				Log.d(TAG, "Alerts not enabled, no action for flight: " + utilFlight.mAirline + utilFlight.mFlightNumber);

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
        }
        
        Log.d(TAG, "end - run()");
	}
}
