package com.belnovia.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.flightview.Util;
import com.belnovia.fvxml.Flight;

import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Job J28: without push, the status alarm refreshes a tracked flight in the local database
 * through FlightQuery and the stand-in data server.
 */
@RunWith(RobolectricTestRunner.class)
public class FlightStatusPollingTest {

	private Application mCtx;

	@Before
	public void setUp() throws Exception {
		standin.StandInServer.start();
		mCtx = RuntimeEnvironment.getApplication();
		// a device without Play services: no push, so the app polls
		shadowOf(mCtx.getPackageManager()).removeService(new ComponentName(mCtx, "com.belnovia.fcm.FvFcmListenerService"));
	}

	@Test
	public void alarmUpdatesTrackedFlightStatusInDb() throws Exception {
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
		v.put("scheddepart", Flight.schedString(compare.format(leg.schedDepart)));
		v.put("departcompareutc", compare.format(leg.schedDepart.withZoneSameInstant(java.time.ZoneOffset.UTC)));
		v.put("arrivecompareutc", compare.format(leg.schedArrive.withZoneSameInstant(java.time.ZoneOffset.UTC)));
		v.put("updated", Flight.DATECOMPAREFORMAT.format(new Date(System.currentTimeMillis() - 86400000L)));
		v.put("query", "?acid=AA2301&depdate=" + day.format(DateTimeFormatter.BASIC_ISO_DATE));
		long rowId = db.createFlight(v, null);
		db.close();
		assertFalse(Util.isFcmCapable(mCtx));

		// the alarm for the flight due first, addressed to the receiver
		FlightStatusIntentService.setAlarmForNextUpdate(mCtx);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) mCtx.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertNotNull(alarm);
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(rowId, fired.getLongExtra(FlightStatusIntentService.EXTRA_ROWID, -1));

		// it fires: receiver, then the service's work
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(mCtx).getNextStartedService();
		assertEquals(FlightStatusExtendedIntentService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildIntentService(FlightStatusExtendedIntentService.class, started).create().handleIntent();

		db.open();
		assertEquals(leg.status, db.fetchFlightField(rowId, "status"));
		assertEquals(compare.format(leg.depart), db.fetchFlightField(rowId, "departcompare"));
		db.close();
	}
}
