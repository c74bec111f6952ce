/*
 * Tests the main screen's Home tab for a signed-in user with a home airport and a saved trip, and
 * for a signed-out user with no trips. setUp starts the server, and home runs Startup until the
 * FIDS airports are cached, then builds the main screen and returns the Home fragment's view.
 * Screen content is checked through MyTripsTest.texts, which joins the visible TextView texts
 * depth-first with '|', so each expected string lists its fields in layout order. tap clicks a
 * view and returns the activity that the click started from the main screen.
 */
package com.belnovia.fragments;

import static com.belnovia.fragments.MyTripsTest.texts;
import static com.belnovia.fragments.MyTripsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.belnovia.flightview.FlightViewPhoneActivity;
import com.belnovia.flightview.Login;
import com.belnovia.flightview.R;
import com.belnovia.flightview.SingleAirport;
import com.belnovia.flightview.SingleTrip;
import com.belnovia.flightview.Startup;
import com.belnovia.flightview.Util;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Home tab: home-airport delays and weather, the next trip, and its shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {

	private Context mCtx;
	/**
	 * Set by home(), so tap works only after home() has run.
	 */
	private FlightViewPhoneActivity mMain;

	@Before
	public void setUp() throws Exception {
		standin.StandInServer.start();
		mCtx = RuntimeEnvironment.getApplication();
	}

	/** The main screen on its Home tab (page 0), once the splash has fetched the FIDS airports. */
	private View home() throws Exception {
		// Built without an intent, only to fill the FIDS cache. until fails the test if the cache
		// stays empty for about 10 s.
		Robolectric.buildActivity(Startup.class).setup();
		until(() -> !Util.getFidsAirports(mCtx).isEmpty());
		mMain = Robolectric.buildActivity(FlightViewPhoneActivity.class).setup().get();
		((TabLayout) mMain.findViewById(R.id.tabs)).getTabAt(FlightViewPhoneActivity.PAGE_HOME).select();
		// get() throws NoSuchElementException if no Home fragment is attached after the tab
		// switch.
		return mMain.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof Home).findFirst().get().getView();
	}

	private Intent tap(View home, int id) {
		home.findViewById(id).performClick();
		return shadowOf(mMain).getNextStartedActivity();
	}

	@Test
	public void homeAirportDelaysWeatherNextTripAndShortcuts() throws Exception {
		// Saved before home() builds the main screen, so the trip is already in the DB. The 1
		// gives tomorrow in SFO's zone, and row 0 makes a new trip.
		MyTripsTest.saveToTrip(mCtx, "UA915", "SFO", 1, 0).findViewById(R.id.savebutton).performClick(); // tomorrow
		// An email and home airport BOS are written before home() runs, so the tab is built as for
		// a signed-in user.
		Util.FVPreferences p = Util.readPreferences(mCtx);
		p.mEmail = "ann@example.com";
		p.mAirport = "BOS";
		Util.writePreferences(mCtx, p);
		View home = home();
		until(() -> texts(home).contains("My Home Airport - BOS|BOS Delays|Major Delays|BOS|Boston|64°F|/18°C|Partly Sunny|"));
		// The expected date is tomorrow in SFO's zone, the same day the trip was saved for.
		String day = java.time.format.DateTimeFormatter.ofPattern("MMM d").format(java.time.LocalDate.now(standin.Schedule.AIRPORTS.get("SFO").zone).plusDays(1));
		assertTrue(texts(home).contains("My Next Trip|Boston, MA|" + day + "|UA|915|San Francisco to Boston|"));
		assertTrue(texts(home).contains("|SFO|San Francisco|59°F|/15°C|Fog|")); // the trip's airports' weather

		Intent delays = tap(home, R.id.delaylayout);
		assertEquals(SingleAirport.class.getName(), delays.getComponent().getClassName());
		assertEquals("BOS", delays.getStringExtra("code"));
		assertEquals(2, delays.getIntExtra("selectedPageId", -1)); // the Delays tab
		// The other shortcuts open the same airport screen on page 1 for departures and page 0 for
		// arrivals.
		assertEquals(1, tap(home, R.id.departureslayout).getIntExtra("selectedPageId", -1));
		assertEquals(0, tap(home, R.id.arrivalslayout).getIntExtra("selectedPageId", -1));
		((android.widget.LinearLayout) home.findViewById(R.id.flights)).getChildAt(0).performClick();
		// The first row of the flights layout opens the trip screen.
		assertEquals(SingleTrip.class.getName(), shadowOf(mMain).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signedOutAsksToSignInAndNoTripGoesToTrips() throws Exception {
		View home = home();
		until(() -> texts(home).contains("+ Add a trip"));
		// Signed out, the home-airport block is hidden, and its place asks the user to sign in.
		assertEquals(View.GONE, home.findViewById(R.id.homeairportlayout).getVisibility());
		Intent login = tap(home, R.id.sethomeairportlayout);
		assertEquals(Login.class.getName(), login.getComponent().getClassName());
		// The Login intent carries "finish" set to true.
		assertTrue(login.getBooleanExtra("finish", false));
		// Adding a trip with none saved switches to the Trips tab rather than starting another
		// screen.
		home.findViewById(R.id.addtriplayout).performClick();
		assertEquals(FlightViewPhoneActivity.PAGE_MYTRIPS, ((TabLayout) mMain.findViewById(R.id.tabs)).getSelectedTabPosition());
	}
}
