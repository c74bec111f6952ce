package com.belnovia.flightview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TabHost;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** J3: the main screen: its five tabs, a look-up result routed into Track, the "show flight" intent. */
@RunWith(RobolectricTestRunner.class)
public class J3Test {

	private static Intent main() {
		return new Intent(RuntimeEnvironment.getApplication(), FlightViewPhoneActivity.class);
	}

	@Test
	public void fiveTabsAndSearchResultFillsTrackField() throws Exception {
		standin.StandInServer.start();
		ActivityController<FlightViewPhoneActivity> c = Robolectric.buildActivity(FlightViewPhoneActivity.class, main()).setup();
		FlightViewPhoneActivity a = c.get();
		TabLayout tabs = (TabLayout) a.findViewById(R.id.tabs);
		String[] titles = { "Home", "Trips", "Track", "Airports", "Options" };
		for (int i = 0; i < 5; i++) {
			assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
		}
		assertEquals(2, tabs.getSelectedTabPosition());

		// Track by route: a tap on the From field starts the look-up, whose result comes back as a
		// search intent (Robolectric's TabHost keeps tab contents out of the window)
		TabHost track = (TabHost) a.findViewById(android.R.id.tabhost);
		track.setCurrentTabByTag("byroute");
		EditText from = (EditText) track.getCurrentView().findViewById(R.id.from);
		from.performClick();
		c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.USER_QUERY, "BOS - Boston, MA - Logan Intl"));
		assertEquals("BOS - Boston, MA - Logan Intl", from.getText().toString());

		// an intent other than a search or a selection changes nothing
		c.newIntent(new Intent(Intent.ACTION_VIEW).putExtra(SearchManager.USER_QUERY, "JFK"));
		assertEquals("BOS - Boston, MA - Logan Intl", from.getText().toString());
	}

	@Test
	public void showFlightIntentOpensSingleFlightOnce() {
		Intent show = main().setAction("com.belnovia.SHOWFLIGHT").putExtra("airline", "AA").putExtra("flightnumber", "100");
		ActivityController<FlightViewPhoneActivity> c = Robolectric.buildActivity(FlightViewPhoneActivity.class, show).setup();
		Intent flight = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(SingleFlight.class.getName(), flight.getComponent().getClassName());
		assertEquals("AA", flight.getStringExtra("airline"));
		assertEquals("100", flight.getStringExtra("flightnumber"));

		c.pause().resume();
		assertNull(shadowOf(c.get()).getNextStartedActivity());
	}
}
