/*
 * Runs one scenario against StandInServer, with each stage depending on the one before it. Two
 * flights are saved into trip 1, the trip is opened from My Trips, and then one SingleTrip and one
 * FlightViewDbHelper are shared through refresh, delete, the Info tab edits and share. The row id
 * of AA1422 is read before the delete, and the refresh check relies on it. After the delete only
 * AA2301 is left, which sets the trip's earliest flight for the start-date check. The rename on
 * the Info tab also shows up in the share subject.
 */
package com.belnovia.flightview;

import static com.belnovia.fragments.MyTripsTest.saveToTrip;
import static com.belnovia.fragments.MyTripsTest.texts;
import static com.belnovia.fragments.MyTripsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;

import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.fragments.MyTripsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** A trip's details from My Trips: flights by day, refresh, delete a flight, edit name and dates, share. */
@RunWith(RobolectricTestRunner.class)
public class SingleTripTest {

	@Test
	public void tripDetailsByDayRefreshDeleteEditAndShare() throws Exception {
		standin.StandInServer.start();
		Context ctx = RuntimeEnvironment.getApplication();
		saveToTrip(ctx, "AA1422", "BOS", 0, 0).findViewById(R.id.savebutton).performClick();
		saveToTrip(ctx, "AA2301", "ORD", 1, 1);
		FlightViewDbHelper db = new FlightViewDbHelper(ctx).open();
		// The id comes back as a String: it goes straight into ContentValues and is parsed with
		// Long.parseLong for fetchFlightField.
		String row = db.fetchFlightsInTrip(1).get(0).get("_id"); // AA1422, the first to depart

		// My Trips: a tap on the trip opens it
		MyTripsTest trips = new MyTripsTest();
		ExpandableListView list = trips.tripsTab();
		until(() -> list.getChildCount() > 0);
		// The trip's row only appears after the list fills, and the click on group 0 makes the
		// main activity start SingleTrip, which is picked up next.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent open = shadowOf(trips.mMain.get()).getNextStartedActivity();
		ActivityController<SingleTrip> c = Robolectric.buildActivity(SingleTrip.class, open).setup();
		SingleTrip st = c.get();
		// The day is taken in the BOS airport's zone, and its month, day and four-digit year form
		// the first group header that is expected.
		java.time.LocalDate today = java.time.LocalDate.now(standin.Schedule.AIRPORTS.get("BOS").zone);
		String days = java.time.format.DateTimeFormatter.ofPattern("MMM d, yyyy").format(today);
		ExpandableListView flights = (ExpandableListView) st.findViewById(R.id.list);
		assertEquals(2, flights.getExpandableListAdapter().getGroupCount()); // today and tomorrow
		// The expected text joins the day, the airline, the flight number, the route and the live
		// status with "|", so the first row must be AA1422.
		assertTrue(texts(flights).startsWith(days + "|AA|1422|Boston to Chicago|" + MyTripsTest.status1422() + "|"));

		// Refresh writes the server's status into the DB and the list
		ContentValues stale = new ContentValues();
		stale.put("_id", row);
		stale.put("status", "Cancelled");
		// The status is made stale in the DB first, so the wait below only ends once the refresh
		// has written the server's value back.
		db.updateFlight(stale, null);
		shadowOf(st).clickMenuItem(R.id.menu_refresh);
		until(() -> !"Cancelled".equals(db.fetchFlightField(Long.parseLong(row), "status")));
		until(() -> texts(st.findViewById(R.id.list)).startsWith(days + "|AA|1422|Boston to Chicago|" + MyTripsTest.status1422() + "|"));

		// Delete the first flight through its context menu
		flights = (ExpandableListView) st.findViewById(R.id.list);
		// Child 0 is the day header, so child 1 is the first flight row, AA1422.
		flights.showContextMenuForChild(flights.getChildAt(1));
		assertEquals("Delete flight \"Boston to Chicago\"", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0).toString());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
		// Trip 1 now holds only AA2301.
		assertEquals(1, db.fetchFlightsInTrip(1).size());

		// Info tab: a new name, and the start date picked in CalendarView
		st.getSupportActionBar().setSelectedNavigationItem(SingleTrip.TAB_INFO);
		((EditText) st.findViewById(R.id.name)).setText("Dallas run");
		st.findViewById(R.id.startdatelayout).performClick();
		Intent pick = shadowOf(st).getNextStartedActivity();
		assertTrue(pick.hasExtra("latest")); // no start after the trip's first flight
		c.pause(); // the calendar covers the trip
		Activity cal = Robolectric.buildActivity(CalendarView.class, pick).setup().get();
		GridView grid = (GridView) cal.findViewById(R.id.grid);
		shadowOf(grid).performItemClick(48); // next month: after the trip's first flight, refused
		// The calendar reports the refusal by starting ModalDialog, and building that activity is
		// what shows the alert checked below.
		Robolectric.buildActivity(ModalDialog.class, shadowOf(cal).getNextStartedActivity()).setup();
		assertEquals("Cannot set trip start date later than earliest flight's depart date or trip end date.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The grid position of the 1st shifts with the weekday the month starts on, so it is found
		// by its text rather than by a fixed index.
		int first = 7;
		while (!"1".equals(((android.widget.TextView) grid.getAdapter().getView(first, null, grid)).getText().toString()))
			first++;
		shadowOf(grid).performItemClick(first); // the 1st of this month
		// Robolectric does not pass results between activities built apart, so the calendar's
		// result intent is delivered to SingleTrip by hand before it resumes.
		shadowOf(st).receiveResult(pick, Activity.RESULT_OK, shadowOf(cal).getResultIntent());
		c.resume();
		Cursor t = db.fetchTrip(1);
		assertEquals("Dallas run", t.getString(t.getColumnIndexOrThrow("name")));
		// The stored start date carries a time part, so only the ISO date prefix from
		// LocalDate.toString is compared.
		assertTrue(t.getString(t.getColumnIndexOrThrow("startdate")).startsWith(today.withDayOfMonth(1).toString()));

		// Share offers the trip's e-mail text to the mail apps
		android.content.pm.ResolveInfo mail = new android.content.pm.ResolveInfo();
		mail.activityInfo = new android.content.pm.ActivityInfo();
		mail.activityInfo.packageName = mail.activityInfo.name = "example.mail";
		mail.activityInfo.nonLocalizedLabel = "Mail";
		// This registers a single app that takes plain-text ACTION_SEND, so share has exactly one
		// mail target to offer.
		shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
		shadowOf(st).clickMenuItem(R.id.menu_share);
		// Share starts an intent that carries the mail app's own intent in EXTRA_INTENT, and that
		// inner intent is the one checked.
		Intent share = shadowOf(st).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("example.mail", share.getPackage());
		assertEquals("Trip Status from skytrack Elite: My itinerary for Dallas run", share.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
