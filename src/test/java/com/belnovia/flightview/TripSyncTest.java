/*
 * Checks trip syncing between the local database and the account server. The first test stores a
 * local trip, has the server hold a trip saved elsewhere, lets the sync interval pass and resumes
 * Settings. After the sync both trips must be on the server and the server's trip must be in the
 * DB. The second test resumes and pauses the main screen on three tabs, and after each pause the
 * last-sync time must not move once the sync in flight has ended.
 */
package com.belnovia.flightview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.userdb.SyncManager;
import com.google.android.material.tabs.TabLayout;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** A screen's resume syncs the trips with the account, both ways. */
@RunWith(RobolectricTestRunner.class)
public class TripSyncTest {

	@Test
	public void resumeSendsTheLocalTripAndFetchesTheServerTrip() throws Exception {
		String email = AccountFixture.logIn();
		Context ctx = RuntimeEnvironment.getApplication();
		FlightViewDbHelper db = new FlightViewDbHelper(ctx);
		db.open();
		ContentValues trip = new ContentValues();
		trip.put("name", "Chicago");
		// Local trips store dates as "yyyy-MM-dd HH:mm:ss", while the server payload below uses
		// "yyyyMMdd".
		trip.put("startdate", "2030-06-01 00:00:00");
		trip.put("enddate", "2030-06-01 00:00:00");
		ContentValues flight = new ContentValues();
		flight.put("airline", "AA");
		flight.put("flightnumber", "100");
		flight.put("depart", "BOS");
		flight.put("arrive", "ORD");
		flight.put("departcompare", "2030-06-01 08:00:00");
		// The UTC value is 4 hours after the local one, which matches Boston in summer time.
		flight.put("departcompareutc", "2030-06-01 12:00:00");
		Vector<ContentValues> flights = new Vector<ContentValues>();
		flights.add(flight);
		db.createTrip(trip, flights, null);
		db.close();
		// another device of the account saves a trip
		String cookie = AccountFixture.session(email, AccountFixture.PASSWORD);
		// The server's trip id "web-1" is what the local copy is later looked up by.
		AccountFixture.call("TripService.svc/trip", "{\"TripData\":{\"TripId\":\"web-1\",\"Name\":\"Denver\","
				+ "\"StartDate\":\"20300701\",\"EndDate\":\"20300701\",\"Flights\":[{\"TripFlightId\":\"web-f1\","
				+ "\"AirlineCode\":\"UA\",\"FlightNumber\":\"200\",\"DepAirportCode\":\"ORD\",\"ArrAirportCode\":\"DEN\","
				+ "\"SchedDepartureLocal\":\"2030-07-01T10:00:00\"}]}}", cookie);
		// the sync interval the control file sets (here 1 s) has passed since the log-in sync
		Util.FVPreferences prefs = Util.readPreferences(ctx);
		// With a 1-second interval, the 1-second sleep below is enough for the next resume to
		// count as due for a sync.
		prefs.mItinAutoSyncSeconds = 1;
		Util.writePreferences(ctx, prefs);
		Thread.sleep(1000);

		Robolectric.buildActivity(Settings.class).setup();
		AccountFixture.awaitSync();

		// A TreeMap keeps the names sorted, so the key list compares the same whatever order the
		// server returns.
		Map<String, JSONObject> held = new TreeMap<>();
		JSONArray trips = new JSONArray(AccountFixture.call("TripService.svc/trips", null, cookie));
		for (int i = 0; i < trips.length(); i++) {
			held.put(trips.getJSONObject(i).getString("Name"), trips.getJSONObject(i));
		}
		assertEquals("[Chicago, Denver]", held.keySet().toString());
		assertEquals("AA", held.get("Chicago").getJSONArray("Flights").getJSONObject(0).getString("AirlineCode"));

		db.open();
		Cursor c = db.fetchTrip("web-1");
		c.moveToFirst();
		assertEquals("Denver", c.getString(c.getColumnIndex("name")));
		Map<String, String> local = db.fetchFlightsInTrip(c.getLong(c.getColumnIndex("_id"))).get(0);
		c.close();
		db.close();
		assertEquals("UA200 ORD-DEN", local.get("airline") + local.get("flightnumber") + " " + local.get("depart") + "-" + local.get("arrive"));
	}

	/** A sync that ends after the main screen is paused starts no more syncs: on the Track tab (Trips beside it), on Home, and after a refresh on Trips. */
	@Test
	public void aPausedMainScreenStopsSyncing() throws Exception {
		AccountFixture.logIn();
		Context ctx = RuntimeEnvironment.getApplication();
		Util.FVPreferences prefs = Util.readPreferences(ctx);
		prefs.mItinAutoSyncSeconds = 1;
		Util.writePreferences(ctx, prefs);
		// The screen starts paused, so each round of the loop begins with a resume.
		ActivityController<FlightViewPhoneActivity> main = Robolectric.buildActivity(FlightViewPhoneActivity.class).setup().pause();
		for (int tab : new int[] {FlightViewPhoneActivity.PAGE_TRACKFLIGHT, FlightViewPhoneActivity.PAGE_HOME, FlightViewPhoneActivity.PAGE_MYTRIPS}) {
			main.resume();
			((TabLayout) main.get().findViewById(R.id.tabs)).getTabAt(tab).select();
			ShadowLooper.idleMainLooper();
			Thread.sleep(3000); // the tabs' sync timers fire; each sync's result waits on the main looper
			if (tab == FlightViewPhoneActivity.PAGE_MYTRIPS)
				shadowOf(main.get()).clickMenuItem(R.id.menu_refresh); // its result comes after the pause
			main.pause();
			AccountFixture.awaitSync();
			// The last-sync time is read only after the pause and once the sync in flight has
			// ended; 50 more idle rounds, about 2.5 seconds, must leave it unchanged.
			Date last = SyncManager.getLastSyncCalled();
			for (int i = 0; i < 50; i++) {
				ShadowLooper.idleMainLooper();
				Thread.sleep(50);
			}
			assertEquals(last, SyncManager.getLastSyncCalled());
		}
	}
}
