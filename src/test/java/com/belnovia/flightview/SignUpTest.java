/*
 * Drives sign-up from the Settings screen against StandInServer, which is started before each
 * test. openSignup opens Settings, taps its sign-up row and starts Signup from the intent that the
 * tap fired, then waits until the screen has finished loading. lookUp runs the whole search round
 * trip for one field: a search intent goes to Signup, Signup starts SearchResults, the first row
 * is tapped, and the picked intent is fed back to Signup. fill types the shared form values, and
 * each test then checks the outcome through the AccountSteps helpers.
 */
package com.belnovia.flightview;

import static com.belnovia.flightview.AccountSteps.await;
import static com.belnovia.flightview.AccountSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovia.search.SearchResults;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Sign up from Settings against the stand-in account server. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

	/**
	 * JUnit makes a new instance for each test method, so this runs once per test and each test
	 * signs up with the address newEmail returns.
	 */
	private final String mEmail = AccountSteps.newEmail();

	@Before
	public void setUp() throws Exception {
		// Both tests reach the server through openSignup, so it must be running before the first
		// activity is built.
		standin.StandInServer.start();
	}

	/** Settings -> Sign up, once the location look-up and the server's password rules are in. */
	private ActivityController<Signup> openSignup() throws Exception {
		// setup() drives Settings through create, start and resume, so its views are ready to be
		// clicked.
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		settings.findViewById(R.id.signuplayout).performClick();
		// Signup is built from the intent that the click on Settings started, so it gets whatever
		// extras Settings put in.
		ActivityController<Signup> c = Robolectric.buildActivity(Signup.class,
				shadowOf(settings).getNextStartedActivity()).setup();
		await(() -> !ShadowDialog.getLatestDialog().isShowing()
				&& ((TextView) c.get().findViewById(R.id.passwordrules)).getText().toString()
						.startsWith("Passwords must be 6 to 20 characters"));
		return c;
	}

	/** Taps a look-up field, searches for query and picks the first result in SearchResults. */
	private void lookUp(ActivityController<Signup> c, int field, String query) {
		c.get().findViewById(field).performClick();
		// The query reaches Signup as a new intent, the way a searchable activity receives
		// ACTION_SEARCH, and Signup answers by starting SearchResults for a result.
		c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
		ActivityController<SearchResults> rc = Robolectric.buildActivity(SearchResults.class,
				shadowOf(c.get()).getNextStartedActivityForResult().intent);
		// This makes SearchResults see Signup as its caller, as it would after a real
		// startActivityForResult.
		shadowOf(rc.get()).setCallingActivity(new ComponentName(c.get(), Signup.class));
		SearchResults results = rc.setup().get();
		shadowOf((ListView) results.findViewById(R.id.list)).performItemClick(0);
		// The chosen row comes back as an activity start, not as a set result, so its intent is
		// handed to Signup as a new intent.
		c.newIntent(shadowOf(results).getNextStartedActivity());
	}

	/**
	 * The first name is a parameter so that a test can leave that required field empty while every
	 * other field stays valid.
	 */
	private void fill(Signup s, String first) {
		type(s, R.id.firstname, first);
		type(s, R.id.lastname, "Lee");
		type(s, R.id.email, mEmail);
		type(s, R.id.password, "secret12");
		type(s, R.id.confirmpassword, "secret12");
		type(s, R.id.home, "Massachusetts"); // the home region the location look-up would give
	}

	@Test
	public void signUpCreatesTheAccountAndLogsIn() throws Exception {
		ActivityController<Signup> c = openSignup();
		Signup s = c.get();
		lookUp(c, R.id.airport, "logan");
		// The HomeAirport "BOS" and PreferredAirline "DL" checked on the server come from these
		// two picks.
		lookUp(c, R.id.airline, "delta");
		assertEquals("BOS - Boston, MA - Logan Intl", ((TextView) s.findViewById(R.id.airport)).getText().toString());
		fill(s, "Ann");
		// This runs after fill, so the search result replaces the "Massachusetts" that fill typed,
		// and the server's HomeState is expected to be "Texas".
		lookUp(c, R.id.home, " TEX");
		assertEquals("Texas", ((TextView) s.findViewById(R.id.home)).getText().toString());
		s.findViewById(R.id.createnewaccount).performClick();
		await(() -> AccountSteps.dialogTitle().equals("Account Created"));

		// After the account is created, the saved preferences must hold the log-in state and the
		// session cookie, and that cookie is used to read the profile back from the server.
		Util.FVPreferences prefs = Util.readPreferences(s);
		assertTrue(Util.loggedIn(s));
		assertEquals(mEmail, prefs.mEmail);
		assertTrue(prefs.mAllowOffers);
		JSONObject held = AccountSteps.profile(prefs.mCookie);
		assertEquals("Ann", held.getString("FirstName"));
		assertEquals("BOS", held.getString("HomeAirport"));
		assertEquals("DL", held.getString("PreferredAirline"));
		assertEquals("Texas", held.getString("HomeState"));
		assertEquals("Y", held.getString("AllowOffers"));
		assertEquals(200, AccountSteps.logIn(mEmail, "secret12"));
	}

	@Test
	public void anEmptyRequiredFieldShowsItsErrorAndSendsNothing() throws Exception {
		Signup s = openSignup().get();
		fill(s, "");
		s.findViewById(R.id.createnewaccount).performClick();
		await(() -> true);
		// getError returns a CharSequence, and String.valueOf turns a missing error into "null",
		// so that case fails as a plain mismatch.
		assertEquals("Required", String.valueOf(((TextView) s.findViewById(R.id.firstname)).getError()));
		assertEquals("", AccountSteps.dialogTitle());
		assertEquals(404, AccountSteps.logIn(mEmail, "secret12")); // no such account
	}
}
