/*
 * Checks what the splash opens and what it prepares along the way. launch() starts StandInServer,
 * starts Startup with the launcher intent and polls until the splash starts its next activity;
 * WelcomeTest uses it too. On a first run the splash must open Welcome online, fill the delay
 * summary, the FIDS airport list and the airline table, and schedule the control-file alarm. Once
 * a welcome version is stored, it must open the main screen instead.
 */
package com.belnovia.flightview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The launcher intent starts the splash, which prepares the data and opens the next screen. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	/** Launches Startup as the launcher does and returns the activity intent the splash opens. */
	static Intent launch() throws Exception {
		standin.StandInServer.start();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.belnovia.flightview_elite", Startup.class.getName());
		Startup splash = Robolectric.buildActivity(Startup.class, launch).setup().get();
		Intent next = null;
		// The cap is 200 rounds, with 50 ms of real sleep between looper runs, which is about 10
		// seconds.
		for (int i = 0; i < 200 && next == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
			next = shadowOf(splash).getNextStartedActivity();
		}
		assertNotNull("the splash opened no screen", next);
		return next;
	}

	@Test
	public void firstRunPreparesDataAndOpensWelcome() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Intent next = launch();

		assertEquals(Welcome.class.getName(), next.getComponent().getClassName());
		// The default is true, so this passes only when the splash explicitly sends "offline" as
		// false.
		assertFalse(next.getBooleanExtra("offline", true));
		// the delay summary and FIDS airport list came from the data server
		for (int i = 0; i < 100 && (Util.getFidsAirports(ctx).isEmpty() || Util.getAirportDelaySummary(ctx) == null); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertNotNull(Util.getAirportDelaySummary(ctx));
		assertFalse(Util.getFidsAirports(ctx).isEmpty());
		assertFalse(new com.belnovia.db.AirlineDbHelper(ctx).open().fetchAllAirlineSearchnamesList().isEmpty());
		// the control-file alarm is set for the receiver
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// The scheduled alarm holds a PendingIntent, and its shadow gives back the intent that
		// will be broadcast.
		Intent alarm = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals("com.belnovia.controlfile.UPDATE", alarm.getAction());
	}

	@Test
	public void welcomeAlreadyShownOpensMainScreen() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Util.FVPreferences prefs = Util.readPreferences(ctx);
		// Robolectric resets app state between tests, so only this test sees a stored welcome
		// version.
		prefs.mWelcomeShownVersion = "3.0.4";
		Util.writePreferences(ctx, prefs);

		assertEquals(FlightViewPhoneActivity.class.getName(), launch().getComponent().getClassName());
	}
}
