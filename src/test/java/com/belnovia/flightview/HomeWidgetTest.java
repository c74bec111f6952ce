/*
 * Seeds tracked flights straight into the app's database through FlightViewDbHelper, then builds
 * the home-screen widget with Robolectric's AppWidgetManager shadow and inspects the rows it
 * inflated. The first test checks row order and each row's gate label, then follows a row tap
 * through the main activity's com.belnovia.SHOWFLIGHT action into SingleFlight. The second checks
 * that a 110 dp widget height on an xhdpi screen limits how many rows are shown. Each track call
 * adds a row, so a test's expected counts include every flight it seeds.
 */
package com.belnovia.flightview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.fvxml.Flight;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The home-screen widget lists the tracked flights; a row's tap opens the flight. */
@RunWith(RobolectricTestRunner.class)
public class HomeWidgetTest {

	/** A tracked flight row as the app stores it, departing and arriving minutes from now. */
	static long track(String airline, String number, String from, String to, String status,
			long departMinutes, long arriveMinutes, String departGate, String arriveGate) {
		// Times are offsets from now in minutes, converted to milliseconds, so -120 puts the
		// departure two hours in the past.
		Date dep = new Date(System.currentTimeMillis() + departMinutes * 60000L);
		Date arr = new Date(System.currentTimeMillis() + arriveMinutes * 60000L);
		ContentValues v = new ContentValues();
		v.put("airline", airline);
		v.put("flightnumber", number);
		v.put("depart", from);
		v.put("arrive", to);
		v.put("status", status);
		// The departure instant is written into four columns and the arrival instant into two,
		// each in the Flight format named for that column.
		v.put("scheddepart", Flight.SCHEDFORMAT.format(dep));
		v.put("departcompare", Flight.DATECOMPAREFORMAT.format(dep));
		v.put("departcompareutc", Flight.UTCDATECOMPAREFORMAT.format(dep));
		v.put("arrivecompareutc", Flight.UTCDATECOMPAREFORMAT.format(arr));
		v.put("departdata", Flight.SCHEDFORMAT.format(dep));
		v.put("arrivedata", Flight.SCHEDFORMAT.format(arr));
		v.put("departtermgate", departGate);
		v.put("arrivetermgate", arriveGate);
		// The helper is opened and closed around the single insert, and the returned row id is
		// passed back, though neither test uses it.
		FlightViewDbHelper db = new FlightViewDbHelper(RuntimeEnvironment.getApplication());
		db.open();
		long row = db.createFlight(v, null);
		db.close();
		return row;
	}

	/**
	 * Reads the text of the TextView with the given id inside a row or window; the cast fails if
	 * the id names another kind of view.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void widgetListsTwoTrackedFlightsAndRowTapOpensSingleFlight() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// stored in departure order: the cancelled flight first, the one in the air after it
		track("AA", "1422", "BOS", "ORD", "Cancelled", -120, 45, "B-B31", "3-H14");
		// With -60 and 240 minutes, the departure is past and the arrival still ahead, matching In
		// Air; the first flight's -120/45 window also spans now, but its status is Cancelled.
		track("UA", "915", "SFO", "BOS", "In Air", -60, 240, "3-F12", "C-C15");

		AppWidgetManager awm = AppWidgetManager.getInstance(ctx);
		// createWidget runs the Widget provider for a new id with the widget layout, and
		// getViewFor returns the views it built, whose list holds one child per row.
		int id = shadowOf(awm).createWidget(Widget.class, R.layout.widget);
		ViewGroup list = shadowOf(awm).getViewFor(id).findViewById(R.id.list);

		// header, then in-air flights before the upcoming (cancelled) ones
		assertEquals(3, list.getChildCount());
		// Child 0 is the header, so the flight rows start at index 1.
		View inAir = list.getChildAt(1), cancelled = list.getChildAt(2);
		// An in-air row labels its gate as the arrival gate and shows the arrival terminal-gate
		// C-C15; the cancelled row shows the departure one, B-B31.
		assertEquals("UA 915 In Air Arr at: C-C15", text(inAir, R.id.airline) + " " + text(inAir, R.id.flightnumber)
				+ " " + text(inAir, R.id.status) + " " + text(inAir, R.id.termgatelabel) + " " + text(inAir, R.id.termgate));
		assertEquals("AA 1422 Cancelled Dep from: B-B31", text(cancelled, R.id.airline) + " " + text(cancelled, R.id.flightnumber)
				+ " " + text(cancelled, R.id.status) + " " + text(cancelled, R.id.termgatelabel) + " " + text(cancelled, R.id.termgate));
		// With flights present, the no-flights message is INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, shadowOf(awm).getViewFor(id).findViewById(R.id.noflights).getVisibility());

		// a tap on the in-air row: the main screen's "show flight" action, then the flight
		inAir.findViewById(R.id.flight).performClick();
		// The row's tap is recorded as the next activity started by the application itself.
		Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.belnovia.SHOWFLIGHT", tap.getAction());
		// Built with the tap's intent, the main activity starts SingleFlight for the tapped
		// flight, and that forwarded intent then builds SingleFlight.
		FlightViewPhoneActivity main = Robolectric.buildActivity(FlightViewPhoneActivity.class, tap).setup().get();
		Intent show = shadowOf(main).getNextStartedActivity();
		assertEquals(SingleFlight.class.getName(), show.getComponent().getClassName());
		View single = Robolectric.buildActivity(SingleFlight.class, show).setup().get().getWindow().getDecorView();
		// SingleFlight's flight number field holds the number without the airline code.
		assertEquals("915 In Air", text(single, R.id.flightnumber) + " " + text(single, R.id.status));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void rowCountFollowsTheWidgetHeightInDp() {
		for (int i = 0; i < 4; i++) {
			// Seeds four flights numbered 100 to 103 that depart 60 to 63 minutes from now, share
			// one arrival time and have empty arrival gates.
			track("AA", "10" + i, "BOS", "ORD", "Scheduled", 60 + i, 200, "B-B3" + i, "");
		}
		AppWidgetManager awm = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		int id = shadowOf(awm).createWidget(Widget.class, R.layout.widget);
		// the launcher resizes the widget to two cells: 110 dp high
		Bundle size = new Bundle();
		// Min and max height are both 110 dp, so the provider sees the same height whichever bound
		// it reads.
		size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 110);
		size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 110);
		awm.updateAppWidgetOptions(id, size);
		ViewGroup list = shadowOf(awm).getViewFor(id).findViewById(R.id.list);
		// Of the four seeded flights, three fit at 110 dp, so the list holds the header plus three
		// rows.
		assertEquals("header and three rows", 4, list.getChildCount());
	}
}
