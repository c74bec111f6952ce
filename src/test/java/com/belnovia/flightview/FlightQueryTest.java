package com.belnovia.flightview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belnovia.fvxml.Flight;
import com.belnovia.fvxml.FlightResults;

import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Flight status searches (jobs J13-J15) through FlightQuery against the stand-in data server,
 * whose answers come from stubs/standin/flights.txt and the current time.
 */
@RunWith(RobolectricTestRunner.class)
public class FlightQueryTest {

	private Context mCtx;

	@Before
	public void setUp() throws Exception {
		standin.StandInServer.start();
		mCtx = RuntimeEnvironment.getApplication();
	}

	/** Today at an airport, as TrackFlight writes it (yyyyMMdd). */
	private static LocalDate today(String airport) {
		return LocalDate.now(standin.Schedule.AIRPORTS.get(airport).zone);
	}

	private FlightResults search(String predicate) {
		FlightQuery q = new FlightQuery(mCtx, Util.getQuery(mCtx, predicate), null, new FlightQueryInfo(true));
		assertTrue(q.getSuccess());
		assertFalse(q.getOffline());
		assertNull(q.getException());
		return q.getResults();
	}

	@Test
	public void flightNumberQueryFindsThatFlightWithItsStatusAndTimes() {
		LocalDate day = today("BOS");
		FlightResults r = search("?acid=AA1422&depdate=" + day.format(DateTimeFormatter.BASIC_ISO_DATE));
		assertEquals(1, r.getNumFlights());
		Flight f = r.getFlight(0);
		assertEquals("AA", f.getAirlineCode());
		assertEquals("1422", f.getFlightNumber());
		assertEquals("BOS", f.getDeparture().getAirportCode());
		assertEquals("ORD", f.getArrival().getAirportCode());
		assertEquals("B-B31", f.getDeparture().getTerminalGate());
		standin.Schedule.Leg leg = standin.Schedule.leg(standin.Schedule.byNumber("AA", "1422").get(0), day, Instant.now());
		assertEquals(leg.status, f.getFlightStatus());
		// 06:30 in Boston, 45 minutes late (flights.txt); shown without the year
		assertEquals(day + " 06:30:00", f.getDeparture().getScheduled());
		assertEquals(day + " 07:15:00", f.getDepartCompare());
		assertTrue(f.getSchedDepart().startsWith("6:30 AM, "));

		// the row the screens pass on: labels for the late departure, and the query that finds it again
		UtilFlight uf = new UtilFlight(mCtx, f);
		assertEquals("Late", uf.mDepartSchedStatus);
		assertEquals(2, uf.mAllDepartLabels.split("\n").length);
		assertEquals(1, search(uf.mQuery).getNumFlights());
	}

	@Test
	public void routeQueryFindsTheRoutesFlightsOfThatAirlineAndTimeOfDay() {
		String date = today("SFO").format(DateTimeFormatter.BASIC_ISO_DATE);
		FlightResults r = search("?depap=SFO&arrap=BOS&al=&depdate=" + date + "&dephr=0800");
		assertEquals(1, r.getNumFlights());
		assertEquals("UA", r.getFlight(0).getAirlineCode());
		assertEquals("915", r.getFlight(0).getFlightNumber());
		// the same route in the evening, or of another airline, has none
		assertEquals(0, search("?depap=SFO&arrap=BOS&al=&depdate=" + date + "&dephr=1900").getNumFlights());
		assertEquals(0, search("?depap=SFO&arrap=BOS&al=AA&depdate=" + date).getNumFlights());
	}

	@Test
	public void queryWithNoMatchGivesNoFlightsAndNoError() {
		FlightResults r = search("?acid=ZZ999&depdate=" + today("BOS").format(DateTimeFormatter.BASIC_ISO_DATE));
		assertEquals(0, r.getNumFlights());
	}
}
