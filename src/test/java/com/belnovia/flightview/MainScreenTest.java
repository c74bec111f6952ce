/*
 * Builds FlightViewPhoneActivity with Robolectric and checks its tab titles and default tab, then
 * drives the Track tab's flight search. The first test does what the system search dialog would
 * do: it reads the activity's searchable metadata, asks SearchManager for suggestions for the
 * typed text, and sends the picked suggestion back as a new intent that must fill the airline
 * field. The second test checks that a com.belnovia.SHOWFLIGHT intent starts SingleFlight with its
 * extras once, and not again after a pause and resume.
 */
package com.belnovia.flightview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.belnovia.fragments.TrackFlightTest;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The main screen: its five tabs, a look-up suggestion tracked from Track, the "show flight" intent. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * An explicit intent for the main activity with no action or extras; each test adds what it
	 * needs.
	 */
	private static Intent main() {
		return new Intent(RuntimeEnvironment.getApplication(), FlightViewPhoneActivity.class);
	}

	@Test
	public void fiveTabsAndAPickedSuggestionTracksItsFlight() throws Exception {
		standin.StandInServer.start();
		ActivityController<FlightViewPhoneActivity> c = Robolectric.buildActivity(FlightViewPhoneActivity.class, main()).setup();
		FlightViewPhoneActivity a = c.get();
		TabLayout tabs = (TabLayout) a.findViewById(R.id.tabs);
		String[] titles = { "Home", "Trips", "Track", "Airports", "Options" };
		for (int i = 0; i < 5; i++) {
			assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
		}
		// Index 2 is Track, so the screen opens on the Track tab.
		assertEquals(2, tabs.getSelectedTabPosition());

		// Track by flight: a tap on the airline field starts the look-up; the search dialog asks the
		// searchable's suggestions for the typed text and sends the picked one back
		View page = TrackFlightTest.trackTab(c, "byflight");
		EditText airline = (EditText) page.findViewById(R.id.airline);
		airline.performClick();
		// The searchable configuration comes from the activity's manifest metadata, which these
		// steps require.
		SearchableInfo searchable = SearchableInfo.getActivityMetaData(a,
				a.getPackageManager().getActivityInfo(a.getComponentName(), PackageManager.GET_META_DATA), 0);
		// Exactly one suggestion row matches "delta", and its intent-data column holds what the
		// dialog would put in the selection intent's data URI.
		Cursor row = ((SearchManager) a.getSystemService(Context.SEARCH_SERVICE)).getSuggestions(searchable, "delta");
		assertEquals(1, row.getCount());
		row.moveToFirst();
		String picked = row.getString(row.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
		// The selection intent uses the searchable's suggest action and carries the typed query;
		// the airline field then shows the code followed by the full name.
		c.newIntent(new Intent(searchable.getSuggestIntentAction(), Uri.parse(picked))
				.putExtra(SearchManager.USER_QUERY, "delta"));
		assertEquals("DL - Delta Air Lines", airline.getText().toString());

		// an intent other than a search or a selection changes nothing
		c.newIntent(new Intent(Intent.ACTION_VIEW).putExtra(SearchManager.USER_QUERY, "JFK"));
		assertEquals("DL - Delta Air Lines", airline.getText().toString());

		((EditText) page.findViewById(R.id.flightnumber)).setText("401");
		// The search puts only the airline code into the SingleFlight intent, not the displayed
		// name, together with the typed number.
		page.findViewById(R.id.search).performClick();
		Intent flight = TrackFlightTest.next(a);
		assertEquals(SingleFlight.class.getName(), flight.getComponent().getClassName());
		assertEquals("DL", flight.getStringExtra("airline"));
		assertEquals("401", flight.getStringExtra("flightnumber"));
	}

	@Test
	public void showFlightIntentOpensSingleFlightOnce() {
		Intent show = main().setAction("com.belnovia.SHOWFLIGHT").putExtra("airline", "AA").putExtra("flightnumber", "100");
		ActivityController<FlightViewPhoneActivity> c = Robolectric.buildActivity(FlightViewPhoneActivity.class, show).setup();
		Intent flight = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(SingleFlight.class.getName(), flight.getComponent().getClassName());
		assertEquals("AA", flight.getStringExtra("airline"));
		assertEquals("100", flight.getStringExtra("flightnumber"));

		// Nothing is started after the pause and resume, so the show-flight intent is acted on
		// only once.
		c.pause().resume();
		assertNull(shadowOf(c.get()).getNextStartedActivity());
	}
}
