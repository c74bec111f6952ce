/*
 * Tests the change-password screen, reached through Settings and Profile. AccountFixture creates
 * and logs in a fresh account before each test. The first test sends a password the server
 * rejects, then a valid one. It checks the saved preference and which passwords the server still
 * accepts. The second test checks that an empty current password is refused on the device. open
 * builds each screen from the intent the screen before it started, and title reads the latest
 * alert dialog.
 */
package com.belnovia.flightview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Settings -> My Profile -> Change password, against the stand-in account server. */
@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest {

	/**
	 * E-mail of this test's own account, used to try log-ins from another device.
	 */
	private String mEmail;

	@Before
	public void setUp() throws Exception {
		mEmail = AccountFixture.logIn();
	}

	@Test
	public void serverTakesTheNewPasswordAndRefusesTheOld() throws Exception {
		// "secret12" is the password AccountFixture registers the account with.
		open("secret12", "short", "short"); // the server's password rules refuse it
		AccountFixture.await(() -> "Unable to Change Password".equals(title()));
		assertEquals("The password does not conform to the rules.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// The second attempt walks the whole path from Settings again with new screens.
		ChangePassword screen = open("secret12", "newpass34", "newpass34");
		AccountFixture.await(() -> "Password Changed".equals(title()));

		// The app keeps the new password in its preferences, as the log-in does.
		assertEquals("newpass34", Util.readPreferences(screen).mPassword);
		assertNotNull(AccountFixture.session(mEmail, "newpass34"));
		// session returns null when the server refuses, so the old password must no longer work.
		assertNull(AccountFixture.session(mEmail, "secret12"));
	}

	@Test
	public void emptyCurrentPasswordShowsItsErrorAndSendsNothing() throws Exception {
		open("", "newpass34", "newpass34");

		// the error at once, and no "Changing password" progress: nothing was sent
		assertEquals("Cannot Change Password", title());
		// The old password still logs in, so the server was left unchanged.
		assertNotNull(AccountFixture.session(mEmail, "secret12"));
	}

	/** Reaches the screen from Settings and Profile, fills the three fields and taps Change. */
	private static ChangePassword open(String current, String fresh, String confirm) {
		Activity settings = Robolectric.buildActivity(Settings.class).setup().get();
		settings.findViewById(R.id.myprofilelayout).performClick();
		// Each tap only records an intent, so the next screen is built from the intent the one
		// before it started.
		Activity profile = Robolectric.buildActivity(Profile.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		profile.findViewById(R.id.changepasswordlayout).performClick();
		ChangePassword screen = Robolectric.buildActivity(ChangePassword.class,
				shadowOf(profile).getNextStartedActivity()).setup().get();
		((EditText) screen.findViewById(R.id.currentpassword)).setText(current);
		((EditText) screen.findViewById(R.id.newpassword)).setText(fresh);
		((EditText) screen.findViewById(R.id.confirmnewpassword)).setText(confirm);
		screen.findViewById(R.id.change).performClick();
		return screen;
	}

	private static String title() {
		// String.valueOf gives "null" rather than failing when there is no title, so the await
		// checks keep polling.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
