package com.belnovia.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.flightview.FlightQuery;
import com.belnovia.flightview.FlightQueryInfo;
import com.belnovia.flightview.FlightViewPhoneActivity;
import com.belnovia.flightview.R;
import com.belnovia.flightview.SingleFlight;
import com.belnovia.flightview.SingleTrip;
import com.belnovia.flightview.Util;
import com.belnovia.flightview.UtilFlight;
import com.google.android.material.tabs.TabLayout;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Save a flight to a trip from SingleFlight, and the Trips tab's list, add, sort, refresh, delete and merge. */
@RunWith(RobolectricTestRunner.class)
public class MyTripsTest {

	public ActivityController<FlightViewPhoneActivity> mMain;
	private MyTrips mTrips;

	@Before
	public void setUp() throws Exception {
		standin.StandInServer.start();
	}

	public static void until(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	public static String texts(View v) {
		StringBuilder b = new StringBuilder();
		if (v.getVisibility() == View.VISIBLE && v instanceof TextView)
			b.append(((TextView) v).getText()).append('|');
		for (int i = 0; v.getVisibility() == View.VISIBLE && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			b.append(texts(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	/** What the server says of today's AA 1422 from Boston now. */
	public static String status1422() {
		LocalDate day = LocalDate.now(standin.Schedule.AIRPORTS.get("BOS").zone);
		return standin.Schedule.leg(standin.Schedule.byNumber("AA", "1422").get(0), day, java.time.Instant.now()).status;
	}

	/** SingleFlight as the Track tab opens it for a search with one result. */
	static Activity singleFlight(Context ctx, String acid, String from, int days) {
		String day = LocalDate.now(standin.Schedule.AIRPORTS.get(from).zone).plusDays(days).format(DateTimeFormatter.BASIC_ISO_DATE);
		FlightQuery q = new FlightQuery(ctx, Util.getQuery(ctx, "?acid=" + acid + "&depdate=" + day), null, new FlightQueryInfo(true));
		Intent i = new UtilFlight(ctx, q.getResults().getFlight(0)).populateIntent(new Intent(ctx, SingleFlight.class));
		return Robolectric.buildActivity(SingleFlight.class, i.putExtra("calling_page", 0)).setup().get();
	}

	private static String sChosen;

	/** Saves the flight through the menu's trip chooser row, and returns the trip screen it opens. */
	public static Activity saveToTrip(Context ctx, String acid, String from, int days, int row) throws Exception {
		Activity sf = singleFlight(ctx, acid, from, days);
		shadowOf(sf).clickMenuItem(R.id.menu_save_flight);
		ListView chooser = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
		sChosen = texts(chooser.getAdapter().getView(row, null, chooser));
		shadowOf(chooser).performItemClick(row);
		return Robolectric.buildActivity(SingleTrip.class, shadowOf(sf).getNextStartedActivity()).setup().get();
	}

	/** The main screen (back from the other screens) on its Trips tab, with its list loaded. */
	public ExpandableListView tripsTab() throws Exception {
		if (mMain == null)
			mMain = Robolectric.buildActivity(FlightViewPhoneActivity.class).setup();
		else
			mMain.pause().resume();
		((TabLayout) mMain.get().findViewById(R.id.tabs)).getTabAt(FlightViewPhoneActivity.PAGE_MYTRIPS).select();
		for (Fragment f : mMain.get().getSupportFragmentManager().getFragments())
			if (f instanceof MyTrips)
				mTrips = (MyTrips) f;
		return (ExpandableListView) mTrips.getView().findViewById(R.id.trips);
	}

	/** The trips that have their account trip id. */
	static int synced(Context ctx) {
		int n = 0;
		for (Cursor c = trips(ctx); c.moveToNext();)
			n += c.getString(c.getColumnIndexOrThrow("apiid")) != null ? 1 : 0;
		return n;
	}

	public static Cursor trips(Context ctx) {
		return new FlightViewDbHelper(ctx).open().fetchAllTrips();
	}

	/** A new trip saved and then recreated, as on a rotation, is not saved a second time. */
	@Test
	public void aSavedTripRecreatedIsNotSavedAgain() throws Exception {
		Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
		Activity sf = singleFlight(ctx, "AA1422", "BOS", 0);
		shadowOf(sf).clickMenuItem(R.id.menu_save_flight);
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(0);
		org.robolectric.android.controller.ActivityController<SingleTrip> c =
				Robolectric.buildActivity(SingleTrip.class, shadowOf(sf).getNextStartedActivity()).setup();
		c.get().findViewById(R.id.savebutton).performClick();
		c.recreate();
		View save = c.get().findViewById(R.id.savebutton);
		if (save != null && save.isShown())
			save.performClick();
		assertEquals(1, trips(ctx).getCount());
	}

	@Test
	public void saveFlightToTripsThenListAddSortRefreshAndDelete() throws Exception {
		Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
		// The chooser's first row makes a new trip named for the arrival city; Save stores it.
		Activity st = saveToTrip(ctx, "AA1422", "BOS", 0, 0);
		st.findViewById(R.id.savebutton).performClick();
		// The second row is that trip: the flight is saved to it at once, under the same day.
		Activity same = saveToTrip(ctx, "AA2301", "ORD", 0, 1);
		assertEquals(1, ((ExpandableListView) same.findViewById(R.id.list)).getExpandableListAdapter().getGroupCount());
		assertTrue(sChosen.startsWith("Chicago, IL|"));
		Cursor c = trips(ctx);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		long trip = c.getLong(c.getColumnIndexOrThrow("_id"));
		assertEquals("Chicago, IL", c.getString(c.getColumnIndexOrThrow("name")));
		assertEquals(2, new FlightViewDbHelper(ctx).open().fetchFlightsInTrip(trip).size());

		ExpandableListView list = tripsTab();
		until(() -> texts(list).contains("Chicago, IL|"));
		assertTrue(texts(list).contains("AA|1422|Boston to Chicago|"));
		assertTrue(texts(list).contains("AA|2301|Chicago to Dallas|"));

		// Add: a new trip with its generated name, saved from SingleTrip's Info tab
		shadowOf(mMain.get()).clickMenuItem(R.id.menu_add_trip);
		Intent add = shadowOf(mMain.get()).getNextStartedActivity();
		assertEquals(1, add.getIntExtra("tab", 0));
		Robolectric.buildActivity(SingleTrip.class, add).setup().get().findViewById(R.id.savebutton).performClick();
		assertEquals(2, trips(ctx).getCount());

		// Sort by name, descending: the new trip ("Trip 1") comes first
		tripsTab();
		shadowOf(mMain.get()).clickMenuItem(R.id.menu_sort);
		until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.radio_sortalpha) != null);
		Dialog sort = ShadowDialog.getLatestDialog();
		sort.findViewById(R.id.radio_sortalpha).performClick();
		sort.findViewById(R.id.radio_sortdesc).performClick();
		((android.app.AlertDialog) sort).getButton(Dialog.BUTTON_POSITIVE).performClick();
		until(() -> Util.readPreferences(ctx).mSortTrips == 0x80000000);
		until(() -> texts(list).matches("Trip 1\\|.*Chicago, IL\\|.*"));

		// A context menu dismissed without a choice leaves nothing behind: the next names its own trip
		list.showContextMenuForChild(list.getChildAt(0));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		list.showContextMenuForChild(list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1))));
		assertEquals("Delete trip \"Chicago, IL\"", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0).toString());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(1); // Cancel

		// Refresh: a stale status in the DB is replaced by the server's
		android.content.ContentValues stale = new android.content.ContentValues();
		String row = new FlightViewDbHelper(ctx).open().fetchFlightsInTrip(trip).get(0).get("_id");
		stale.put("_id", row);
		stale.put("status", "Cancelled");
		new FlightViewDbHelper(ctx).open().updateFlight(stale, null);
		shadowOf(mMain.get()).clickMenuItem(R.id.menu_refresh);
		until(() -> !"Cancelled".equals(new FlightViewDbHelper(ctx).open().fetchFlightField(Long.parseLong(row), "status")));
		until(() -> !texts(list).contains("Cancelled") && texts(list).contains(status1422()));

		// Delete: in edit mode, check the Chicago trip and delete it
		shadowOf(mMain.get()).clickMenuItem(R.id.menu_edit_trip);
		until(() -> list.getChildCount() > 1 && list.getChildAt(1).findViewById(R.id.deletebutton).getVisibility() == View.VISIBLE);
		for (int i = 0; i < 10; i++) ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		assertEquals(2, texts(list).split("Trip 1\\||Chicago, IL\\|", -1).length - 1); // each trip listed once
		list.getChildAt(1).findViewById(R.id.deletebutton).performClick();
		mTrips.mActionModeDelete.getMenu().performIdentifierAction(R.id.context_menu_delete, 0);
		c = trips(ctx);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Trip 1", c.getString(c.getColumnIndexOrThrow("name")));
		until(() -> !texts(list).contains("Chicago, IL"));
	}

	private void merge() throws Exception {
		mTrips.mActionModeMerge.getMenu().performIdentifierAction(R.id.context_menu_merge, 0);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void mergeRefusesOneTripThenMergesTwoOnTheAccount() throws Exception {
		Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
		saveToTrip(ctx, "AA1422", "BOS", 0, 0).findViewById(R.id.savebutton).performClick();
		saveToTrip(ctx, "UA915", "SFO", 0, 0).findViewById(R.id.savebutton).performClick();
		// Sign up: the log-in sync puts both trips on the new account
		android.os.Bundle b = new android.os.Bundle();
		for (String[] kv : new String[][] {{"EmailAddress", "m" + System.nanoTime() + "@example.com"}, {"Password", "secret12"}, {"FirstName", "Ann"}, {"LastName", "Lee"}})
			b.putString(kv[0], kv[1]);
		new com.belnovia.userdb.UserDbApi(ctx, null, com.belnovia.userdb.UserDbApi.USERDB_REGISTERUSER, b);
		ExpandableListView list = tripsTab();
		until(() -> synced(ctx) == 2);
		mTrips.mLastRefresh = new java.util.Date(System.currentTimeMillis() - 5 * 60000 + 4000); // the next timer refresh in 4 s
		tripsTab(); // the list now knows the trips' account ids

		shadowOf(mMain.get()).clickMenuItem(R.id.menu_merge_trips);
		until(() -> list.getChildCount() > 2 && list.getChildAt(2).findViewById(R.id.deletebutton).getVisibility() == View.VISIBLE);
		list.getChildAt(0).findViewById(R.id.deletebutton).performClick();
		merge();
		assertEquals("Please select exactly two trips to merge.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		list.getChildAt(2).findViewById(R.id.deletebutton).performClick();
		for (int i = 0; i < 100; i++) { // the timer's refresh ends while both trips are chosen
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
		merge();
		ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.editTripName) != null);
		((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.editTripName)).setText("Both");
		ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();

		until(() -> trips(ctx).getCount() == 1);
		Cursor c = trips(ctx);
		c.moveToFirst();
		assertEquals("Both", c.getString(c.getColumnIndexOrThrow("name")));
		java.util.List<String> flights = new java.util.ArrayList<>();
		for (java.util.Map<String, String> f : new FlightViewDbHelper(ctx).open().fetchFlightsInTrip(c.getLong(c.getColumnIndexOrThrow("_id"))))
			flights.add(f.get("airline") + f.get("flightnumber"));
		java.util.Collections.sort(flights);
		assertEquals("[AA1422, UA915]", flights.toString()); // each flight once: the sync matched the local rows
		assertEquals(1, synced(ctx)); // the merged trip is the account's
		until(() -> texts(list).contains("Both|") && !texts(list).contains("Chicago, IL"));
	}
}
