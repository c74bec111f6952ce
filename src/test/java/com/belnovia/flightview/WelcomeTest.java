/*
 * Checks the first-run Welcome screen. "Later" must open the five-tab main screen and record the
 * welcome as shown. "Register" and "Log in" must open the main screen, which then forwards once to
 * Signup or Login and opens nothing on a later resume.
 */
package com.belnovia.flightview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The first-run welcome: continue to the main screen, or go on to sign up or log in. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

	/**
	 * Returns the intent that the tapped button started.
	 */
	private static Intent tap(Welcome w, int button) {
		w.findViewById(button).performClick();
		return shadowOf(w).getNextStartedActivity();
	}

	@Test
	public void continueOpensMainScreen() throws Exception {
		// Welcome is built from the intent the splash really produced on a first run.
		Welcome w = Robolectric.buildActivity(Welcome.class, StartupTest.launch()).setup().get();
		Intent main = tap(w, R.id.later);

		assertEquals(FlightViewPhoneActivity.class.getName(), main.getComponent().getClassName());
		FlightViewPhoneActivity a = Robolectric.buildActivity(FlightViewPhoneActivity.class, main).setup().get();
		assertEquals(5, ((TabLayout) a.findViewById(R.id.tabs)).getTabCount());
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		// the welcome is not shown again
		assertEquals(false, Util.readPreferences(a).mWelcomeShownVersion.isEmpty());
	}

	@Test
	public void signUpAndLogInOpenTheirScreens() {
		// Here Welcome is started directly, without going through the splash.
		Intent start = new Intent(RuntimeEnvironment.getApplication(), Welcome.class);
		int[] buttons = { R.id.registernow, R.id.login };
		Class<?>[] screens = { Signup.class, Login.class };
		for (int i = 0; i < 2; i++) {
			Welcome w = Robolectric.buildActivity(Welcome.class, start).setup().get();
			FlightViewPhoneActivity a = Robolectric.buildActivity(FlightViewPhoneActivity.class, tap(w, buttons[i]))
					.setup().get();
			assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
			// the flag is used once: a later resume opens nothing
			a.onResume();
			assertEquals(null, shadowOf(a).getNextStartedActivity());
		}
	}
}
