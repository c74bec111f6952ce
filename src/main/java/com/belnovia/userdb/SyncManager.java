package com.belnovia.userdb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.flightview.Util;
import com.belnovia.fvxml.Flight;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncManager implements Runnable {
	public static final int SUCCESS = 1;
	
	private Context mCtx = null;
	private boolean mLogin = false;
	private static Thread mThread = null;
	private static Date mLastSyncCalled = null;
	private Handler mHandler = null;
	
	public SyncManager(Context ctx, boolean login) {
		this(ctx,login,null);
	}
	
	public SyncManager(Context ctx, boolean login, Handler handler) {
		// mThread and mLastSyncCalled are static and shared by every instance, so the check and
		// the thread start happen under the class lock. The constructor either starts one sync
		// thread or does nothing.
		synchronized(SyncManager.class) {
			if(mThread == null || !mThread.isAlive() ) {
				// see if time 
				Log.d("SyncManager","SYNC: no sync happening, check if its time");
				Date cutOffDate = new Date();
				Util.FVPreferences prefs = Util.readPreferences(ctx);
				if(prefs.mCookie == null || prefs.mCookie.equals("")) {
					// user is not logged in, dont kick off a sync
				}
				else {
					cutOffDate.setTime(cutOffDate.getTime() - (prefs.mItinAutoSyncSeconds * 1000));
					// A login sync skips the time check. Otherwise, with mItinAutoSyncSeconds at
					// 300, the cutoff is now minus 300000 ms, and a sync starts only if the last
					// one started at or before that cutoff.
					if(login || mLastSyncCalled == null || cutOffDate.after(mLastSyncCalled) || cutOffDate.equals(mLastSyncCalled)) {
						// we are ok to sync now
						Log.d("SyncManager","SYNC: kicking off sync thread");
						// These fields are set before start(), so run() on the new thread sees
						// them.
						mCtx = ctx;
						mLogin = login;
						// This stamps when the sync started, not when it finished, so the next
						// time check is counted from the start.
						mLastSyncCalled = new Date();
						mHandler = handler;
						mThread = new Thread(this);
						mThread.start();
					}
					else {
						Log.d("SyncManager","SYNC: no sync, it has not been long enough: " + cutOffDate);
					}
				}
			}
			else {
				// sync already in progress
			}
		}
	}
	
	public static Date getLastSyncCalled() {
		return mLastSyncCalled;
	}
	
	/**
	 * Sync states used in this method: 3 is to be fetched again from the server, 1 is created
	 * offline, 2 is deleted here but still on the server, 0 is synced. Rows are processed in that
	 * order, and then a single refresh request is sent at the end.
	 */
	public void run() {
		FlightViewDbHelper dbhelper = new FlightViewDbHelper(mCtx);
		dbhelper.open();
		
		// get all trips with state 3 (to be fetched again) (regardless of login state)
		Cursor c = dbhelper.fetchAllTripsWithState(3);
		if(c != null && c.getCount() > 0) {
			c.moveToFirst();
			while(!c.isAfterLast()) {
				long row = c.getLong(c.getColumnIndex("_id"));
				
				// check if trip has an api id, if so send API call to fetch it again
				String tripId = c.getString(c.getColumnIndex("apiid"));
				
				// A trip that never got an apiid has nothing to fetch from the server, so no
				// request is sent for it here.
				if(tripId != null && !tripId.equals("")) {
					Bundle data = new Bundle();
					data.putLong("_Row", row);
					data.putString("_ApiId", tripId);
					
					new UserDbApi(mCtx,null,UserDbApi.USERDB_GETTRIP, data);
				}
				
				c.moveToNext();
			}
		}
		if(c != null) c.close();
		
		// get all trips with state 1 (created offline)
		c = dbhelper.fetchAllTripsWithState(1);
		if(c != null && c.getCount() > 0) {
			c.moveToFirst();
			while(!c.isAfterLast()) {
				List<Map<String,String>> flightsInTrip = dbhelper.fetchFlightsInTrip(c.getLong(c.getColumnIndex("_id")));
				String tripApiId = c.getString(c.getColumnIndex("apiid"));
				if(tripApiId == null || tripApiId.equals("") ) {
					// trip does not exist out on server, send trip create
					Bundle data = getTripBundle(c, flightsInTrip ,true);
					new UserDbApi(mCtx,null,UserDbApi.USERDB_CREATETRIP, data);
				}
				else {
					// Passing null for the flights leaves the Flights key out, so only trip fields
					// are sent.
					Bundle data = getTripBundle(c, null, false);
					// trip exists on server, check for unsync flights in trip
					new UserDbApi(mCtx,null,UserDbApi.USERDB_UPDATETRIP, data);
					
					if( flightsInTrip != null ) {
						// check for unsynced flights
						for(Map<String,String>flightData : flightsInTrip) {
							if("1".equals(flightData.get("syncstate"))) {
								// should sync flight if they've never been created
								String apiId = flightData.get("apiid");
								if(apiId == null || apiId.equals("")) {
									// create flight
	
									//flightData contains the column names pretty much how we need them, just need to generate trip flight id
									try {
										JSONObject json = FlightViewDbHelper.getFlightJson(flightData);
										json.put("TripFlightId",Util.newAppDeviceInfoId());
										data.putString("FlightData", json.toString() );
										data.putString("TripId", tripApiId);
										data.putString("_Row", flightData.get("_id") );
										new UserDbApi(mCtx,null,UserDbApi.USERDB_ADDFLIGHTTOTRIP, data);
									}
									catch(Exception ex) {
										ex.printStackTrace();
									}
								}
							}
						}
					}
				}
				
				c.moveToNext();
			}
		}
		if(c != null) c.close();
		
		// get all flights with state 1 (created offline)
		// we should sync these if tripid is not null (if tripid is null, it will automatically sync with parent trip)
		c = dbhelper.fetchAllFlightsWithState(1);
		if(c != null && c.getCount() > 0) {
			c.moveToFirst();
			while(!c.isAfterLast()) {
				long row = c.getLong(c.getColumnIndex("_id"));
				String apiId = c.getString(c.getColumnIndex("apiid"));
				
				if(apiId == null || apiId.equals("")) { 
					// flight does not exist out on server, need to create it, but only if it has a tripapiid
					Bundle data = new Bundle();
					try {
						JSONObject json = FlightViewDbHelper.getFlightJson(c);
						json.put("TripFlightId",Util.newAppDeviceInfoId());
						data.putString("FlightData", json.toString() );
						String tripId = c.getString(c.getColumnIndex("tripapiid"));
						// The literal string "null" counts as missing, because getTripBundle and
						// the update passes store that string for absent values.
						if(tripId == null || tripId.equals("") || tripId.equals("null")) {
							// tripId is null
							// check if tripid for the flight is set
							Cursor tripCursor = dbhelper.fetchTrip( c.getLong(c.getColumnIndex("trip")));
							if(tripCursor != null) {
								if(tripCursor.getCount() > 0) {
									tripId = tripCursor.getString(tripCursor.getColumnIndex("apiid"));
								}
								tripCursor.close();
							}
						}
						// With no trip id from either source, no request is sent and the flight
						// stays in state 1 for a later run.
						if(tripId != null && !tripId.equals("") && !tripId.equals("null")) {
							data.putString("TripId", tripId);
							data.putString("_Row", Long.toString(row) );
							new UserDbApi(mCtx,null,UserDbApi.USERDB_ADDFLIGHTTOTRIP, data);
						}
					}
					catch(Exception ex) {
						ex.printStackTrace();
					}
				}
				else {
					Bundle data = new Bundle();
					// update the flight since it already exists
					try {
						JSONObject json = FlightViewDbHelper.getFlightJson(c);
						data.putString("FlightData", json.toString() );
						String tripId = c.getString(c.getColumnIndex("tripapiid"));
						if(tripId != null && !tripId.equals("")) {
							data.putString("TripId", tripId);
							data.putString("_Row", Long.toString(row) );
							new UserDbApi(mCtx,null,UserDbApi.USERDB_UPDATETRIPFLIGHT, data);
						}
					}
					catch(Exception ex) {
						ex.printStackTrace();
					}
				}
				
				c.moveToNext();
			}
		}
		if(c != null) c.close();
		
		// get all trips with state 2 (deleted here, still on the server)
		c = dbhelper.fetchAllTripsWithState(2);
		if(c != null && c.getCount() > 0) {
			c.moveToFirst();
			while(!c.isAfterLast()) {
				try {
					// On a login sync, pending local changes are marked synced (0) instead of
					// being sent. This applies to the trip and to its state-2 flights.
					if(mLogin) {
						// login sync, update the state to 0
						// and set children of this trip to 0
						ContentValues args = new ContentValues();
						long row = c.getLong(c.getColumnIndex("_id"));
						args.put("_id", row);
						args.put("syncstate", 0);
						dbhelper.updateTrip(args, null);
						
						List<Map<String,String>> childList = dbhelper.fetchFlightsInTrip(row);
						for(Map<String,String> childKV : childList ) {
							// A null or non-numeric syncstate throws here. The catch below then
							// skips the rest of this trip's flights.
							if(Integer.parseInt(childKV.get("syncstate")) == 2) {
								args.clear();
								args.put("_id", Long.parseLong(childKV.get("_id")));
								args.put("syncstate", 0);
								dbhelper.updateFlight(args, null);
							}
						}
					}
					else {
						String tripId = c.getString(c.getColumnIndex("apiid"));
						// Bundle values are strings, so null is sent as the literal "null".
						if(tripId == null) tripId = "null";
						
						String createdUtc = c.getString(c.getColumnIndex("createdutc"));
						if(createdUtc == null) createdUtc = "null";
						
						String lastUpdatedUtc = c.getString(c.getColumnIndex("updatedutc"));
						if( lastUpdatedUtc ==null) lastUpdatedUtc = "null";
						
						Bundle data = new Bundle();
						data.putString("TripId", tripId);
						data.putString("CreatedUtc",createdUtc );
						data.putString("LastUpdatedUtc", lastUpdatedUtc );
						
						data.putLong("_Row",  c.getLong(c.getColumnIndex("_id")));
						
						new UserDbApi(mCtx,null,UserDbApi.USERDB_DELETETRIP, data );
					}
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}
				
				c.moveToNext();
			}
		}
		if(c != null) c.close();
		
		// get all flights with state 2 (deleted here, still on the server)
		c = dbhelper.fetchAllFlightsWithState(2);
		if(c != null && c.getCount() > 0) {
			c.moveToFirst();
			while(!c.isAfterLast()) {
				try {
					if(mLogin) {
						// login sync, update the state to 0
						ContentValues args = new ContentValues();
						args.put("_id", c.getLong(c.getColumnIndex("_id")));
						args.put("syncstate", 0);
						dbhelper.updateFlight(args, null);
					}
					else {
						String tripFlightId = c.getString(c.getColumnIndex("apiid"));
						if(tripFlightId == null) tripFlightId = "null";
						
						String tripId = c.getString(c.getColumnIndex("tripapiid"));
						if(tripId == null) tripId = "null";
						
						String createdUtc = c.getString(c.getColumnIndex("createdutc"));
						if(createdUtc == null) createdUtc = "null";
						
						String lastUpdatedUtc = c.getString(c.getColumnIndex("updatedutc"));
						if( lastUpdatedUtc ==null) lastUpdatedUtc = "null";
						
						Bundle data = new Bundle();
						data.putString("TripId", tripId);
						data.putString("TripFlightId", tripFlightId);
						data.putString("CreatedUtc",createdUtc );
						data.putString("LastUpdatedUtc", lastUpdatedUtc );
						data.putLong("_Row",  c.getLong(c.getColumnIndex("_id")));
						new UserDbApi(mCtx,null,UserDbApi.USERDB_DELETEFLIGHTFROMTRIP, data );
					}
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}
				
				c.moveToNext();
			}
		}
		if(c != null) c.close();
		
		// The database is closed before the final refresh request is built, since that request
		// reads nothing from the cursor.
		dbhelper.close();
		// send message to refresh my trips and refresh webcache
		Bundle data = new Bundle();
		// A login sync asks for USERDB_GETTRIPS with _Login set. Any other sync asks for
		// USERDB_GETMODIFIEDTRIPS.
		if(mLogin) {
			data.putBoolean("_Login", true);
			new UserDbApi(mCtx, null, UserDbApi.USERDB_GETTRIPS, data);
		}
		else {
			new UserDbApi(mCtx, null, UserDbApi.USERDB_GETMODIFIEDTRIPS, data);
		}
		
		// SUCCESS is sent even when single rows failed, because every per-row exception is caught
		// and logged.
		if(mHandler != null) mHandler.sendEmptyMessage(SUCCESS);
	}
	
	/**
	 * Always returns a bundle with _Row. TripData is missing if building the JSON throws. A new
	 * TripId is generated when the row has no apiid.
	 */
	public static Bundle getTripBundle(Cursor c, List<Map<String,String>> flightData, boolean includeFlights) {
		Bundle data = new Bundle();
		
		// get internal id
		long row = c.getLong(c.getColumnIndex("_id"));
		
		try {
			JSONObject json = new JSONObject();
			String tripId = c.getString(c.getColumnIndex("apiid"));
			if(tripId == null || tripId.equals("") || tripId.equals("null")) tripId = Util.newAppDeviceInfoId();
			json.put("TripId",tripId );
			
			String name = c.getString(c.getColumnIndex("name"));
			if(name == null || name.equals("") ) json.put("Name", "null");
			else json.put("Name", name);
			
			String start = c.getString(c.getColumnIndex("startdate"));
			if(start != null && !start.equals("") ) {
				try {
					// A date that cannot be parsed is logged and left out, and the rest of the
					// trip is still sent.
					Date startDate = Flight.DATECOMPAREFORMAT.parse(start);
					json.put("StartDate",Flight.QUERYFORMAT.format(startDate) );
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			String end = c.getString(c.getColumnIndex("enddate"));
			if(end != null && !end.equals("") ) {
				try {
					Date endDate = Flight.DATECOMPAREFORMAT.parse(end);
					json.put("EndDate",Flight.QUERYFORMAT.format(endDate) );
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			String notes = c.getString(c.getColumnIndex("notes"));
			if(notes == null || notes.equals("") ) json.put("Notes", "null");
			else json.put("Notes", notes);
			
			String createdUtc = c.getString(c.getColumnIndex("createdutc"));
			if(createdUtc == null || createdUtc.equals("") ) json.put("CreatedUtc", "null");
			else json.put("CreatedUtc", createdUtc);
			
			String updatedUtc = c.getString(c.getColumnIndex("updatedutc"));
			if(updatedUtc == null || updatedUtc.equals("") ) json.put("UpdatedUtc", "null");
			else json.put("UpdatedUtc", updatedUtc);
			
			row = c.getLong(c.getColumnIndex("_id"));
			
			if(flightData != null) {
				JSONArray array = new JSONArray();
				for(Map<String, String> map : flightData) {
					JSONObject flightJson = FlightViewDbHelper.getFlightJson(map);
					array.put(flightJson);
				}
				json.put("Flights", array);
			}
			
			data.putString("TripData", json.toString());
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
		
		// This is set outside the try so that _Row is present even if building the JSON fails.
		data.putString("_Row", Long.toString(row) );
		return data;
	}
}
