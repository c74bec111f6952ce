package com.belnovia.flightview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.fcm.FcmUtil;
import com.belnovia.fcm.FvIdListenerService;
import com.belnovia.fragments.TrackFlightTest;

import java.time.Instant;
import java.time.LocalDate;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.AccountServer;
import standin.Schedule;

/**
 * Flight details: AA 2301 found on the Track tab, a flight saved earlier in a trip, with
 * its Details, Map and Info tabs against the stand-in data and push-registration servers.
 */
@RunWith(RobolectricTestRunner.class)
public class FlightDetailsTest {

	/**
	 * The details screen built from the search result.
	 */
	private SingleFlight mFlight;
	/**
	 * Row id of the trip that holds the saved copy of the flight.
	 */
	private long mTrip;

	@Before
	public void open() throws Exception {
		ActivityController<FlightViewPhoneActivity> main = TrackFlightTest.startMain();
		// Firebase hands the app its token
		Robolectric.buildService(FvIdListenerService.class).create().get().onTokenRefresh();
		View page = TrackFlightTest.trackTab(main, "byflight");
		TrackFlightTest.pick(main, page.findViewById(R.id.airline), "AA - American Airlines");
		((EditText) page.findViewById(R.id.flightnumber)).setText("2301");
		page.findViewById(R.id.search).performClick();
		// next returns the intent that the search started on the main screen.
		Intent found = TrackFlightTest.next(main.get());

		// saved in a trip before, with a status since outdated and no alert
		UtilFlight saved = new UtilFlight(found.getExtras());
		// A status different from the live one, so a refresh visibly changes it.
		saved.mFlightStatus = "Delayed";
		// Alerts start off, so the first tap on the alerts control turns them on.
		saved.mAlert = "0";
		Vector<ContentValues> flights = new Vector<ContentValues>();
		flights.add(saved.populateContentValues(new ContentValues()));
		FlightViewDbHelper db = new FlightViewDbHelper(main.get());
		db.open();
		mTrip = db.createTrip(new ContentValues(), flights, null);
		db.close();
		// The screen is built only after the trip row exists.
		mFlight = Robolectric.buildActivity(SingleFlight.class, found).setup().get();
	}

	private Map<String, String> savedFlight() {
		FlightViewDbHelper db = new FlightViewDbHelper(mFlight);
		db.open();
		// The trip holds one flight, so row 0 is the one the screen updates.
		Map<String, String> row = db.fetchFlightsInTrip(mTrip).get(0);
		db.close();
		return row;
	}

	private String text(int id) {
		return ((TextView) mFlight.findViewById(id)).getText().toString();
	}

	/** A tap on a tab of the screen, once it is drawn. */
	private void tab(int position) {
		// Idles the main looper for 100 ms so the tabs are drawn before one is selected.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		ActionBar bar = mFlight.getSupportActionBar();
		bar.selectTab(bar.getTabAt(position));
	}

	/** This device's AA 2301 alerts on the push server, once n of them are (or after 10 s). */
	private Set<String> alerts(int n) throws InterruptedException {
		String token = FcmUtil.getRegistrationId(mFlight);
		for (int i = 0; i < 200 && held(token).size() != n; i++)
			Thread.sleep(50);
		return held(token);
	}

	/** The push token is kept in memory across tests, so other tests' flights may be there too. */
	private static Set<String> held(String token) {
		Set<String> flights = AccountServer.pushRegistrations(token);
		// Entries for flights other than AA 2301 are dropped, so that registrations from other
		// tests do not change the count.
		flights.removeIf(f -> !f.startsWith("AA:2301:"));
		return flights;
	}

	@Test
	public void detailsRefreshCallAirlinePreviousLegAndShare() throws Exception {
		assertEquals("American Airlines (AA)", text(R.id.airline));
		assertEquals("2301", text(R.id.flightnumber));
		assertEquals("Delayed", text(R.id.status));

		shadowOf(mFlight).clickMenuItem(R.id.menu_refresh);
		String status = Schedule.leg(Schedule.byNumber("AA", "2301").get(0), LocalDate.now(), Instant.now()).status;
		for (int i = 0; i < 200 && !text(R.id.status).equals(status); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertEquals(status, text(R.id.status));
		// A refresh must also write the new status into the saved trip row.
		assertEquals(status, savedFlight().get("status"));

		// A tap on the status bar opens CallAirline with the airline's toll-free number.
		mFlight.findViewById(R.id.statusbar).performClick();
		Intent call = shadowOf(mFlight).getNextStartedActivity();
		assertEquals(CallAirline.class.getName(), call.getComponent().getClassName());
		assertEquals("1-800-433-7300", call.getStringExtra("phonefree"));

		assertEquals("American Airlines (AA) 1422", text(R.id.prevflightvalue));
		mFlight.findViewById(R.id.prevflight).performClick();
		// The previous leg opens another SingleFlight for flight 1422.
		Intent previous = TrackFlightTest.next(mFlight);
		assertEquals(SingleFlight.class.getName(), previous.getComponent().getClassName());
		assertEquals("1422", previous.getStringExtra("flightnumber"));

		// a mail app on the device, and the app's own calendar target
		ResolveInfo mail = new ResolveInfo();
		mail.nonLocalizedLabel = "Mail";
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "com.example.mail";
		mail.activityInfo.name = "com.example.mail.Compose";
		mail.activityInfo.applicationInfo = new ApplicationInfo();
		shadowOf(mFlight.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
		shadowOf(mFlight).clickMenuItem(R.id.menu_share);
		Intent chooser = shadowOf(mFlight).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser's main intent must be aimed at the registered mail package.
		Intent toMail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals("com.example.mail", toMail.getPackage());
		assertEquals("Flight Status from flightview Elite: American Airlines (AA) 2301 ORD-DFW",
				toMail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The first initial intent in the chooser is the app's calendar dialog.
		Intent calendar = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		assertEquals("com.belnovia.dialog.CalendarDialogActivity", calendar.getComponent().getClassName());
	}

	/** A flight handed over without a status and saved nowhere opens on its details and shares. */
	@Test
	public void aFlightWithoutStatusOpensAndShares() {
		Intent bare = new Intent(mFlight.getIntent()).putExtra("flightnumber", "2302");
		bare.removeExtra("status");
		SingleFlight flight = Robolectric.buildActivity(SingleFlight.class, bare).setup().get();
		assertEquals("2302", ((TextView) flight.findViewById(R.id.flightnumber)).getText().toString());
		// the share texts read the status too
		shadowOf(flight).clickMenuItem(R.id.menu_share);
	}

	/** A trip's flights to the calendar: a flight with no departure date gets no event and no mark. */
	@Test
	public void onlyFlightsGivenAnEventAreMarkedAsInTheCalendar() {
		UtilFlight flight = new UtilFlight(mFlight.getIntent().getExtras());
		Vector<ContentValues> flights = new Vector<ContentValues>();
		flights.add(flight.populateContentValues(new ContentValues()));
		// A second row with the same fields but number 2302 and no departure date;
		// populateContentValues fills a new ContentValues each time.
		flight.mFlightNumber = "2302";
		flight.mSchedDepart = "";
		flights.add(flight.populateContentValues(new ContentValues()));
		FlightViewDbHelper db = new FlightViewDbHelper(mFlight);
		db.open();
		long trip = db.createTrip(new ContentValues(), flights, null);
		// The calendar dialog receives the trip id; the positive button adds the trip's flights to
		// the calendar.
		Robolectric.buildActivity(com.belnovia.dialog.CalendarDialogActivity.class, new Intent().putExtra("trip", trip)).setup();
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles the looper so the marks are written before the rows are read.
		ShadowLooper.idleMainLooper();
		for (Map<String, String> row : db.fetchFlightsInTrip(trip))
			assertEquals(row.get("flightnumber"), "2301".equals(row.get("flightnumber")), "1".equals(row.get("calendar")));
		db.close();
	}

	@Test
	public void mapImageAndNotesAndAlertsOnAndOff() throws Exception {
		// Tab 1 holds the map, whose image loads in the background, so the loop below polls for
		// it.
		tab(1);
		ImageView map = mFlight.findViewById(R.id.mapimage);
		for (int i = 0; i < 200 && map.getDrawable() == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertNotNull(map.getDrawable());
		assertEquals(View.GONE, mFlight.findViewById(R.id.nomap).getVisibility());

		// Tab 2 holds the notes and the alerts control.
		tab(2);
		((EditText) mFlight.findViewById(R.id.notes)).setText("Seat 12A");
		mFlight.findViewById(R.id.alerts).performClick();
		// Notes and alerts are read back after moving to tab 0, so they must be in the row by
		// then.
		tab(0);
		assertEquals("Seat 12A", savedFlight().get("notes"));
		assertEquals("1", savedFlight().get("alert"));
		// Turning alerts on must register exactly one AA 2301 flight for this device's token.
		assertEquals(1, alerts(1).size());

		tab(2);
		mFlight.findViewById(R.id.alerts).performClick();
		tab(0);
		assertEquals("0", savedFlight().get("alert"));
		// Turning alerts off must remove that registration.
		assertEquals(0, alerts(0).size());
	}
}
