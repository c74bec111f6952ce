/*
 * Checks the bundled airline and airport tables, then sends the control-update broadcast to
 * ControlFileBroadcastReceiver and runs the ControlFileExtendedIntentService it starts against
 * StandInServer. The service's next alarm is taken as the sign that its background work has
 * finished. After that, the airline, airport and control tables and the messages are read back,
 * and the alarm's time and target are checked.
 */
package com.belnovia.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.belnovia.db.AirlineDbHelper;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.fvxml.Flight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.Map;

/** The control-file alarm's broadcast runs the update against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ControlFileUpdateTest {

	@Test
	public void alarmBroadcastUpdatesAirlinesAirportsAndMessages() throws Exception {
		standin.StandInServer.start();
		Application app = RuntimeEnvironment.getApplication();
		// the bundled data, as the app starts with it
		AirlineDbHelper airlines = new AirlineDbHelper(app);
		airlines.open();
		assertEquals("AA - American Airlines", airlines.fetchAirlineSearchName("AA"));
		// Before the update, NK's name is just its code and MIA has no search name, so the later
		// values can only come from the update.
		assertEquals("NK", airlines.fetchAirlineName("NK"));
		airlines.close();
		AirportDbHelper airports = new AirportDbHelper(app);
		airports.open();
		assertNull(airports.fetchAirportSearchName("MIA"));
		airports.close();

		app.sendBroadcast(new Intent(ControlFileIntentService.INTENT_CONTROL_UPDATE)
				.setClass(app, ControlFileBroadcastReceiver.class));
		// Runs onReceive, which must start the service rather than do the work itself.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ControlFileExtendedIntentService.class.getName(), started.getComponent().getClassName());

		Robolectric.buildService(ControlFileExtendedIntentService.class, started).create()
				.startCommand(0, 1);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Polls up to 900 times every 100 ms, 90 s in all, until an alarm is set; the database
		// checks below run only after that.
		for (int i = 0; i < 900 && alarms.peekNextScheduledAlarm() == null; i++) {
			Thread.sleep(100);
		}
		ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
		assertNotNull("the service schedules the next check", next);

		airlines.open();
		assertEquals("20240601", airlines.fetchAirlineRevision());
		assertEquals("Spirit Airlines (NK)", airlines.fetchAirlineName("NK"));
		airlines.close();
		airports.open();
		assertEquals("20240601", airports.fetchAirportRevision());
		assertEquals("Miami International Airport", airports.fetchAirportName("MIA"));
		assertEquals("25.7959,-80.2870", airports.fetchAirportLatLong("MIA"));
		airports.close();

		FlightViewDbHelper db = new FlightViewDbHelper(app);
		db.open();
		assertEquals("1.0", db.fetchControl("controlversion"));
		long lastCheck = Flight.DATECOMPAREFORMAT.parse(db.fetchControl("lastcheck")).getTime();
		// The last-check time must be within two minutes of now, so it was written by this run.
		assertTrue(System.currentTimeMillis() - lastCheck < 120000);
		List<Map<String, String>> messages = db.fetchNewMessages();
		assertEquals("Service notice", messages.get(0).get("title"));
		db.markMessageShown(Long.parseLong(messages.get(0).get("_id")));
		// Marking one message shown removes exactly that one from the new list: of three new
		// messages, two remain.
		assertEquals(messages.size() - 1, db.fetchNewMessages().size());
		db.close();

		// next check a day after this one, through the receiver
		assertEquals(lastCheck + ControlFileIntentService.CONTROL_FILE_CHECK_INTERVAL, next.triggerAtTime, 1000);
		Intent alarmIntent = shadowOf(next.operation).getSavedIntent();
		// The pending intent names the receiver, so the next firing runs this same path.
		assertEquals(ControlFileBroadcastReceiver.class.getName(), alarmIntent.getComponent().getClassName());
	}
}
