package com.belnovia.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belnovia.flightview.DefaultAirlines;
import com.belnovia.flightview.DefaultAirports;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/** The bundled reference databases, copied in on first open, and their look-ups. */
@RunWith(RobolectricTestRunner.class)
public class AirportDbHelperTest {

	@Test
	public void bundledAirportsAreCopiedInAndLookedUp() {
		AirportDbHelper db = new AirportDbHelper(RuntimeEnvironment.getApplication());
		db.open();
		assertEquals(DefaultAirports.VERSION, db.fetchAirportRevision());
		assertEquals("Boston Logan International Airport", db.fetchAirportName("BOS"));
		assertEquals("BOS - Boston Logan International Airport", db.fetchAirportDisplayName("BOS"));
		assertEquals("London, United Kingdom", db.fetchAirportCityState("LHR"));
		assertEquals("42.3656,-71.0096", db.fetchAirportLatLong("BOS"));
		// unknown airports: the code back, no search name (TrackFlight rejects it)
		assertEquals("XYZ", db.fetchAirportName("XYZ"));
		assertNull(db.fetchAirportSearchName("XYZ"));
		assertEquals("", db.fetchAirportLatLong("XYZ"));
		// look-up-only airports have no airport screens
		assertEquals(1, db.fetchAirportOptions("BOS"));
		assertEquals(0, db.fetchAirportOptions("ACK"));
		db.updateFIDS(new String[] {"BOS", "JFK"});
		assertTrue(db.fetchAirportFIDS("BOS"));
		assertFalse(db.fetchAirportFIDS("ORD"));
		db.close();
	}

	@Test
	public void bundledAirlinesAreCopiedIn() {
		AirlineDbHelper db = new AirlineDbHelper(RuntimeEnvironment.getApplication());
		db.open();
		assertEquals(DefaultAirlines.VERSION, db.fetchAirlineRevision());
		assertEquals("American Airlines (AA)", db.fetchAirlineName("AA"));
		List<Map<String, String>> typeahead = db.fetchAllAirlineSearchnamesList();
		for (Map<String, String> m : typeahead) {
			assertFalse("regional airlines stay out of the type-ahead", m.get("searchname").startsWith("9E"));
		}
		assertEquals(10, typeahead.size());
		db.close();
	}
}
