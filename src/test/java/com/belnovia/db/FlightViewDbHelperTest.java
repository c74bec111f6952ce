/*
 * Runs FlightViewDbHelper on a Robolectric database, with the helper opened before and closed
 * after each test. The tests cover a trip's date range taken from its flights, a trip without
 * flights, and how a delete or an edit behaves when it is given a Handler, as from a screen, or
 * null, as from the sync.
 */
package com.belnovia.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class FlightViewDbHelperTest {
	private FlightViewDbHelper mDb;
	/**
	 * Passing this Handler marks a change as coming from a screen; null marks it as coming from
	 * the sync.
	 */
	private final Handler mScreen = new Handler(Looper.getMainLooper());

	@Before
	public void open() {
		mDb = new FlightViewDbHelper(RuntimeEnvironment.getApplication());
		mDb.open();
	}

	@After
	public void close() {
		mDb.close();
	}

	/**
	 * Takes times in depart/arrive pairs. Flight numbers come from the even index, so the pairs
	 * give 100, 102 and so on; every flight carries the trip's apiid.
	 */
	private long trip(String apiId, String... departArrive) {
		ContentValues trip = new ContentValues();
		trip.put("name", "Spring trip");
		trip.put("apiid", apiId);
		Vector<ContentValues> flights = new Vector<ContentValues>();
		for (int i = 0; i < departArrive.length; i += 2) {
			ContentValues f = new ContentValues();
			f.put("airline", "AA");
			f.put("flightnumber", Integer.toString(100 + i));
			f.put("departcompare", departArrive[i]);
			f.put("arrivecompare", departArrive[i + 1]);
			f.put("apiid", apiId);
			flights.add(f);
		}
		return mDb.createTrip(trip, flights, null);
	}

	@Test
	public void tripDatesSpanItsFlights() {
		// The flights are given out of order: 100 is on Mar 12 and 102 on Mar 8.
		long id = trip("", "2024-03-12 18:00:00", "2024-03-12 21:30:00", "2024-03-08 10:15:00", "2024-03-08 13:00:00");
		// With the fourth argument true, the range widens to whole days and gets a "date" label;
		// with false it runs from the earliest departure to the latest arrival.
		HashMap<String, String> days = mDb.calculateTripDates(id, null, null, true, false, null);
		assertEquals("2024-03-08 00:00:00", days.get("startdate"));
		assertEquals("2024-03-12 23:59:59", days.get("enddate"));
		assertEquals("Mar 8 - Mar 12", days.get("date"));
		HashMap<String, String> limits = mDb.calculateTripDates(id, null, null, false, false, null);
		assertEquals("2024-03-08 10:15:00", limits.get("startdate"));
		assertEquals("2024-03-12 21:30:00", limits.get("enddate"));
		// flights come back in departure order
		assertEquals("102", mDb.fetchFlightsInTrip(id).get(0).get("flightnumber"));
	}

	@Test
	public void tripWithoutFlightsHasNoFlightList() {
		long id = trip("");
		// A trip without flights gives null rather than an empty list.
		assertNull(mDb.fetchFlightsInTrip(id));
		assertEquals("", mDb.calculateTripDates(id, null, null, true, false, null).get("date"));
	}

	@Test
	public void screenDeleteOfSyncedTripWaitsForTheServer() {
		long synced = trip("T-1", "2024-03-08 10:15:00", "2024-03-08 13:00:00");
		long local = trip("", "2024-03-09 10:15:00", "2024-03-09 13:00:00");
		// The synced trip is expected to stay in state 2, waiting for the account server, while
		// the local trip is removed at once.
		mDb.deleteTrip(synced, mScreen);
		mDb.deleteTrip(local, mScreen);
		// The trip waiting for deletion no longer counts as a trip.
		assertEquals(0, mDb.fetchNumTrips());
		Cursor pending = mDb.fetchAllTripsWithState(2);
		assertEquals(1, pending.getCount());
		pending.close();
		assertFalse(mDb.fetchTrip(local).getCount() > 0);
		// the account server confirmed: the sync removes it
		mDb.deleteTrip(synced, null);
		// A null-handler delete removes the row outright.
		assertEquals(0, mDb.fetchTrip(synced).getCount());
	}

	@Test
	public void screenEditMarksSyncedFlightChanged() {
		long id = trip("T-2", "2024-03-08 10:15:00", "2024-03-08 13:00:00");
		long flight = Long.parseLong(mDb.fetchFlightsInTrip(id).get(0).get("_id"));
		ContentValues synced = new ContentValues();
		synced.put("_id", flight);
		synced.put("syncstate", 0);
		// Marks the flight as synced (syncstate 0) through a sync-style update first, so the
		// screen edit below has a synced flight to change.
		mDb.updateFlight(synced, null);
		ContentValues notes = new ContentValues();
		notes.put("_id", flight);
		notes.put("notes", "window seat");
		mDb.updateFlight(notes, mScreen);
		// Field values come back as strings; the screen edit is expected to set syncstate from 0
		// to 1.
		assertEquals("1", mDb.fetchFlightField(flight, "syncstate"));
		assertEquals("window seat", mDb.fetchFlightField(flight, "notes"));
	}
}
