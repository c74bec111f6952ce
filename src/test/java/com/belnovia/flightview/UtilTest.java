/*
 * Checks Util's helpers under Robolectric, which supplies the Context for the preference-driven
 * ones. The units helpers format weather, wind, altitude, speed and pressure by the stored mUnits
 * flag. The other tests cover date and time formatting, the flight query URL, status colour codes,
 * the home-region bundle, and which trips count as current or future compared with the clock.
 */
package com.belnovia.flightview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.belnovia.fvxml.Flight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * The assertions show true as imperial and false as metric.
	 */
	private void setUnits(boolean imperial) {
		Util.FVPreferences p = Util.readPreferences(ctx);
		p.mUnits = imperial;
		Util.writePreferences(ctx, p);
	}

	@Test
	public void unitsFollowTheSetting() {
		setUnits(false);
		// In metric mode the two halves swap, so the °C value leads.
		assertEquals("22°C / 72°F", Util.weatherStringUnits("72°F / 22°C", ctx));
		assertEquals("Sunny 22°C", Util.weatherSingleStringUnits("Sunny 72°F / 22°C", ctx));
		assertEquals("16 km/h / 10 mph", Util.windSpeedStringUnits("10 mph / 16 km/h", ctx));
		// 35000 × 0.3048 = 10668 metres.
		assertEquals("10668 meters", Util.altitudeStringUnits("35,000 feet", ctx));
		// (30 − 32) × 5 / 9 = −1.1, which shows as −1°C.
		assertEquals("-1°C", Util.weatherSingleStringUnits("30°F", ctx));
		setUnits(true);
		assertEquals("72°F / 22°C", Util.weatherStringUnits("72°F / 22°C", ctx));
		// 837 / 1.609 ≈ 520.2, which shows as 520 mph.
		assertEquals("520 mph", Util.speedStringUnits("837 kph", ctx));
		// 1016 × 0.02953 ≈ 30.00 inches of mercury.
		assertEquals("30.00 in", Util.weatherSingleStringUnits("1016 mb", ctx));
		assertEquals("n/a", Util.pressureStringUnits("n/a", ctx));
	}

	@Test
	public void datesAndTimesDropTheYear() {
		assertEquals("Mar 8 - Mar 12", Util.dateStringLocaleNoYear("Mar 8, 2024 - Mar 12", ctx));
		assertEquals("2:05 PM", Util.DateTimeConvert_DateTimeCompare_to_TimeDisplay("2008-04-15 14:05:00"));
		// Text that cannot be parsed comes back unchanged rather than failing.
		assertEquals("garbage", Util.DateTimeConvert_DateTimeCompare_to_TimeDisplay("garbage"));
		assertEquals("Sun", Util.getDayOfWeekAbbrev(java.util.Calendar.SUNDAY));
		// Months are zero-based, as in Calendar, so 11 gives "Dec".
		assertEquals("Dec", Util.getMonthAbbrev(11));
		String s = Util.timeDateStringLocaleNoYear("10:35 AM, Apr 15, 2008", ctx);
		assertTrue(s, s.startsWith("10:35") && s.endsWith(", Apr 15"));
	}

	@Test
	public void queryUrlCarriesThePredicate() {
		// The month argument 3 becomes "04" in depdate, which shows it is zero-based too.
		String q = Util.getQueryString(3, "AA", "1422", 2008, 3, 5, "BOS", "ORD", null, null);
		assertEquals("?acid=AA1422&depdate=20080405&depap=BOS&arrap=ORD", q);
		Uri u = Uri.parse(Util.getQuery(ctx, q));
		assertEquals("localhost", u.getHost());
		assertEquals("/flight", u.getPath());
		assertEquals("AA1422", u.getQueryParameter("acid"));
		assertEquals("ORD", u.getQueryParameter("arrap"));
		assertEquals(Util.getAppVersion(ctx), u.getQueryParameter("ver"));
		assertNull(u.getQueryParameter("wmp"));
		// wmp=1 is added only when the third argument is true.
		assertEquals("1", Uri.parse(Util.getQuery(ctx, q, true)).getQueryParameter("wmp"));
	}

	@Test
	public void statusColoursAndHomeRegion() {
		// The codes are 1 for delayed or cancelled, 0 for normal progress, and 2 for no status or
		// null.
		assertEquals(1, Util.getColorFromStatus("Delayed 45 min"));
		assertEquals(1, Util.getColorFromStatus("Cancelled"));
		assertEquals(0, Util.getColorFromStatus("Landed"));
		assertEquals(0, Util.getColorFromStatus("Scheduled"));
		assertEquals(2, Util.getColorFromStatus("Unmatched Flight - No Status"));
		assertEquals(2, Util.getColorFromStatus(null));

		Bundle b = Util.createHomeBundle("MA");
		assertEquals("US", b.getString("HomeCountry"));
		assertEquals("MA", b.getString("HomeState"));
		assertEquals("MA", b.getString("_Home"));
		assertEquals("CA", Util.createHomeBundle("Canada").getString("HomeCountry"));
		// "Unspecified" gives an empty country, not "US".
		assertEquals("", Util.createHomeBundle("Unspecified").getString("HomeCountry"));
	}

	/**
	 * The map holds only the UTC departure, offset from now in milliseconds, and the status, which
	 * are the two keys the trip checks read.
	 */
	private static HashMap<String, String> flight(long departFromNowMs, String status) {
		HashMap<String, String> f = new HashMap<String, String>();
		f.put("departcompareutc", Flight.UTCDATECOMPAREFORMAT.format(new Date(System.currentTimeMillis() + departFromNowMs)));
		f.put("status", status);
		return f;
	}

	@Test
	public void currentAndFutureTrips() {
		ArrayList<HashMap<String, String>> soon = new ArrayList<HashMap<String, String>>();
		// 2 hours ahead counts as current, 10 hours ahead as future, and 3 hours past and landed
		// as not current.
		soon.add(flight(2 * 3600000L, "Scheduled"));
		assertTrue(Util.isCurrentTrip(soon));
		assertFalse(Util.isFutureTrip(soon));

		ArrayList<HashMap<String, String>> later = new ArrayList<HashMap<String, String>>();
		later.add(flight(10 * 3600000L, "Scheduled"));
		assertFalse(Util.isCurrentTrip(later));
		assertTrue(Util.isFutureTrip(later));

		ArrayList<HashMap<String, String>> done = new ArrayList<HashMap<String, String>>();
		done.add(flight(-3 * 3600000L, "Landed"));
		assertFalse(Util.isCurrentTrip(done));
	}

	/** In a zone with summer time, during its standard part, "now" holds no summer hour. */
	@Test
	public void currentTripInStandardTime() {
		TimeZone zone = TimeZone.getDefault();
		// The summer window starts six months from the current month and lasts one month, so now
		// falls in standard time.
		int summer = (Calendar.getInstance().get(Calendar.MONTH) + 6) % 12;
		try {
			TimeZone.setDefault(new SimpleTimeZone(-5 * 3600000, "Test/Standard", summer, 1, 0, 0, (summer + 1) % 12, 1, 0, 0));
			Flight.DATECOMPAREFORMAT.setTimeZone(null); // its copies take the new zone
			ArrayList<HashMap<String, String>> trip = new ArrayList<HashMap<String, String>>();
			// 5.5 hours ahead, between the 2-hour and 10-hour cases above, must count as current
			// in this zone.
			trip.add(flight(330 * 60000L, "Scheduled"));
			assertTrue(Util.isCurrentTrip(trip));
		} finally {
			// The default zone is process-wide, so it is restored even when the assertion fails.
			TimeZone.setDefault(zone);
			Flight.DATECOMPAREFORMAT.setTimeZone(null);
		}
	}
}
