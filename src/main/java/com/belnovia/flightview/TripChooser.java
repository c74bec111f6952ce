package com.belnovia.flightview;

import android.content.Context;
import android.database.Cursor;

import com.belnovia.common.SimpleAdapter;
import com.belnovia.db.FlightViewDbHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The trips a flight can be saved to: a "New Trip" row (_id -1) first, then every stored trip
 * with its name and date. Each row is a map with "_id" (the trip row id as text), "name" and
 * "date", bound to the row layout's text and date views.
 */
public class TripChooser {

	public SimpleAdapter getTripListAdapter(Context ctx, int rowLayoutId) {
		ArrayList<Map<String, String>> trips = new ArrayList<Map<String, String>>();

		HashMap<String, String> newTrip = new HashMap<String, String>();
		newTrip.put("_id", "-1");
		newTrip.put("name", "New Trip");
		newTrip.put("date", "");
		trips.add(newTrip);

		FlightViewDbHelper db = new FlightViewDbHelper(ctx);
		db.open();
		Cursor c = null;
		try {
			c = db.fetchAllTrips();
			if (c != null && c.moveToFirst()) {
				while (!c.isAfterLast()) {
					HashMap<String, String> trip = new HashMap<String, String>();
					trip.put("_id", Long.toString(c.getLong(c.getColumnIndexOrThrow("_id"))));
					trip.put("name", c.getString(c.getColumnIndexOrThrow("name")));
					trip.put("date", Util.dateStringLocaleNoYear(c.getString(c.getColumnIndexOrThrow("date")), ctx));
					trips.add(trip);
					c.moveToNext();
				}
			}
		} finally {
			if (c != null)
				c.close();
			db.close();
		}

		return new SimpleAdapter(ctx, trips, rowLayoutId,
				new String[] { "name", "date" }, new int[] { R.id.text, R.id.date });
	}
}
