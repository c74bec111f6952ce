package com.belnovia.flightview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.delayxml.AirportDelayResults;
import com.belnovia.delayxml.ApdAirport;
import com.belnovia.delayxml.FaaDelayStatus;
import com.belnovia.delayxml.FaaDsAirport;
import com.belnovia.fvxml.Flight;
import com.belnovia.fvxml.FlightResults;
import com.belnovia.weather.GetCombined7DaysWeatherForecast;
import com.belnovia.weather.GetCurrentWeather;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Airport data from the stand-in data server (stubs/standin/AirportData, computed from airports.txt,
 * flights.txt and weather.txt): delays through DelayQuery, the FIDS airport list and boards, and
 * the weather queries with their cache.
 */
@RunWith(RobolectricTestRunner.class)
public class AirportDataTest {

	private Context mCtx;

	@Before
	public void setUp() throws Exception {
		standin.StandInServer.start();
		mCtx = RuntimeEnvironment.getApplication();
	}

	@Test
	public void delaySummaryListsOnlyAirportsWithDelays() {
		DelayQuery q = new DelayQuery(mCtx, DelayQuery.TYPE_SUMMARY, null);
		// BOS, LAX: a late or cancelled departure; ORD, ATL, LHR: a late or cancelled arrival; SFO: a
		// late departure. JFK, DFW and BDL run on time.
		assertEquals("BOS|ORD|LAX|SFO|ATL|LHR|", q.getSummary());
		assertFalse(q.isOffline());
	}

	@Test
	public void faaStatusGivesUsAirportsOnly() {
		FaaDelayStatus s = new DelayQuery(mCtx, DelayQuery.TYPE_FAA, null).getFaaDelayStatus();
		assertTrue(Math.abs(s.getNationalStatus().getUpdated().getTime() - System.currentTimeMillis()) < 120000);
		HashMap<String, FaaDsAirport> byCode = new HashMap<String, FaaDsAirport>();
		for (FaaDsAirport a : s.getAirports()) {
			byCode.put(a.getCode(), a);
		}
		assertEquals(8, byCode.size());
		assertFalse(byCode.containsKey("LHR"));
		assertEquals("MAJOR DELAYS", byCode.get("BOS").getStatus());
		assertEquals("Average 45 minutes", byCode.get("BOS").getDepartureDelay());
		assertEquals("No delays", byCode.get("BOS").getArrivalDelay());
		assertEquals("1 cancelled", byCode.get("LAX").getDepartureDelay());
		assertEquals("1 cancelled flight(s) today", byCode.get("LAX").getAdvisory());
		assertEquals("NORMAL", byCode.get("JFK").getStatus());
		assertEquals("", byCode.get("JFK").getAdvisory());
	}

	@Test
	public void apdStatisticsAndCategories() {
		AirportDelayResults r = new DelayQuery(mCtx, DelayQuery.TYPE_APDXML, null).getAirportDelayResults();
		assertTrue(Math.abs(r.getUpdated().getTime() - System.currentTimeMillis()) < 120000);
		assertEquals(9, r.getAirports().size());
		ApdAirport bos = r.getAirport(0);
		assertEquals("BOS", bos.getAirportCode());
		// AA1422 45 minutes late, B6 615 on time
		assertEquals("MajorDelay", bos.getDeparturesStatistics().getCategory());
		assertEquals("50.0", bos.getDeparturesStatistics().getDelayValue(1).getValue());
		assertEquals("0.0", bos.getDeparturesStatistics().getDelayValue(2).getValue());
		assertEquals("50.0", bos.getDeparturesStatistics().getDelayValue(3).getValue());
		assertEquals("OnTime", bos.getArrivalsStatistics().getCategory());
		assertEquals("100.0", bos.getArrivalsStatistics().getDelayValue(1).getValue());
		// an airport without delays, and one without arrivals
		assertEquals("OnTime", r.getAirport(1).getDeparturesStatistics().getCategory());
		assertEquals("BDL", r.getAirport(8).getAirportCode());
		assertEquals("LowTraffic", r.getAirport(8).getArrivalsStatistics().getCategory());
		assertEquals(Arrays.asList("SFO"), codes(r.getDelayAirports()));
		assertEquals(Arrays.asList("BOS", "LAX"), codes(r.getMajorDelayAirports()));
	}

	private static List<String> codes(List<ApdAirport> airports) {
		List<String> codes = new ArrayList<String>();
		for (ApdAirport a : airports) {
			codes.add(a.getAirportCode());
		}
		return codes;
	}

	private String fidsUrl() {
		return mCtx.getString(R.string.fidsxml_url).replace("DEVICE", Util.getDeviceString()) + Util.getAppVersion(mCtx);
	}

	@Test
	public void fidsAirportListIsStored() {
		FIDSAirportQuery q = new FIDSAirportQuery(mCtx, fidsUrl(), null);
		assertTrue(q.getSuccess());
		String[] fids = { "BOS", "JFK", "ORD", "LAX", "SFO", "ATL", "DFW", "LHR" };
		assertArrayEquals(fids, q.getAirports());
		assertEquals(String.join("\t", fids), Util.getFidsAirports(mCtx));
	}

	@Test
	public void fidsBoardGivesAirportsFlights() {
		FlightQuery q = new FlightQuery(mCtx, fidsUrl() + "&apt=BOS&dir=Departures", null, new FlightQueryInfo(true));
		FlightResults r = q.getResults();
		assertEquals(2, r.getNumFlights());
		Flight f = r.getFlight(0);
		assertEquals("AA", f.getAirlineCode());
		assertEquals("1422", f.getFlightNumber());
		assertEquals("ORD", f.getArrival().getAirportCode());
		assertEquals("B-B31", f.getDeparture().getTerminalGate());

		r = new FlightQuery(mCtx, fidsUrl() + "&apt=BOS&dir=Arrivals", null, new FlightQueryInfo(true)).getResults();
		assertEquals(2, r.getNumFlights());
		assertEquals("SFO", r.getFlight(0).getDeparture().getAirportCode());
		assertEquals("E-E4", r.getFlight(1).getArrival().getTerminalGate());
		assertEquals("5", r.getFlight(1).getArrival().getBaggage());

		// BDL keeps no board
		r = new FlightQuery(mCtx, fidsUrl() + "&apt=BDL&dir=Departures", null, new FlightQueryInfo(true)).getResults();
		assertTrue(r == null || r.getNumFlights() == 0);
	}

	/** Runs a weather query to its end; returns whether its handler was told. */
	private static boolean run(GetCurrentWeather q) throws InterruptedException {
		final boolean[] told = { false };
		q.execute(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				told[0] = true;
			}
		});
		for (int i = 0; i < 500 && !told[0]; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		return told[0];
	}

	@Test
	public void currentWeatherIsFetchedAndCached() throws Exception {
		GetCurrentWeather q = new GetCurrentWeather(mCtx, new Vector<String>(Arrays.asList("BOS", "BDL")));
		assertTrue(run(q));
		assertTrue(q.getResult());
		assertFalse(q.getOffline());
		assertFalse(q.isRunning());

		UtilWeather w = new UtilWeather(q, "BOS");
		assertEquals("Partly Sunny", w.mConditions);
		assertEquals("03", w.mConditionsIndex);
		assertEquals("64\u00b0F / 18\u00b0C", w.mCurrentTemp);
		assertEquals("NW 12 mph / 19 km/h", w.mWind);
		assertEquals("30.02 in / 1017 mb", w.mPressure);
		assertEquals("55%", w.mHumidity);
		assertEquals(0, w.mForecastDays);
		assertTrue(Math.abs(Flight.DATECOMPAREFORMAT.parse(w.mUpdated).getTime() - System.currentTimeMillis()) < 120000);
		// BDL has no weather
		assertNull(new UtilWeather(q, "BDL").mConditions);

		FlightViewDbHelper db = new FlightViewDbHelper(mCtx);
		db.open();
		UtilWeather cached = db.fetchUtilWeather("BOS");
		assertNotNull(cached);
		assertEquals("64\u00b0F / 18\u00b0C", cached.mCurrentTemp);
		assertEquals("Partly Sunny", cached.mConditions);
		assertNull(db.fetchUtilWeather("BDL"));
		db.close();
	}

	@Test
	public void sevenDayForecastIsFetchedAndCached() throws Exception {
		GetCombined7DaysWeatherForecast q = new GetCombined7DaysWeatherForecast(mCtx, new Vector<String>(Arrays.asList("LHR")));
		assertTrue(run(q));
		UtilWeather w = new UtilWeather(q, "LHR");
		assertEquals("Rain", w.mConditions);
		assertEquals(7, w.mForecastDays);
		assertEquals("Rain", w.mPhrase.get(0));
		assertEquals("57\u00b0F / 14\u00b0C", w.mHigh.get(0));
		// the next day is the pattern's first: sunny, two degrees warmer
		assertEquals("Sunny", w.mPhrase.get(1));
		assertEquals("59\u00b0F / 15\u00b0C", w.mHigh.get(1));
		assertEquals("48\u00b0F / 9\u00b0C", w.mLow.get(1));
		assertEquals("33", w.mNightIcon.get(1));
		Calendar day = Calendar.getInstance();
		day.setTime(Flight.DATECOMPAREFORMAT.parse(w.mDayName.get(0)));
		Calendar today = Calendar.getInstance();
		today.setTime(new Date());
		assertTrue(day.get(Calendar.YEAR) == today.get(Calendar.YEAR)
				&& Math.abs(day.get(Calendar.DAY_OF_YEAR) - today.get(Calendar.DAY_OF_YEAR)) <= 1);

		FlightViewDbHelper db = new FlightViewDbHelper(mCtx);
		db.open();
		UtilWeather cached = db.fetchUtilWeather("LHR");
		assertEquals(7, cached.mForecastDays);
		assertEquals("59\u00b0F / 15\u00b0C", cached.mHigh.get(1));
		db.close();
	}
}
