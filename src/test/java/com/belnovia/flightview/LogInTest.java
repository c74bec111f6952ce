/*
 * Exercises the Login screen against accounts made by AccountSteps after
 * standin.StandInServer.start(). A shared helper opens Login from Settings, types the account's
 * e-mail and a password, and taps log in; each test then waits with AccountSteps.await for the
 * screen to finish or for a dialog title. The tests check which activity follows, either Settings
 * or ProfileConfirm for an account registered without a home. They also check what the stored
 * preferences hold afterwards, and that Login handles a sign-up result that arrives before it
 * resumes.
 */
package com.belnovia.flightview;

import static com.belnovia.flightview.AccountSteps.await;
import static com.belnovia.flightview.AccountSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Log in with e-mail and password from Settings against the stand-in account server. */
@RunWith(RobolectricTestRunner.class)
public class LogInTest {

	/**
	 * The address to log in with: setUp registers it, and one test swaps it for an account
	 * registered with no home.
	 */
	private String mEmail;

	@Before
	public void setUp() throws Exception {
		standin.StandInServer.start();
		// Each test gets a newly registered account, and the successful log-ins type secret12 as
		// its password.
		mEmail = AccountSteps.register();
	}

	private Login logIn(String password) throws Exception {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		settings.findViewById(R.id.loginlayout).performClick();
		// Login is built from the intent Settings started, so it gets the same extras a real tap
		// would give it.
		Login login = Robolectric.buildActivity(Login.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		type(login, R.id.email, mEmail);
		type(login, R.id.password, password);
		login.findViewById(R.id.login).performClick();
		return login;
	}

	@Test
	public void logInOpensSettingsWithTheAccount() throws Exception {
		Login login = logIn("secret12");
		await(login::isFinishing);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(Settings.class.getName(), next.getComponent().getClassName());
		Settings settings = Robolectric.buildActivity(Settings.class, next).setup().get();
		assertEquals(mEmail, ((TextView) settings.findViewById(R.id.user)).getText().toString());
		// The first name is read from the preferences Login wrote after the server answered, not
		// from the Settings screen.
		assertEquals("Ann", Util.readPreferences(login).mFirst); // the profile read from the server
	}

	/** Back from sign-up with a new account before the screen resumes, as after a recreation. */
	@Test
	public void aSignUpResultBeforeResumeOpensSettings() {
		// Only create and start run, so the result below arrives while Login is not yet resumed.
		Login login = Robolectric.buildActivity(Login.class).create().start().get();
		Intent signup = new Intent(login, Signup.class);
		login.startActivityForResult(signup, 0);
		// Delivers RESULT_OK with no data for the Signup request with code 0, after which Login
		// must finish and open Settings on its own.
		shadowOf(login).receiveResult(signup, Activity.RESULT_OK, null);
		assertTrue(login.isFinishing());
		assertEquals(Settings.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aWrongPasswordIsRefused() throws Exception {
		Login login = logIn("wrong123");
		// A refused log-in shows the Cannot Log In dialog, keeps the screen open and stores no
		// log-in.
		await(() -> AccountSteps.dialogTitle().equals("Cannot Log In"));
		assertFalse(login.isFinishing());
		assertFalse(Util.loggedIn(login));
	}

	@Test
	public void anAccountWithoutHomeConfirmsItsProfile() throws Exception {
		mEmail = AccountSteps.newEmail();
		// Registers straight through the server with only the address and password, so the account
		// has no home and the log-in leads to ProfileConfirm.
		AccountSteps.server("RegistrationService.svc/register", null,
				new JSONObject().put("EmailAddress", mEmail).put("Password", "secret12").toString());
		Login login = logIn("secret12");
		await(login::isFinishing);
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(ProfileConfirm.class.getName(), next.getComponent().getClassName());
		ProfileConfirm pc = Robolectric.buildActivity(ProfileConfirm.class, next).setup().get();
		await(() -> !ShadowDialog.getLatestDialog().isShowing()); // the location look-up
		type(pc, R.id.edt_home, "Ohio");
		pc.findViewById(R.id.save).performClick();
		await(() -> AccountSteps.dialogTitle().equals("Update Successful"));
		Util.FVPreferences prefs = Util.readPreferences(pc);
		assertEquals("secret12", prefs.mPassword); // the save keeps the stored password
		// The profile fetched from the server with the stored cookie holds the home that was typed
		// and saved.
		assertEquals("Ohio", AccountSteps.profile(prefs.mCookie).getString("HomeState"));
	}
}
