package com.belnovia.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belnovia.flightview.UtilFlight;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Collections;
import java.util.Set;

import standin.AccountServer;

/** A flight's push alerts registered and unregistered with the push-registration server. */
@RunWith(RobolectricTestRunner.class)
public class FnasRegistrarTest {

	@BeforeClass
	public static void startServer() throws Exception {
		standin.StandInServer.start();
	}

	private static UtilFlight flight() {
		UtilFlight f = new UtilFlight();
		f.mAirline = "AA";
		f.mFlightNumber = "100";
		f.mDepartAirport = "BOS";
		f.mArriveAirport = "ORD";
		f.mSchedDepart = "7:05 PM, Dec 30";
		return f;
	}

	private static Set<String> waitFor(String token, int size) throws InterruptedException {
		for (int i = 0; i < 100 && AccountServer.pushRegistrations(token).size() != size; i++) {
			Thread.sleep(50);
		}
		return AccountServer.pushRegistrations(token);
	}

	@Test
	public void enableThenDisableAlertForTheDeviceToken() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		FcmUtil.setRegistrationId(ctx, "token-enable");
		int year = Calendar.getInstance().get(Calendar.YEAR);
		String fltid = "AA:100:" + year + "1230:1905:BOS:ORD";

		FnasRegistrar.enableAlert(ctx, flight());
		assertEquals(Collections.singleton(fltid), waitFor("token-enable", 1));

		FnasRegistrar.disableAlert(ctx, flight());
		assertTrue(waitFor("token-enable", 0).isEmpty());
		assertEquals("", FcmUtil.getRegistrationError(ctx));
	}

	@Test
	public void withoutATokenNothingIsSent() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		FcmUtil.setRegistrationId(ctx, "");
		FnasRegistrar.enableAlert(ctx, flight());
		String[] events = FcmEventHistory.getEventHistory(ctx);
		boolean logged = false;
		for (String e : events) {
			logged |= e.contains("register skipped, no registration id for AA100");
		}
		assertTrue(logged);
		assertTrue(AccountServer.pushRegistrations("").isEmpty());
	}
}
