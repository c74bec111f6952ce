/*
 * Runs a flight status search for a flight number the schedule does not have, and checks that the
 * query still counts as a success: not offline, no exception, and zero flights.
 */
package com.belnovia.flightview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A flight status search with no match (the found cases run through the Track tab's job tests). */
@RunWith(RobolectricTestRunner.class)
public class FlightQueryTest {

	@Test
	public void queryWithNoMatchGivesNoFlightsAndNoError() throws Exception {
		standin.StandInServer.start();
		Context ctx = RuntimeEnvironment.getApplication();
		// The departure day is today in the BOS airport's time zone, not the machine's, formatted
		// by BASIC_ISO_DATE as eight digits: year, month, day.
		String day = LocalDate.now(standin.Schedule.AIRPORTS.get("BOS").zone).format(DateTimeFormatter.BASIC_ISO_DATE);
		// The query string carries only the flight id and the date, and the null argument and
		// FlightQueryInfo(true) are passed as they stand.
		FlightQuery q = new FlightQuery(ctx, Util.getQuery(ctx, "?acid=ZZ999&depdate=" + day), null, new FlightQueryInfo(true));
		assertTrue(q.getSuccess());
		assertFalse(q.getOffline());
		assertNull(q.getException());
		assertEquals(0, q.getResults().getNumFlights());
	}
}
