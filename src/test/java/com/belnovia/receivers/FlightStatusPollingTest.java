/*
 * Stores a tracked flight with a stale status and turns push off through the Support screen. It
 * then checks that the alarm this sets, once fired, has FlightStatusExtendedIntentService refresh
 * that row from the StandInServer schedule. Next it saves a flight with its alert on, turns push
 * back on, and polls AccountServer until the token from FcmUtil lists that flight. Expected values
 * come from the Schedule's leg for today in ORD's time zone.
 */
package com.belnovia.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.fcm.FcmUtil;
import com.belnovia.fcm.FvIdListenerService;
import com.belnovia.flightview.FlightViewPhoneActivity;
import com.belnovia.flightview.R;
import com.belnovia.flightview.Support;
import com.belnovia.fvxml.Flight;
import com.google.android.material.tabs.TabLayout;

import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.AccountServer;

/**
 * With push turned off, the status alarm refreshes a tracked flight in the local database
 * through FlightQuery and the stand-in data server; push turned back on registers the alerts saved
 * meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
public class FlightStatusPollingTest {

	private Application mCtx;

	@Before
	public void setUp() throws Exception {
		standin.StandInServer.start();
		mCtx = RuntimeEnvironment.getApplication();
	}

	/** Options, Support, Notifications: "Push enabled" tapped and answered Yes. */
	private static void togglePush(boolean enabled) {
		// Builds a fresh main activity on each call; the label check at the end confirms the new
		// setting as "Push enabled: true" or "Push enabled: false".
		FlightViewPhoneActivity main = Robolectric.buildActivity(FlightViewPhoneActivity.class).setup().get();
		((TabLayout) main.findViewById(R.id.tabs)).getTabAt(4).select();
		ShadowLooper.idleMainLooper();
		shadowOf((ListView) main.findViewById(R.id.options_list)).performItemClick(1);
		Support support = Robolectric.buildActivity(Support.class, shadowOf(main).getNextStartedActivity()).setup().get();
		((TabLayout) support.findViewById(R.id.tabs)).getTabAt(Support.TAB_NOTIFICATIONS).select();
		ShadowLooper.idleMainLooper();
		support.findViewById(R.id.pushEnabled).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Push enabled: " + enabled, ((TextView) support.findViewById(R.id.pushEnabled)).getText().toString());
	}

	@Test
	public void alarmUpdatesTrackedFlightStatusInDb() throws Exception {
		// The day is taken in ORD's zone, so the leg and the depdate in the query fall on the
		// departure airport's local date.
		LocalDate day = LocalDate.now(standin.Schedule.AIRPORTS.get("ORD").zone);
		standin.Schedule.Leg leg = standin.Schedule.leg(standin.Schedule.byNumber("AA", "2301").get(0), day, Instant.now());
		DateTimeFormatter compare = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

		// a tracked flight as stored a day ago, with a stale status
		FlightViewDbHelper db = new FlightViewDbHelper(mCtx);
		db.open();
		ContentValues v = new ContentValues();
		v.put("airline", "AA");
		v.put("flightnumber", "2301");
		v.put("depart", "ORD");
		v.put("arrive", "DFW");
		v.put("status", "Unknown");
		// Departure is stored in local time, while the two compare columns hold the same instants
		// in UTC.
		v.put("scheddepart", Flight.schedString(compare.format(leg.schedDepart)));
		v.put("departcompareutc", compare.format(leg.schedDepart.withZoneSameInstant(java.time.ZoneOffset.UTC)));
		v.put("arrivecompareutc", compare.format(leg.schedArrive.withZoneSameInstant(java.time.ZoneOffset.UTC)));
		// Written as 86400000 ms, 24 hours, before now.
		v.put("updated", Flight.DATECOMPAREFORMAT.format(new Date(System.currentTimeMillis() - 86400000L)));
		// BASIC_ISO_DATE writes the day as eight digits, yyyyMMdd, after depdate.
		v.put("query", "?acid=AA2301&depdate=" + day.format(DateTimeFormatter.BASIC_ISO_DATE));
		long rowId = db.createFlight(v, null);
		db.close();
		// Firebase hands the app its token
		Robolectric.buildService(FvIdListenerService.class).create().get().onTokenRefresh();

		// turning push off sets the alarm for the flight due first, addressed to the receiver
		togglePush(false);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) mCtx.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertNotNull(alarm);
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		// -1 comes back only when the extra is missing, so a match shows the alarm targets this
		// row.
		assertEquals(rowId, fired.getLongExtra(FlightStatusIntentService.EXTRA_ROWID, -1));

		// it fires: receiver, then the service's work
		alarm.operation.send();
		// Idling runs the receiver, which starts the service; its intent is read back next.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(mCtx).getNextStartedService();
		assertEquals(FlightStatusExtendedIntentService.class.getName(), started.getComponent().getClassName());
		// handleIntent runs the service's work on the test thread, so the row is updated before
		// the next lines read it.
		Robolectric.buildIntentService(FlightStatusExtendedIntentService.class, started).create().handleIntent();

		db.open();
		assertEquals(leg.status, db.fetchFlightField(rowId, "status"));
		// departcompare holds the refreshed departure in the airport's local time, in the same
		// pattern as the UTC columns.
		assertEquals(compare.format(leg.depart), db.fetchFlightField(rowId, "departcompare"));

		// a flight saved with its alert on while push is off reaches the push server once push is back on
		v.put("airline", "DL");
		v.put("flightnumber", "2285");
		v.put("alert", "1");
		v.put("query", "?acid=DL2285&depdate=" + day.format(DateTimeFormatter.BASIC_ISO_DATE));
		Vector<ContentValues> saved = new Vector<ContentValues>();
		saved.add(v);
		// An empty ContentValues for the trip itself, with the one flight in the vector.
		db.createTrip(new ContentValues(), saved, null);
		db.close();
		togglePush(true);
		String token = FcmUtil.getRegistrationId(mCtx);
		// Polls up to 200 times every 50 ms, about 10 s, because the registration reaches
		// AccountServer from background work.
		for (int i = 0; i < 200 && AccountServer.pushRegistrations(token).isEmpty(); i++)
			Thread.sleep(50);
		// Registrations are matched by their text, with carrier and number joined by colons.
		assertTrue(AccountServer.pushRegistrations(token).toString().contains("DL:2285:"));
	}
}
