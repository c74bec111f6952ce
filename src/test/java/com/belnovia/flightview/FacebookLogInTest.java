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
import android.widget.ToggleButton;

import com.belnovia.search.SearchResults;
import com.facebook.AccessToken;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Log in with Facebook from Login; a new account is confirmed in ProfileConfirm. */
@RunWith(RobolectricTestRunner.class)
public class FacebookLogInTest {

	@Before
	public void setUp() throws Exception {
		standin.StandInServer.start();
	}

	@After
	public void tearDown() {
		// The current access token is static state, so it is reset after each test.
		AccessToken.setCurrentAccessToken(null);
	}

	private static String text(ProfileConfirm pc, int id) {
		return ((TextView) pc.findViewById(id)).getText().toString();
	}

	/**
	 * Taps a look-up field, searches for query and picks the first result in SearchResults; the
	 * confirm screen pauses meanwhile and is rebuilt on its return, as on a device.
	 */
	private static void lookUp(ActivityController<ProfileConfirm> c, int field, String query)
			throws InterruptedException {
		c.get().findViewById(field).performClick();
		// A search intent is delivered to the confirm screen and the screen is paused; the next
		// line expects the screen to have started SearchResults for a result.
		c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)).pause();
		ActivityController<SearchResults> rc = Robolectric.buildActivity(SearchResults.class,
				shadowOf(c.get()).getNextStartedActivityForResult().intent);
		// Robolectric needs the calling activity set, so that SearchResults sees it was started
		// for a result by ProfileConfirm.
		shadowOf(rc.get()).setCallingActivity(new ComponentName(c.get(), ProfileConfirm.class));
		SearchResults results = rc.setup().get();
		// Picks result 0, the first match for the query.
		shadowOf((ListView) results.findViewById(R.id.list)).performItemClick(0);
		// The intent SearchResults started is handed back to the confirm screen, and the screen
		// resumes.
		c.newIntent(shadowOf(results).getNextStartedActivity()).resume();
		await(() -> !ShadowDialog.getLatestDialog().isShowing()); // the location look-up
	}

	@Test
	public void aNewFacebookAccountIsConfirmedOnTheServer() throws Exception {
		String email = AccountSteps.newEmail();
		// The token is built from the e-mail, so each run has its own Facebook user.
		String token = "fb-" + email;
		standin.AccountServer.facebookUser(token, "Cal", "Fox", email);
		AccessToken.setCurrentAccessToken(new AccessToken(token));

		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.facebooklogin).performClick();
		// Login finishes once the Facebook log-in has been handled, and only then has it started
		// the next screen.
		await(login::isFinishing);
		Intent next = shadowOf(login).getNextStartedActivity();
		// An e-mail the server has not seen leads to ProfileConfirm.
		assertEquals(ProfileConfirm.class.getName(), next.getComponent().getClassName());
		ActivityController<ProfileConfirm> c = Robolectric.buildActivity(ProfileConfirm.class, next).setup();
		ProfileConfirm pc = c.get();
		await(() -> !ShadowDialog.getLatestDialog().isShowing()); // the location look-up
		assertEquals("Cal", text(pc, R.id.firstname));
		assertEquals("Fox", text(pc, R.id.lastname));
		assertEquals(email, text(pc, R.id.email));

		type(pc, R.id.edt_home, "Massachusetts");
		((ToggleButton) pc.findViewById(R.id.optin)).setChecked(false);
		// The search "san francisco" picks SFO and "jetblue" picks B6, as the checks below expect.
		lookUp(c, R.id.airport, "san francisco");
		lookUp(c, R.id.airline, "jetblue");
		pc.findViewById(R.id.save).performClick();
		await(() -> AccountSteps.dialogTitle().equals("Update Successful"));
		assertTrue(Util.loggedIn(pc));
		// The profile is read with the cookie the app saved, which shows the app holds a working
		// session.
		JSONObject held = AccountSteps.profile(Util.readPreferences(pc).mCookie);
		assertEquals("Cal", held.getString("FirstName"));
		assertEquals(email, held.getString("EmailAddress"));
		assertEquals("Massachusetts", held.getString("HomeState"));
		assertEquals("SFO", held.getString("HomeAirport"));
		assertEquals("B6", held.getString("PreferredAirline"));
		assertEquals("N", held.getString("AllowOffers"));
	}
}
