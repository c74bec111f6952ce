/*
 * Follows one user path from start to end. The test builds a trip that holds tomorrow's AA1422,
 * opens Home and taps that flight. It then taps the departure airport on the flight screen and
 * checks the airport dialog and the airport page that dialog opens. Each screen is built with
 * Robolectric from the intent the screen before it started. await polls until the loading done in
 * the background shows up. The expected airport name and weather text come from what the data
 * server returns for this query.
 */
package com.belnovia.dialog;

import static com.belnovia.fragments.AirportsTabTest.await;
import static com.belnovia.fragments.AirportsTabTest.mainScreen;
import static com.belnovia.fragments.AirportsTabTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.flightview.FlightQuery;
import com.belnovia.flightview.FlightQueryInfo;
import com.belnovia.flightview.FlightViewPhoneActivity;
import com.belnovia.flightview.R;
import com.belnovia.flightview.SingleAirport;
import com.belnovia.flightview.SingleFlight;
import com.belnovia.flightview.Util;
import com.belnovia.flightview.UtilFlight;
import com.google.android.material.tabs.TabLayout;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Home's next trip, its flight, the airport link: the airport dialog, and a choice in it. */
@RunWith(RobolectricTestRunner.class)
public class AirportNavigationDialogTest {

	@Test
	public void airportDialogOpensTheChosenAirportPage() throws Exception {
		FlightViewPhoneActivity main = mainScreen().get();
		// a trip with tomorrow's AA1422 from Boston, as the data server reports it
		String day = LocalDate.now().plusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);
		// The query's first flight is turned into a database row through UtilFlight, so the trip
		// stores the same fields the screens read later.
		FlightQuery q = new FlightQuery(main, Util.getQuery(main, "?acid=AA1422&depdate=" + day), null, new FlightQueryInfo(true));
		Vector<ContentValues> flights = new Vector<ContentValues>();
		flights.add(new UtilFlight(main, q.getResults().getFlight(0)).populateContentValues(new ContentValues()));
		ContentValues trip = new ContentValues();
		trip.put("name", "Chicago");
		FlightViewDbHelper db = new FlightViewDbHelper(main);
		db.open();
		// The trip is written, and the database is closed, before the Home tab is selected, so the
		// list can find the trip when it loads.
		db.createTrip(trip, flights, null);
		db.close();

		((TabLayout) main.findViewById(R.id.tabs)).getTabAt(FlightViewPhoneActivity.PAGE_HOME).select();
		LinearLayout next = (LinearLayout) main.findViewById(R.id.flights);
		// The tap below goes to the child at index 1, so the test waits until the list holds at
		// least two children.
		await(() -> next.getChildCount() > 1);
		next.getChildAt(1).performClick();
		// Robolectric only records the intent from the tap and does not launch it, so the flight
		// screen is built here from that intent.
		SingleFlight flight = Robolectric.buildActivity(SingleFlight.class, shadowOf(main).getNextStartedActivity()).setup().get();
		await(() -> flight.findViewById(R.id.elite_departairportlayout).getVisibility() == View.VISIBLE);
		flight.findViewById(R.id.elite_departairportlayout).performClick();
		// The dialog is taken as the latest one Robolectric recorded after the tap on the
		// departure airport.
		AlertDialog dialog = await(() -> (AlertDialog) ShadowDialog.getLatestDialog());

		assertEquals("Boston Logan International Airport", text(dialog, R.id.airport));
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.arrivals).getVisibility());
		dialog.findViewById(R.id.currentweather).performClick();
		Intent open = shadowOf(flight).getNextStartedActivity();
		// The current weather row opens the airport page with page id 3 selected, and the expected
		// value is 3.
		assertEquals(3, open.getIntExtra("selectedPageId", -1));
		SingleAirport bos = Robolectric.buildActivity(SingleAirport.class, open).setup().get();
		// The conditions load after setup, so the test waits for the text before it asserts.
		await(() -> text(bos, R.id.conditions).equals("Partly Sunny"));
		assertEquals("Partly Sunny", text(bos, R.id.conditions));
	}
}
